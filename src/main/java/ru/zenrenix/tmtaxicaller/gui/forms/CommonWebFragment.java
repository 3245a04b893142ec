// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;

public class CommonWebFragment extends Fragment {

    public interface CommonWebFragmentListener {
        void onLoadFinished();

        void onLoadError();
    }

    public static Fragment newInstance(String url) {
        return null;
    }

    public static Fragment newInstanceFromString(String html) {
        return null;
    }
}
