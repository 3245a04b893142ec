package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;

/**
 * View helpers.
 */
public class ViewUtils {

    public static void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * In a horizontal row a hidden view gives its width to its neighbours.
     */
    public static void setViewVisibleInHorizontalLayout(View view, boolean visible) {
        setViewVisible(view, visible);
    }

    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the text on the UI thread, so it may be called from any thread.
     */
    public static void setViewText(Activity activity, final TextView view, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    public static void setImageViewWithBrand(ImageView view, String cardBrand) {
        String brand = cardBrand == null ? "" : cardBrand.toLowerCase();
        int image;
        switch (brand) {
            case "visa":
                image = R.drawable.card_visa;
                break;
            case "mastercard":
                image = R.drawable.card_mastercard;
                break;
            case "mir":
                image = R.drawable.card_mir;
                break;
            default:
                image = R.drawable.card_other;
        }
        view.setImageResource(image);
    }

    /**
     * The bonus switch is offered while the cached balance allows bonuses for an order.
     */
    public static boolean getBonusSwitchVisibility() {
        return BalanceCache.canUseBonusForOrder();
    }

    /**
     * Makes the list as wide as its widest row.
     */
    public static void setListViewWidthByContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int width = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            row = adapter.getView(i, row, listView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, row.getMeasuredWidth());
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = width + listView.getPaddingLeft() + listView.getPaddingRight();
        listView.setLayoutParams(params);
    }
}
