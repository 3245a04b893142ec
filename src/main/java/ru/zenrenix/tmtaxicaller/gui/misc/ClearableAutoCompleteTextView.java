package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;

/**
 * A text field with a button at its end that clears it.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the clear button while the field holds text, hides it when it is empty.
     */
    public void showClearButton() {
        final Drawable[] drawables = getCompoundDrawables();
        final Drawable clear = getText().length() > 0 ? ResourceUtils.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel) : null;
        // Index 2 is the end drawable. The other three drawables are kept as they were.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], clear, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Drawable clear = getCompoundDrawables()[2];
        // Only a release over the button's width, measured inward from the right padding edge,
        // clears the text. Other touches are handled as usual.
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
