// Stand-in for the Android recyclerview-v7 library: a vertical list that creates and binds one
// holder per item whenever the adapter or layout manager is set or the adapter reports a change.
// Items are stacked top to bottom; there is no view recycling and no scrolling of its own.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<ItemDecoration>();
    private final State mState = new State();
    private LayoutManager mLayoutManager;
    private Adapter mAdapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Decorations draw in onDraw, which a ViewGroup skips unless told otherwise.
        setWillNotDraw(false);
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayoutManager = layout;
        // Only whether a layout manager is set matters; its kind is never consulted, whereas in
        // the library the LayoutManager measures and places the items.
        populate();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null)
            mAdapter.mRecyclerView = null;
        mAdapter = adapter;
        if (adapter != null)
            adapter.mRecyclerView = this;
        populate();
    }

    public void addItemDecoration(ItemDecoration decor) {
        mDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    /** Nothing is shown until both an adapter and a layout manager are set. */
    @SuppressWarnings("unchecked")
    private void populate() {
        removeAllViews();
        if (mAdapter == null || mLayoutManager == null)
            return;
        // Every item gets its own holder at once, with no recycling, unlike the library, which
        // binds only the visible items and reuses holders.
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(i));
            mAdapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    private Rect getInsets(View child) {
        Rect insets = new Rect();
        Rect offsets = new Rect();
        for (ItemDecoration decor : mDecorations) {
            offsets.setEmpty();
            decor.getItemOffsets(offsets, child, this, mState);
            insets.left += offsets.left;
            insets.top += offsets.top;
            insets.right += offsets.right;
            insets.bottom += offsets.bottom;
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();
        int unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            Rect insets = getInsets(child);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            measureChildWithMargins(child, widthMeasureSpec, insets.left + insets.right, unlimited, 0);
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                    + insets.left + insets.right);
            height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    + insets.top + insets.bottom;
        }
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            Rect insets = getInsets(child);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + insets.left + lp.leftMargin;
            top += insets.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + insets.bottom + lp.bottomMargin;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Only onDraw exists here; the library also has onDrawOver for painting above the items.
        for (ItemDecoration decor : mDecorations)
            decor.onDraw(c, this, mState);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Recreates and rebinds every item of the list showing this adapter. */
        public final void notifyDataSetChanged() {
            // This is the only refresh here: the library's finer calls such as notifyItemChanged
            // are absent, and every change rebuilds the whole list.
            if (mRecyclerView != null)
                mRecyclerView.populate();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    /**
     * The offsets are added around each item view, inside its margins. onDraw paints before the
     * items are drawn.
     */
    public abstract static class ItemDecoration {

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    /**
     * State carries nothing here, unlike the library's, which gives the item count and other
     * layout state.
     */
    public static class State {
    }
}
