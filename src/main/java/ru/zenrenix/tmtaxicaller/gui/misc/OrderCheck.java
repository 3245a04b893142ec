package ru.zenrenix.tmtaxicaller.gui.misc;

/**
 * One condition checked before an order is sent or the new-order screen is left. An inactive check
 * counts as passed; a failed strict check stops the order, a failed non-strict one asks the user.
 */
public abstract class OrderCheck {
    public abstract boolean isActive();

    /**
     * True when the check is passed.
     */
    public abstract boolean check();

    /**
     * True for checks whose failure stops the order, false for those that ask the user.
     */
    public abstract boolean isStrict();
}
