/*
 * Decides, on each resume, whether the user sees a list of existing orders, goes straight into one
 * order, or starts a new one. On the first resume, while the static mFirstCall is still true, it
 * loads systems through ToolsLoader behind a wait dialog and only then runs onDefaultResume. Later
 * resumes call onDefaultResume directly, which checks auth silently and loads orders through the
 * shared OrdersLoader. processOrders and setupView then route by count: none starts a new order,
 * one opens it when in process and otherwise starts a new order, and two or more show a tappable
 * list. Load and auth failures go to processLoadOrdersError. An intent with EXIT_EXTRA finishes at
 * once and may kill the process in onDestroy.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.OrdersLoader;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ExistingOrdersActivity extends TaxiCallerActivity {
	/**
	 * Read only when EXIT_EXTRA is set; it defaults to true, so an exit intent kills the process
	 * in onDestroy unless it passes false.
	 */
	public static final String PERFORM_KILL_EXTRA = "perform_kill_extra";
	public static final String AUTH_REQUEST_ENABLED_EXTRA = "authRequestEnabled";
	public static final String EXIT_EXTRA = "exitExtra";

	/**
	 * Static, so they are shared by every instance; mNeedGoToOrderList is cleared on each default
	 * resume, and mFirstCall picks both the ToolsLoader path in onResume and the first-time loader
	 * in callLoadOrders.
	 */
	private static volatile boolean mNeedGoToOrderList = false;
	private static boolean mFirstCall = true;

	private Order[] mOrders;
	private WaitDialog mProgressDialog = null;
	/**
	 * Guards createNewOrder so that only one new-order screen starts per default resume;
	 * onDefaultResume resets it.
	 */
	private boolean mNewOrderCreated;
	private boolean performKill = false;
	/**
	 * Keeps onResume from starting a second check while one runs. It is cleared on success and
	 * before a retry, but not on error or deprecated version, so later resumes do nothing until
	 * clearNetworkErrorCheckInProgressFlag is called.
	 */
	private boolean mNetworkErrorCheckInProgress = false;
	private boolean mAuthRequestEnabled = true;

	// ========
	// Activity
	// ========
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default of true lets processLoadOrdersError request an auth code unless the caller
		// turns it off.
		mAuthRequestEnabled = getIntent().getBooleanExtra(AUTH_REQUEST_ENABLED_EXTRA, true);

		// Calling finish inside onCreate makes the system skip onResume and go to onDestroy, where
		// performKill is checked; no layout is set on this path.
		if (getIntent().getBooleanExtra(EXIT_EXTRA, false)) {
			finish();
			Log.i("Activity exit", "finishing");

			performKill = getIntent().getBooleanExtra(PERFORM_KILL_EXTRA, true);
		}
		else
		{
			setContentView(R.layout.activity_existing_orders);

			// The splash image is loaded only for the first entry of the process.
			if (mFirstCall)
				ActivityUtils.loadSplashImage(this);
		}
	}

	public boolean isFirstCall(){
		return mFirstCall;
	}

	@Override
	protected boolean needCustomizationForStart() {
		return false;
	}

	@Override
	protected boolean isNavigationDrawerEnabled() {
		return false;
	}

	/**
	 * useLastKey is handed to ToolsLoader unchanged; a retry after the user picks another service
	 * passes false. The listener callbacks hop to the UI thread through runOnUiThread or
	 * closeDialog before touching views.
	 */
	public void initNetworkErrorCheck(final boolean useLastKey) {
		if (!mNetworkErrorCheckInProgress) {
			mProgressDialog = new WaitDialog();
			showDialog(mProgressDialog);
			mNetworkErrorCheckInProgress = true;

			ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());
			ToolsLoader.loadAllSystems(this, useLastKey, new ToolsLoader.LoadListener() {
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearNetworkErrorCheckInProgressFlag();

							onDefaultResume(false);
						}
					});
				}

				@Override
				public void onServiceDisabled(final Customization.ServiceStatus serviceStatus) {
					showServiceUnavailableDialog(serviceStatus, new SelectNewServiceListener() {
						@Override
						public void onSelect() {
							// The flag must be cleared before the recursive call, or
							// initNetworkErrorCheck would return at once without starting a new
							// check.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									mNetworkErrorCheckInProgress = false;
									dismissDialog();
									initNetworkErrorCheck(false);
								}
							});
						}
					});
				}

				@Override
				public void onDeprecatedVersion() {
					// closeDialog posts its own work to the UI thread, so it is called here before
					// the explicit runOnUiThread.
					closeDialog();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDeprecatedVersionDialog();
						}
					});
				}

				@Override
				public void onError(final ServiceListProvider.ErrorType errorType) {
					closeDialog();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(new NetworkErrorDialog(ExistingOrdersActivity.this, errorType));
						}
					});
				}
			});
		}
	}

	/**
	 * needShowDialog is false when coming from initNetworkErrorCheck, because that wait dialog is
	 * still open and is closed by closeDialog once orders load.
	 */
	private void onDefaultResume(boolean needShowDialog) {
		if (needShowDialog) {
			mProgressDialog = new WaitDialog();
			showDialog(mProgressDialog);
		}

		SettingsProvider settings = new SettingsProvider(this);
		// Passes the selected city and the last service name to the wrapper before starting its
		// event.
		YandexMetricaWrapper.setCurrentCity(settings.getSelectedCity());
		YandexMetricaWrapper.setCurrentVTM(settings.getLastServiceName());
		YandexMetricaWrapper.startEvent();

		// Resetting this lets a later load start one new order again after the user returns to
		// this screen.
		mNewOrderCreated = false;
		setNeedGoToOrderList(false);

		callLoadOrders();

		setFirstCall(false);
	}

	private void callLoadOrders() {
		// On success, mFirstCall picks the loader that skips the authorization check; on error,
		// processLoadOrdersError decides between an auth code request and a new order.
		ApiWrapper.silentCheckAuth(this, new ApiWrapper.CheckForSuccessListener() {
			@Override
			public void onSuccess() {
				if (mFirstCall)
					loadExistingOrdersAtFirstTime();
				else
					loadExistingOrders();

				setFirstCall(false);
			}

			@Override
			public void onError(int error) {
				processLoadOrdersError(error);
				setFirstCall(false);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a network check is running, a resume (for example after a dialog closes) starts
		// nothing new.
		if (!mNetworkErrorCheckInProgress) {
			if (mFirstCall)
				initNetworkErrorCheck(true);
			else {
				onDefaultResume(true);

				// TimeUtils is initialised only on this path; on the first call it is not reached
				// here.
				TimeUtils.init(this);
			}
		}
	}

	private void setupView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupOrderList();
				setupOrdersQuery();
				setupControls();
			}
		});
	}

	/**
	 * Acts only when there is exactly one order: an in-process order opens directly, otherwise a
	 * new order starts. Zero orders are handled in setupOrdersQuery, and two or more leave the
	 * list for the user.
	 */
	private void setupControls() {
		boolean singleOrder = mOrders.length == 1;

		if (singleOrder)
			if (mOrders[0].getState().isInProcess())
				openOrder(0);
			else
				createNewOrder();
	}

	private void setupOrdersQuery() {
		TextView text = (TextView) findViewById(R.id.existingOrdersInfo);

		// Zero or one order hides the prompt, and no order leads to a new one (setupControls decides
		// for a single order); for two or more, the count is inserted with its word forms picked by
		// number, e.g. 3 chooses the forms for three.
		switch (mOrders.length) {
		case 0:
		case 1:
			text.setVisibility(View.INVISIBLE);
			if (mOrders.length == 0)
				createNewOrder();
			break;

		default:
			text.setText(getString(R.string.existingManyOrdersQuery, mOrders.length, StringUtils.getWordByCount(mOrders.length, getResources()
					.getStringArray(R.array.current)), StringUtils.getWordByCount(mOrders.length, getResources().getStringArray(R.array.order))));

			text.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void handleCreateNewOrder(View view) {
		createNewOrder();
	}

	/**
	 * With the map enabled it opens NewOrderMapActivity for result code 5; otherwise it goes
	 * straight to NewOrderInfoActivity with no address.
	 */
	public void createNewOrder() {
		if (!mNewOrderCreated) {
			mNewOrderCreated = true;

			if (Customization.isMapEnabled()) {
				Intent intent = new Intent(this, NewOrderMapActivity.class);
				startActivityForResult(intent, 5);
			} else
				NewOrderInfoActivity.createOrder(this, null, null);
		}
	}

	private void setupOrderList() {
		ListView ordersListView = (ListView) findViewById(R.id.ordersListView);

		// The list is shown only when there is more than one order
		ordersListView.setVisibility(mOrders.length > 1 ? View.VISIBLE : View.INVISIBLE);
		// The splash image stays visible for zero or one order and disappears once the list is
		// shown.
		findViewById(R.id.splashImage).setVisibility(mOrders.length > 1 ? View.GONE : View.VISIBLE);

		ordersListView.setAdapter(new ArrayAdapter<Order>(this, R.layout.list_item_existing_order_info, R.id.orderTitle, mOrders));
		// Each row shows Order.toString in orderTitle; the list width is then sized to its
		// content.
		ViewUtils.setListViewWidthByContent(ordersListView);

		ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openOrder(position);
			}
		});
	}

	/**
	 * The order is passed to OrderInfoActivity by its id under "order_id" with request code 6;
	 * position must be a valid index into mOrders.
	 */
	private void openOrder(int position) {
		Intent intent = new Intent(ExistingOrdersActivity.this, OrderInfoActivity.class);
		Bundle extras = new Bundle();
		extras.putString("order_id", mOrders[position].getId());
		intent.putExtras(extras);
		startActivityForResult(intent, 6);
	}

	private void loadExistingOrdersAtFirstTime() {
		// Cleared before loading, so a repeated resume during this load takes the regular path.
		mFirstCall = false;

		// load() is started before getResult registers the callback that reads the loaded orders
		// from the same shared loader.
		OrdersLoader.instance(this).load();

		OrdersLoader.instance(this).getResult(new OrdersLoader.FinishLoad() {
			@Override
			public void onSuccessfull() {
				mOrders = OrdersLoader.instance(ExistingOrdersActivity.this).getOrders();

				closeDialog();
				processOrders();
			}

			@Override
			public void onError(int error) {
				processLoadOrdersError(error);
			}
		});
	}

	/**
	 * Asks for an auth code only when the user has a phone or name stored, auth requests are
	 * allowed and the error is not a network error; otherwise falls back to a new order.
	 */
	protected void processLoadOrdersError(int error) {
		// The wait dialog is closed before either branch, so neither the auth request nor the new
		// order appears under it.
		closeDialog();

		if (isProfileDataPresent() && isAuthRequestEnabled() && error != ApiConst.NETWORK_ERROR)
			ApiWrapper.requestAuthCode(this);
		else
			createNewOrder();
	}

	/**
	 * Unauthorized users go straight to a new order without loading anything; authorized ones load
	 * through the shared OrdersLoader, just like the first-time path.
	 */
	private void loadExistingOrders() {
		ApiWrapper.isAuthorized(ExistingOrdersActivity.this, new ApiWrapper.BooleanListener() {
			@Override
			public void onResult(boolean isAuthorized) {
				if (isAuthorized) {
					OrdersLoader.instance(ExistingOrdersActivity.this).load();

					OrdersLoader.instance(ExistingOrdersActivity.this).getResult(new OrdersLoader.FinishLoad() {
						@Override
						public void onSuccessfull() {
							mOrders = OrdersLoader.instance(ExistingOrdersActivity.this).getOrders();

							closeDialog();
							processOrders();
						}

						@Override
						public void onError(int error) {
							processLoadOrdersError(error);
						}
					});
				} else
					createNewOrder();
			}
		});
	}

	private boolean isAuthRequestEnabled() {
		return mAuthRequestEnabled;
	}

	/**
	 * A phone counts only if something is left after cleaning, and a name only if it is not blank;
	 * for example, a null phone with the name "  " gives false.
	 */
	private boolean isProfileDataPresent() {
		SettingsProvider settings = new SettingsProvider(this);
		return ((settings.getPhoneNumber() != null) && (StringUtils.cleanPhoneNumber(settings.getPhoneNumber()).length() != 0)) ||
				(settings.getUserName() != null && settings.getUserName().trim().length() != 0);
	}

	/**
	 * Runs on the UI thread; failures from dismissDialog are only printed. Nulling mProgressDialog
	 * makes any second call do nothing.
	 */
	private void closeDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					try {
						dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mProgressDialog = null;
				}
			}
		});
	}

	private void processOrders() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null or empty results, such as a loader that returned no array, lead to a new
				// order rather than an empty list.
				if (mOrders == null || mOrders.length <= 0)
					createNewOrder();
				else
					setupView();
			}
		});
	}

	public static boolean needGoToOrderList() {
		return mNeedGoToOrderList;
	}

	public static void setNeedGoToOrderList(boolean needGoToOrderList) {
		mNeedGoToOrderList = needGoToOrderList;
	}

	public static void setFirstCall(boolean value) {
		mFirstCall = value;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Kills the whole process, not only this activity, when an exit intent asked for it.
		if (performKill)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void clearNetworkErrorCheckInProgressFlag() {
		mNetworkErrorCheckInProgress = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only cancelled results for office selection finish this screen; every other result,
		// cancelled or not, goes to the superclass.
		if (resultCode == RESULT_CANCELED) {
			if (isOfficeSelectionCancelled(requestCode)) {
				finish();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isOfficeSelectionCancelled(int requestCode) {
		// Code 9 always counts. Code 10 counts only when the service list cannot offer city
		// selection, so code 10 with canSelectCity true is passed on to the superclass.
		return requestCode == 9 ||
				(requestCode == 10 && !ServiceListProvider.instance().canSelectCity());
	}
}
