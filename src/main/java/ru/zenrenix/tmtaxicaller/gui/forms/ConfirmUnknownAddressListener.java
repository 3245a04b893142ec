package ru.zenrenix.tmtaxicaller.gui.forms;

/**
 * A screen that goes on with an address the geocoders did not recognize once the user confirms it.
 */
public interface ConfirmUnknownAddressListener {
    /**
     * This is called only after the confirmation dialog has been dismissed.
     */
    void confirmUnknownAddress();
}
