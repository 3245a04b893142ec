// Stand-in for the Android cardview-v7 library: CardView is a platform FrameLayout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    /**
     * No rounded corners or shadow.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
