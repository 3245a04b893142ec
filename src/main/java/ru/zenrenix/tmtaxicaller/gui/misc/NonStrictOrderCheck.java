/*
 * Base class for order checks whose isStrict answers false. By default the confirmation is the
 * simple dialog built from the subclass's getDialogMessage, and isThreeWayDialog reports false.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.ThreeWayConfirmationDialog;

public abstract class NonStrictOrderCheck extends OrderCheckWithDialog {
    public NonStrictOrderCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    /**
     * Показывает диалог подтверждения с сообщением проверки
     */
    public void showConfirmDialog(SimpleConfirmationDialog.OnConfirmDialogWithCancel onConfirmDialogListener) {
        // The message comes from the subclass, so a subclass that returns null from
        // getDialogMessage must also switch to the three-way dialog.
        SimpleConfirmationDialog.show(mActivity, onConfirmDialogListener, getDialogMessage());
    }

    @Override
    public boolean isStrict() {
        return false;
    }

    public boolean isThreeWayDialog() {
        return false;
    }

    /**
     * Empty by default; a subclass that returns true from isThreeWayDialog overrides it, as
     * UseCashlessCheck does.
     */
    public void showThreeWayConfirmationDialog(ThreeWayConfirmationDialog.ThreeWayConfirmationDialogListener listener) {

    }
}
