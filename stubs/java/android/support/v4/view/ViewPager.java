// Stand-in for the Android support-v4 library: ViewPager instantiates every page of its adapter
// and shows one page at a time; pages change through setCurrentItem (there is no swiping). The
// other pages stay laid out at full size, as the pager's offscreen pages do.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewPager extends FrameLayout {

    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private PagerAdapter mAdapter;
    private Object[] mItems = new Object[0];
    private int mCurItem;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mCurItem = 0;
        mItems = new Object[adapter.getCount()];
        for (int i = 0; i < mItems.length; i++)
            mItems[i] = adapter.instantiateItem(this, i);
        adapter.finishUpdate(this);
        showCurrentItem();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item) {
        // Out-of-range items are ignored here; the support library clamps them to the first or
        // last page.
        if (item < 0 || item >= mItems.length || item == mCurItem)
            return;
        mCurItem = item;
        showCurrentItem();
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners))
            listener.onPageSelected(item);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    /** Page views may arrive later than setAdapter (fragment views are added when created). */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrentItem();
    }

    private void showCurrentItem() {
        if (mAdapter == null)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean current = mCurItem < mItems.length && mAdapter.isViewFromObject(child, mItems[mCurItem]);
            child.setVisibility(current ? VISIBLE : INVISIBLE);
        }
    }

    public interface OnPageChangeListener {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
