/*
 * Turns a TextView's text changes into an RxJava Observable. Each subscriber gets its own watcher,
 * which emits the whole current text after every edit, and unsubscribing detaches that watcher.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx;

import android.text.Editable;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.gui.misc.CustomTextWatcher;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Observables of view events.
 */
public class Events {
    /**
     * The text of the view after each change, on the main thread.
     */
    public static Observable<String> text(final TextView view) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                final CustomTextWatcher watcher = new CustomTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        subscriber.onNext(s.toString());
                    }
                };
                view.addTextChangedListener(watcher);
                // Unsubscribing removes the watcher, so the view stops calling a finished
                // subscriber and no longer holds a reference to it.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        view.removeTextChangedListener(watcher);
                    }
                }));
            }
        });
    }
}
