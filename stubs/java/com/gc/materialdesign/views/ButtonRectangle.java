// Stand-in for MaterialDesignLibrary (com.gc.materialdesign.views): ButtonRectangle is a platform
// Button (android:text, android:background and android:onClick work from XML).
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRectangle extends Button {

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
