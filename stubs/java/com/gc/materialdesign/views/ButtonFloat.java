// Stand-in for MaterialDesignLibrary (com.gc.materialdesign.views): ButtonFloat is a platform
// Button (android:text, android:background and android:onClick work from XML).
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloat extends Button {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
