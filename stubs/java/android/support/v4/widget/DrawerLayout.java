// Stand-in for the Android support-v4 library: DrawerLayout is a FrameLayout whose children with
// a left/right (start/end) layout_gravity are drawers, hidden until opened and shown over the
// content when open. A tap outside an open drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openDrawer(View drawerView) {
        if (drawerView.getVisibility() == VISIBLE)
            return;
        // The drawer appears at once, with no slide, no scrim and no drawer listener, unlike the
        // library's DrawerLayout.
        drawerView.setVisibility(VISIBLE);
        drawerView.bringToFront();
    }

    public void closeDrawer(View drawerView) {
        if (drawerView.getVisibility() != VISIBLE)
            return;
        // Closing uses GONE, so a closed drawer takes no space in measuring and layout.
        drawerView.setVisibility(GONE);
    }

    public boolean isDrawerOpen(View drawerView) {
        return drawerView.getVisibility() == VISIBLE;
    }

    private int getSide(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY)
            return 0;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawerView(View child) {
        int side = getSide(child);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    /** Drawers start closed. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child))
            child.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                boolean inside = ev.getX() >= child.getLeft() && ev.getX() < child.getRight()
                        && ev.getY() >= child.getTop() && ev.getY() < child.getBottom();
                if (isDrawerView(child) && isDrawerOpen(child) && !inside) {
                    closeDrawer(child);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
