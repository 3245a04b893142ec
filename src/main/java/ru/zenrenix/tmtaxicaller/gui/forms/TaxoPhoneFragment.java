package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;

import ru.zenrenix.tmtaxicaller.gui.misc.CommonFragmentListener;

/**
 * Base of the app's screen fragments.
 */
public abstract class TaxoPhoneFragment extends Fragment {

    /**
     * Hands the title to a host that shows the titles of its fragments.
     */
    protected void showTitle(int titleResId) {
        // A host that does not implement CommonFragmentListener gets no title, and the call does
        // nothing.
        if (getActivity() instanceof CommonFragmentListener) {
            ((CommonFragmentListener) getActivity()).onSetTitle(getString(titleResId));
        }
    }
}
