/*
 * Lists the crews offered for an order, reading them straight from the host activity each time the
 * adapter is asked. The host must implement OnListFragmentInteractionListener: it provides the
 * list and receives the id of a tapped crew. Each row shows the car, its number, the driver and
 * the distance, in metres or kilometres. After the host changes its list it calls updateCrews to
 * redraw.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;

/**
 * The crews offered for the order, as the activity keeps them (nearest first), each with its car,
 * driver and distance to the pickup. A tap selects the crew.
 */
public class CrewsListFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onCrewSelectedFromList(int crewId);

        List<CrewInfo> getCrews();
    }

    private OnListFragmentInteractionListener mListener;
    private BaseAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host not implementing the listener fails here with a ClassCastException.
        mListener = (OnListFragmentInteractionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_crews_list, container, false);
        mAdapter = new CrewsAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the crew id from getItemId, not the row position.
                mListener.onCrewSelectedFromList((int) id);
            }
        });
        return listView;
    }

    /**
     * Shows the activity's current list of crews.
     */
    public void updateCrews() {
        // Before onCreateView there is no adapter; the list reads fresh data when it is created
        // anyway.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Metres under a kilometre, kilometres from there on.
     */
    private String getDistanceString(double distance) {
        // Example: 850 is rounded and shown with the metre format; 1500 is passed as 1.5 to the
        // kilometre format.
        return distance < 1000 ?
                getString(R.string.crewDistanceFormat, Math.round(distance)) :
                getString(R.string.crewDistanceFormatKM, distance / 1000);
    }

    /**
     * Holds no copy of the crews; every call asks the listener, so a changed list only needs
     * notifyDataSetChanged.
     */
    private class CrewsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mListener.getCrews().size();
        }

        @Override
        public CrewInfo getItem(int position) {
            return mListener.getCrews().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The crew's own id becomes the row id, which the click handler passes on.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused and only its texts are replaced.
            if (view == null)
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_crew, parent, false);

            CrewInfo crew = getItem(position);
            ((TextView) view.findViewById(R.id.carText)).setText(crew.getCar().toString());
            ((TextView) view.findViewById(R.id.carNumberText)).setText(crew.getCar().getNumber());
            ((TextView) view.findViewById(R.id.driverText)).setText(crew.getDriver().getName());
            ((TextView) view.findViewById(R.id.distanceText)).setText(getDistanceString(crew.getDistance()));
            return view;
        }
    }
}
