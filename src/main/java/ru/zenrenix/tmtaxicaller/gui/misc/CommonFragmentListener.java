package ru.zenrenix.tmtaxicaller.gui.misc;

/**
 * The host of a fragment that sets the screen title.
 */
public interface CommonFragmentListener {
    /**
     * Called by TaxoPhoneFragment.showTitle with the resolved title string.
     */
    void onSetTitle(String title);
}
