// Stand-in for the material-dialogs library (com.afollestad.materialdialogs): a platform Dialog
// with a layout made in code: title, content, optional progress bar, a list of items, custom view
// and up to three buttons (neutral, negative, positive) that call the ButtonCallback; buttons and
// items dismiss the dialog unless autoDismiss(false).
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends Dialog implements View.OnClickListener {

    private final Builder mBuilder;
    private final Button mPositiveButton;
    private final Button mNegativeButton;
    private final Button mNeutralButton;

    protected MaterialDialog(Builder builder) {
        super(builder.mContext);
        mBuilder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = builder.mContext;
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 3);

        if (builder.mTitle != null) {
            TextView title = new TextView(context);
            title.setText(builder.mTitle);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, 0, 0, padding / 2);
            root.addView(title);
        }
        if (builder.mContent != null) {
            TextView content = new TextView(context);
            content.setText(builder.mContent);
            content.setTextSize(16);
            root.addView(content);
        }
        if (builder.mShowProgress)
            root.addView(new ProgressBar(context));
        // List items are plain TextViews added straight into the root, with no list view and no
        // scrolling, so a long list can run past the dialog's edge; the library shows its items in
        // a scrolling list.
        if (builder.mItems != null) {
            for (int i = 0; i < builder.mItems.length; i++)
                root.addView(makeItem(i, builder.mItems[i], padding));
        }
        if (builder.mCustomView != null) {
            FrameLayout container = builder.mWrapInScroll ? new ScrollView(context) : new FrameLayout(context);
            // A view kept by its caller may still sit in an earlier dialog.
            if (builder.mCustomView.getParent() != null)
                ((ViewGroup) builder.mCustomView.getParent()).removeView(builder.mCustomView);
            container.addView(builder.mCustomView);
            root.addView(container);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        mNeutralButton = makeButton(buttons, builder.mNeutralText);
        View gap = new View(context);
        buttons.addView(gap, new LinearLayout.LayoutParams(0, 0, 1f));
        mNegativeButton = makeButton(buttons, builder.mNegativeText);
        mPositiveButton = makeButton(buttons, builder.mPositiveText);
        root.addView(buttons);

        setContentView(root);
    }

    private Button makeButton(LinearLayout row, CharSequence text) {
        Button button = new Button(mBuilder.mContext, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        // Only the button texts take the accent colour in this stub; the library also tints its
        // widgets, such as the progress bar, with it.
        if (mBuilder.mAccentColor != 0)
            button.setTextColor(mBuilder.mAccentColor);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(this);
        row.addView(button);
        return button;
    }

    private TextView makeItem(final int which, final CharSequence text, int padding) {
        TextView item = new TextView(mBuilder.mContext);
        item.setText(text);
        item.setTextSize(16);
        item.setPadding(0, padding / 2, 0, padding / 2);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBuilder.mListCallback != null)
                    mBuilder.mListCallback.onSelection(MaterialDialog.this, v, which, text);
                if (mBuilder.mAutoDismiss)
                    dismiss();
            }
        });
        return item;
    }

    @Override
    public void onClick(View v) {
        ButtonCallback callback = mBuilder.mCallback;
        if (callback != null) {
            if (v == mPositiveButton)
                callback.onPositive(this);
            else if (v == mNegativeButton)
                callback.onNegative(this);
            else
                callback.onNeutral(this);
        }
        if (mBuilder.mAutoDismiss)
            dismiss();
    }

    public Button getActionButton(DialogAction which) {
        switch (which) {
        case POSITIVE:
            return mPositiveButton;
        case NEGATIVE:
            return mNegativeButton;
        default:
            return mNeutralButton;
        }
    }

    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private CharSequence mNeutralText;
        private View mCustomView;
        private CharSequence[] mItems;
        private ListCallback mListCallback;
        private boolean mWrapInScroll;
        private int mAccentColor;
        private ButtonCallback mCallback;
        private boolean mAutoDismiss = true;
        private boolean mShowProgress;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int titleRes) {
            return title(mContext.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(mContext.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            mPositiveText = mContext.getText(positiveRes);
            return this;
        }

        public Builder negativeText(int negativeRes) {
            mNegativeText = mContext.getText(negativeRes);
            return this;
        }

        public Builder neutralText(int neutralRes) {
            mNeutralText = mContext.getText(neutralRes);
            return this;
        }

        public Builder items(CharSequence... items) {
            mItems = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            mListCallback = callback;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            mCustomView = view;
            mWrapInScroll = wrapInScrollView;
            return this;
        }

        /** The colour of the button texts. */
        @SuppressWarnings("deprecation")
        public Builder accentColorRes(int colorRes) {
            mAccentColor = mContext.getResources().getColor(colorRes);
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            mCallback = callback;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            mAutoDismiss = dismiss;
            return this;
        }

        /** Shows a spinner (the app asks only for an indeterminate one). */
        public Builder progress(boolean indeterminate, int max) {
            // Both arguments are ignored here, and a default ProgressBar always shows a spinner;
            // the library shows a horizontal bar counting up to max when indeterminate is false.
            mShowProgress = true;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }

    public interface ListCallback {

        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public abstract static class ButtonCallback {

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }
    }
}
