// Stand-in for MaterialDesignLibrary (com.gc.materialdesign.views): Slider picks a whole number
// between min and max with a platform SeekBar. Every setValue and every move by the user is
// reported to the OnValueChangedListener.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class Slider extends FrameLayout {

    private final SeekBar mSeekBar;
    private int mMin = 0;
    private int mMax = 100;
    private OnValueChangedListener mListener;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSeekBar = new SeekBar(context);
        // Min, max and value given in XML are ignored here, while the library reads them from its
        // attributes.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    notifyValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(mSeekBar);
    }

    public int getMin() {
        return mMin;
    }

    public void setMin(int min) {
        setRange(min, mMax);
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        setRange(mMin, max);
    }

    /** The value is kept where the new range allows. */
    private void setRange(int min, int max) {
        int value = getValue();
        mMin = min;
        mMax = max;
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(value - mMin);
    }

    public int getValue() {
        return mMin + mSeekBar.getProgress();
    }

    /** Values outside min..max are clamped. */
    public void setValue(int value) {
        mSeekBar.setProgress(value - mMin);
        notifyValue();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    private void notifyValue() {
        if (mListener != null)
            mListener.onValueChanged(getValue());
    }

    public interface OnValueChangedListener {

        void onValueChanged(int value);
    }
}
