// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc.rx;

import android.widget.TextView;

import rx.Observable;

public class Events {
    public static Observable<String> text(TextView view) {
        return null;
    }
}
