package ru.zenrenix.tmtaxicaller.gui.misc;

import android.text.TextWatcher;

/**
 * A TextWatcher for those that only need afterTextChanged.
 */
public abstract class CustomTextWatcher implements TextWatcher {
    /**
     * Left empty so subclasses only implement afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
