// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class NewsProvider {
    public static NewsProvider instance(Context context) {
        return null;
    }

    public void refresh() {
    }
}
