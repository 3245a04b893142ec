// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.CrewInfo;

public class CrewsListFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onCrewSelectedFromList(int crewId);

        List<CrewInfo> getCrews();
    }
}
