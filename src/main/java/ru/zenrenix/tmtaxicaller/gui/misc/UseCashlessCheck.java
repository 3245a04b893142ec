/*
 * Order check about cashless payment. It applies only while BalanceCache reports that cashless
 * payment can be used, and it passes when the cashless setting is off. Instead of a text message
 * it asks through a three-way dialog labelled Yes, No and Cancel. The dialog forwards each choice
 * to the caller's listener as confirm, cancel or neutral, then closes itself.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ThreeWayConfirmationDialog;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class UseCashlessCheck extends NonStrictOrderCheck {

    public UseCashlessCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    /**
     * Проверка активна, если доступна безналичная оплата
     */
    @Override
    public boolean isActive() {
        return BalanceCache.canUseCashless();
    }

    /**
     * Сообщение не используется, показывается диалог с тремя вариантами
     */
    @Override
    protected String getDialogMessage() {
        // Null is returned because the text shown to the user comes from the confirmUseCashless
        // resource in showThreeWayConfirmationDialog, not from this method.
        return null;
    }

    /**
     * Проверка пройдена, если безнал не выбран в настройках
     */
    @Override
    public boolean check() {
        // A new SettingsProvider is made on every call, so the current cashless setting is read
        // each time rather than a value cached at construction.
        SettingsProvider settingsProvider = new SettingsProvider(mActivity);
        return !settingsProvider.useCashless();
    }

    @Override
    public boolean isStrict() {
        // Repeats the inherited false.
        return false;
    }

    @Override
    public boolean isThreeWayDialog() {
        return true;
    }

    @Override
    public void showThreeWayConfirmationDialog(final ThreeWayConfirmationDialog.ThreeWayConfirmationDialogListener listener) {
        // The anonymous dialog supplies its message and button labels from string resources and
        // relays each button to the listener received here.
        mActivity.showDialog(new ThreeWayConfirmationDialog() {
            @Override
            protected String getMessage() {
                return getString(R.string.confirmUseCashless);
            }

            @Override
            protected int getNeutralButtonResource() {
                // The neutral button carries the Cancel label, while the negative button is
                // labelled No.
                return R.string.cancelButton;
            }

            @Override
            protected int getPositiveButtonResource() {
                return R.string.yes;
            }

            @Override
            protected int getNegativeButtonResource() {
                return R.string.no;
            }

            @Override
            protected void onContinue() {
                // The listener is notified first and receives the dialog instance; only then does
                // the dialog dismiss itself.
                listener.onConfirm(this);
                dismiss();
            }

            @Override
            protected void onCancel() {
                listener.onCancel(this);
                dismiss();
            }

            @Override
            protected void onNeutral() {
                listener.onNeutral(this);
                dismiss();
            }
        });
    }
}
