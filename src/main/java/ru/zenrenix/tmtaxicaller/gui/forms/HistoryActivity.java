/*
 * Shows saved addresses from HistoryProvider, each row with the address stripped of its city,
 * optional detail text, a details string and a delete button. Only in NewOrder mode does tapping a
 * row open a menu for starting an order from or to that address. Before an order starts, the
 * user's authorization is checked and, for authorized users, whether orders already exist. mItems
 * holds the provider's items so that list positions can be looked up in it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity.StartingAddressType;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler.OrderMode;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper.BooleanListener;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider.HistoryItem;

public class HistoryActivity extends TaxiCallerActivity {
	/**
	 * These values match the positions of the entries in R.array.historyMenu, which the context
	 * menu reports.
	 */
	public static final int MENU_ITEM_ORDER_FROM = 0;
	public static final int MENU_ITEM_ORDER_TO = 1;

	private HistoryProvider mHistoryProvider;
	/**
	 * Filled in setupList and indexed by list position in the click and delete handlers.
	 */
	private List<HistoryItem> mItems = new ArrayList<HistoryItem>();

	// ========
	// Activity
	// ========
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isFinishing()) {
			setContentView(R.layout.activity_history);

			mHistoryProvider = new HistoryProvider(this);
			setupList();
		}
	}

	private void setupList() {
		ListView itemsList = (ListView) findViewById(R.id.listView);

		for (HistoryItem item : mHistoryProvider.getItems()) {
			mItems.add(item);
		}

		// The adapter is built over the provider's own list, not over mItems.
		itemsList.setAdapter(new HistoryListAdapter(this, R.layout.list_item_history_item, R.id.textView1, mHistoryProvider.getItems()));

		// In other modes no row listener is set, so only the delete buttons react.
		if (CommonMenuHandler.getOrderMode() == OrderMode.NewOrder)
			itemsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int listItemPosition, long id) {
					// The menu title is the tapped item's text, and listItemPosition is captured
					// for the menu callback.
					showDialog(new ContextMenuDialog(mItems.get(listItemPosition).toString(), getResources().getStringArray(R.array.historyMenu),
							new ContextMenuDialog.SelectItemListnener() {
								@Override
								public void onSelectItem(int menuItemPosition) {
									switch (menuItemPosition) {
									case MENU_ITEM_ORDER_FROM:
										createNewOrderWithAddress(listItemPosition, NewOrderInfoActivity.StartingAddressType.From);
										break;

									case MENU_ITEM_ORDER_TO:
										createNewOrderWithAddress(listItemPosition, NewOrderInfoActivity.StartingAddressType.To);
										break;

									default:
										break;
									}
								}
							}));
				}
			});
	}

	/**
	 * Shows a progress dialog, then checks authorization. An authorized user with existing orders
	 * goes to ExistingOrdersActivity instead. A "From" order passes the address text, the suggest
	 * item as JSON (null when absent) and entrance, apartment and comment. A "To" order passes the
	 * suggest item object and the address type.
	 */
	private void createNewOrderWithAddress(int position, final StartingAddressType addressType) {
		final HistoryItem item = mItems.get(position);
		showProgressDialog(false);

		ApiWrapper.isAuthorized(this, new BooleanListener() {
			@Override
			public void onResult(boolean isAuthorized) {
				if (isAuthorized)
					ApiWrapper.checkExistingOrders(HistoryActivity.this, new BooleanListener() {
						@Override
						public void onResult(boolean value) {
							if (value)
								startExistingOrdersActivity();
							else
								if (addressType == StartingAddressType.From) {
									SuggestItem suggestItem = item.getSuggestItem();
									String jsonSuggestString = null;
									if (suggestItem != null)
										jsonSuggestString = suggestItem.toJSON().toString();
									NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(), jsonSuggestString, item.getEntrance(), item.getApartment(),
											item.getComment());
								}
								else
									NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(), item.getSuggestItem(), addressType);
						}
					});
				else if (addressType == StartingAddressType.From) {
					SuggestItem suggestItem = item.getSuggestItem();
					String jsonSuggestString = suggestItem != null ? suggestItem.toJSON().toString() : null;
					NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(), jsonSuggestString, item.getEntrance(), item.getApartment(),
							item.getComment());
				}
				else
					NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(), item.getSuggestItem(), addressType);
			}
		});
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuViewHistory;
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.title_activity_history;
	}

	/**
	 * Adds per-row handling on top of ArrayAdapter, which already fills textView1 from toString.
	 */
	public class HistoryListAdapter extends ArrayAdapter<HistoryItem> {

		public HistoryListAdapter(Context context, int resource, int textViewResourceId, List<HistoryItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View result = super.getView(position, convertView, parent);

			final ImageView deleteButton = (ImageView) result.findViewById(R.id.imageView1);
			// The position is captured when the row is built. A delete removes the item from the
			// provider and from mItems, saves the change and rebuilds the list.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHistoryProvider.delete(position);
					mItems.remove(position);
					mHistoryProvider.applyUpdates();
					setupList();
				}
			});

			TextView addressDetailText = (TextView) result.findViewById(R.id.addressDetailText);
			TextView address = (TextView) result.findViewById(R.id.textView1);
			TextView details = (TextView) result.findViewById(R.id.detailsString);
			HistoryItem item = getItem(position);
			// Detail text is shown only when the item has a suggest item with non-empty detail
			// text; otherwise the view is removed from the layout.
			if (item.getSuggestItem() != null && !StringUtils.isEmpty(item.getSuggestItem().getDetailText())) {
				addressDetailText.setVisibility(View.VISIBLE);
				addressDetailText.setText(item.getSuggestItem().getDetailText());
			} else {
				addressDetailText.setVisibility(View.GONE);
			}

			String detailsString = HistoryProvider.detailsString(getContext(), item);
			if (StringUtils.isEmpty(detailsString)) {
				details.setVisibility(View.GONE);
			} else {
				details.setVisibility(View.VISIBLE);
				details.setText(detailsString);
			}

			// The city prefix is removed here, overwriting the full toString text that the base
			// adapter placed in this view.
			address.setText(StringUtils.stripOfCity(item.toString()));

			return result;
		}

	}
}
