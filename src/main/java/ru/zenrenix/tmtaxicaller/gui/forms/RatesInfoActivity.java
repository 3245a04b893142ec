/*
 * Gets the current office info from OfficeInfoCache and uses only its service-costs text. The text
 * goes into a single view, or the no-rates string when the costs are empty.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

/**
 * The tariffs of the current service, as its office info gives them.
 */
public class RatesInfoActivity extends TaxiCallerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_rates_info);

            // Unlike OfficeInfoActivity, this listener does not post to the UI thread itself; it
            // hands the activity to ViewUtils.setViewText along with the view.
            OfficeInfoCache.instance(this).get(false, new ApiWrapper.OfficeInfoListener() {
                @Override
                public void onResult(String name, String phone, String url, String email, String note,
                        String serviceCosts, Bitmap logo) {
                    // Empty costs show R.string.noRates, so the screen is never blank.
                    ViewUtils.setViewText(RatesInfoActivity.this, (TextView) findViewById(R.id.ratesText),
                            StringUtils.isEmpty(serviceCosts) ? getString(R.string.noRates) : serviceCosts);
                }
            });
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.menuViewRates;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuViewRates;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
