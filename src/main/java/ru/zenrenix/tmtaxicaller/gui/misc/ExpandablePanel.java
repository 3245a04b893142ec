package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Panel over the top of the map holding the order's list (R.id.orderInfo) and, under it, a handle
 * (R.id.expandButton) that folds the list to its first row and opens it again. The list is as
 * high as the rows it shows.
 */
public class ExpandablePanel extends LinearLayout {
    /**
     * No limit until setAtMostVisibleItems is called.
     */
    private int mAtMostVisibleItems = Integer.MAX_VALUE;
    private boolean mExpanded = true;

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Requires a child with id expandButton. Each tap flips between folded and open and
        // measures again.
        findViewById(R.id.expandButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mExpanded = !mExpanded;
                adjustHeight();
            }
        });
    }

    public void setAtMostVisibleItems(int count) {
        mAtMostVisibleItems = count;
    }

    /**
     * Sets the list's height to the sum of the rows shown: all of them (at most the set count)
     * when open, the first one when folded.
     */
    public void adjustHeight() {
        ListView list = (ListView) findViewById(R.id.orderInfo);
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        // With 5 rows and a limit of 3, the open list shows 3 rows and the folded list shows 1. An
        // empty adapter gives height 0.
        int count = Math.min(adapter.getCount(), mExpanded ? mAtMostVisibleItems : 1);
        // Before the first layout the width is 0, so the screen width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < count; i++) {
            View row = adapter.getView(i, null, list);
            row.measure(widthSpec, heightSpec);
            // Dividers sit only between rows, so n rows add n-1 divider heights.
            height += row.getMeasuredHeight() + (i > 0 ? list.getDividerHeight() : 0);
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = height;
        list.setLayoutParams(params);
    }

    /**
     * Bottom of the panel in its parent, the map's area: the map centres its target below it.
     */
    public int getContentBottom() {
        return getBottom();
    }
}
