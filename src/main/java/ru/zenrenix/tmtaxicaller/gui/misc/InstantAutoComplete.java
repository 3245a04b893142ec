/*
 * Colours the error text by wrapping it in a foreground colour span across its whole length. With
 * no colour set, or when the error is cleared, the text passes through unchanged.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

/**
 * An address or detail field whose error text can take its own colour.
 */
public class InstantAutoComplete extends ClearableAutoCompleteTextView {
    /**
     * Zero means no colour is set, so a colour whose int value is 0 cannot be chosen.
     */
    private int mErrorColor = 0;

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setErrorColor(int color) {
        mErrorColor = color;
    }

    @Override
    public void setError(CharSequence error) {
        // A null error goes straight to super, which clears the error.
        if (error != null && mErrorColor != 0) {
            final SpannableString coloredError = new SpannableString(error);
            // The span covers every character, from 0 up to the length.
            coloredError.setSpan(new ForegroundColorSpan(mErrorColor), 0, coloredError.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            error = coloredError;
        }
        super.setError(error);
    }
}
