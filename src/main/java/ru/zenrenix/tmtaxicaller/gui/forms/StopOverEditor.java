/*
 * Lets the user edit an order's intermediate stops in a dialog, working on a copy and writing it
 * back only on OK. The constructor converts the order's stop addresses into a list of SuggestItem
 * objects, and the list view shows that list through an ArrayAdapter that edits it in place.
 * Tapping a row or the add text builds a picker intent for SelectAddressActivity for one stop. The
 * fields mEditingPostion and mEditingItem carry which stop is being edited across that round trip,
 * and onActivityResult uses them to replace or append the chosen address before saveData rebuilds
 * the order's stops and refreshes the host screen.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class StopOverEditor extends DialogFragment {
    /**
     * The order being edited; its stops stay untouched until saveData runs.
     */
    private final Order mOrder;

    private View mView;
    private ListView mListView;
    private View mAddStopView;
    /**
     * Working copy of the stops shown in the dialog; the adapter is built on this same list, so a
     * delete in a row changes it directly.
     */
    private List<SuggestItem> mStopList;

    private SuggestItem mEditingItem;
    /**
     * Index of the stop being edited, or -1 when a new stop is being added; set before the picker
     * starts and read again in onActivityResult.
     */
    private int mEditingPostion;

    public StopOverEditor(Order order) {
        mOrder = order;
        importStops();
    }

    private void importStops() {
        mStopList = new ArrayList<SuggestItem>();
        for (Address address : mOrder.getStopOver().getStops()) {
            SuggestItem targetItem;
        	SuggestItem item = address.getSuggestItem();
        	// A stop that already has a suggestion is copied through a JSON round trip; one
        	// without it becomes a GeoInfo built from its source text and coordinates with an
        	// unknown geocoder type.
        	if (item != null) {
				targetItem = ApiWrapper.GeoInfo.getGeoInfoFromJSON(getActivity(), item.toJSON());
			} else {
                targetItem = new ApiWrapper.GeoInfo(getActivity(),
						address.getSource(),
						null,
						null,
						null,
						null,
                        new GeoUtils.CommonGeoPoint(address.getLatitude(), address.getLongitude()),
                        false,
                        GeoUtils.GeocoderType.Unknown);

			}
        	mStopList.add(targetItem);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.stopoverTitle)
                .customView(getCustomView(), false)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.buttonOK)
                .negativeText(R.string.buttonCancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Only OK writes the working list back; Cancel just dismisses, so every
                        // add, edit or delete made in the dialog is dropped.
                        saveData();
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }
                })
                .build();
    }

    private void saveData() {
        // The order's stops are replaced wholesale: cleared, then one new StopAddress per list
        // entry in list order, so removals in the dialog carry over.
        mOrder.getStopOver().getStops().clear();
        for (SuggestItem item : mStopList) {
            StopAddress stop = new StopAddress(getActivity(), null, mOrder.getStopOver(), mOrder);
            stop.setSuggestItem(item);

            mOrder.getStopOver().getStops().add(stop);
        }

        // The host must be a NewOrderInfoActivity here, and a TaxiCallerActivity for the button
        // callbacks, or the cast throws ClassCastException.
        NewOrderInfoActivity activity = (NewOrderInfoActivity) getActivity();
        activity.getOrderFragment().refreshView();
        activity.scrollTo(mOrder.getStopOver());
        mOrder.notifyChange();
    }

    private View getCustomView() {
    	// The view is inflated and wired once, then reused on later calls.
    	if (mView == null) {
    		mView = View.inflate(getActivity(), R.layout.dialog_stopover, null);
    		setupView();
    		// with no stops yet, open the address picker for the first one right away
    		new Handler().post(new Runnable() {

				@Override
				public void run() {
					if (mStopList.size() == 0) {
						addItem();
					}
				}
			});

    	}
        return mView;
    }

    private void setupView() {
    	final View.OnClickListener addListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addItem();
			}
		};

    	mView.findViewById(R.id.addNewText).setOnClickListener(addListener);
    	mListView = (ListView) mView.findViewById(R.id.stopList);
    	mAddStopView = mView.findViewById(R.id.addNewText);
        setAdaper();
    }

    private void setAdaper() {
    	// A fresh adapter over the same list makes the ListView redraw after the list was changed
    	// outside the adapter.
    	mListView.setAdapter(new StopListAdaper(getActivity(), R.layout.list_item_stop, mStopList));
    }

    private void editItem(final int position, final SuggestItem item) {
    	mEditingPostion = position;
    	mEditingItem = item;
    	edit();
    }

    private void addItem() {
    	// -1 and a null item mark the coming result as a new stop to append.
    	mEditingPostion = -1;
    	mEditingItem = null;
    	edit();
    }

    private void edit() {
    	// A new stop gets the next number: with two stops, stopIndex is 2 and the title shows stop
    	// 3.
    	final int stopIndex = (mEditingPostion >= 0) ? mEditingPostion : mStopList.size();
    	String source = "";

    	if (mEditingItem != null) {
    		source = mEditingItem.toString();
    	}

		// Without an item or a geo point the picker is given 0, 0 as the starting coordinates.
		final double currentLatitude = (mEditingItem != null) && (mEditingItem.getGeoPoint() != null) ? mEditingItem.getGeoPoint().getLatitude() : 0;

		final double currentLongitude = (mEditingItem != null) && (mEditingItem.getGeoPoint() != null) ? mEditingItem.getGeoPoint().getLongitude() : 0;
		final String title = getString(R.string.stopTitle, stopIndex + 1);

        Intent intent = ActivityUtils.getSelectAddressIntent(
                SelectAddressActivity.class,
                getActivity(),
                source,
                currentLatitude,
                mEditingItem,
                currentLongitude,
                title,
                stopIndex,
                3);

        // Request code 3 must match the check in onActivityResult; calling the fragment's own
        // startActivityForResult routes the result back to this fragment.
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results and other request codes go to the default handling and leave the list
        // unchanged.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 3)) {
            // The picker returns either a serialized suggestion under suggest_item_param or,
            // without it, plain source text and coordinates, which default to 0 when missing.
            String suggestItemJSONString = data.getStringExtra("suggest_item_param");

            if (suggestItemJSONString != null) {
                try {
                    JSONObject suggestItemJSONObject = new JSONObject(suggestItemJSONString);
                    mEditingItem = SuggestItemBuilder.getSuggestItemFromJSON(getActivity(), suggestItemJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mEditingItem = new ApiWrapper.GeoInfo(getActivity(),
                        null,
                        null,
                        null,
                        data.getStringExtra("source"),
                        null,
                        new GeoUtils.CommonGeoPoint(data.getDoubleExtra("latitude", 0),
                                data.getDoubleExtra("longitude", 0)),
                        false,
                        GeoUtils.GeocoderType.Unknown);
            }

            // Uses the state saved by editItem or addItem: a non-negative position replaces that
            // stop, -1 appends.
            if (mEditingPostion >= 0) {
                mStopList.set(mEditingPostion, mEditingItem);
            } else {
                mStopList.add(mEditingItem);
            }
            setAdaper();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class StopListAdaper extends ArrayAdapter<SuggestItem> {

		public StopListAdaper(Context context, int resource, List<SuggestItem> items) {
			super(context, resource, items);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Listeners are set again on every call because a recycled row still carries the
			// handlers of the position it showed before.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_stop, null);
			}

			final SuggestItem item = getItem(position);
			if (item != null) {
				TextView text = (TextView) view.findViewById(R.id.addressText);
				text.setText(item.toString());
				text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						editItem(position, item);
					}
				});

				ImageView icon = (ImageView) view.findViewById(R.id.deleteIcon);
				icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ArrayAdapter.remove takes the item out of the backing list, which is
						// mStopList, and redraws the rows.
						remove(item);
					}
				});
			}

			return view;
		}

    }
}
