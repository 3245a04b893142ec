/*
 * A screen that requests the balance from BalanceProvider when it is created and fills two text
 * views once the answer arrives. The answer is passed to the UI thread before any view is touched.
 * A null answer is shown as an error in place of the balances.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.BalanceProvider;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * The client's bonus and cashless balances, each shown only when the service uses it.
 */
public class BalanceInfoActivity extends TaxiCallerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing on return from super.onCreate, no layout is set
        // and no request is sent.
        if (!isFinishing()) {
            setContentView(R.layout.activity_balance_info);

            BalanceProvider.instance().getInfo(this, new ApiWrapper.BalanceInfoListener() {
                @Override
                public void onResult(final BalanceProvider.BalanceInfo balanceInfo) {
                    // The views are touched only on the UI thread, whatever thread delivers the
                    // result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBalance(balanceInfo);
                        }
                    });
                }
            });
        }
    }

    private void showBalance(BalanceProvider.BalanceInfo balanceInfo) {
        TextView bonus = (TextView) findViewById(R.id.bonusBalance);
        TextView cashless = (TextView) findViewById(R.id.cashlessBalance);

        // Null means the balance could not be read: the bonus view carries the error text and the
        // cashless view is hidden.
        if (balanceInfo == null) {
            bonus.setText(R.string.error110);
            cashless.setVisibility(TextView.GONE);
        } else {
            ViewUtils.setViewVisible(bonus, balanceInfo.getBonus().use());
            bonus.setText(getString(R.string.bonusBalance, balanceInfo.getBonus().getValueAsString()));

            ViewUtils.setViewVisible(cashless, balanceInfo.getCashless().use());
            // The cashless value is formatted with the service's currency format, while the bonus
            // uses its own string form.
            cashless.setText(getString(R.string.cashlessBalance,
                    String.format(Customization.getCurrencyFormat(), balanceInfo.getCashless().getValue())));
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.menuViewBalance;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuViewBalance;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
