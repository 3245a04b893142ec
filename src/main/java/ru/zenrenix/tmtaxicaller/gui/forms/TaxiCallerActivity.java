/*
 * Base activity shared by the app's screens, wiring up the toolbar, navigation drawer, dialogs,
 * exit handling and one-shot location lookup. Subclasses call setContentView, which builds the
 * menu handler and then the drawer, and they override the protected hooks (title, drawer on/off,
 * ignored menu item, setupLocation) to change behaviour. Dialogs shown through showDialog are kept
 * on a stack so dismissDialog closes the most recent one. App exit and city/service changes go
 * through ExistingOrdersActivity, started with FLAG_ACTIVITY_CLEAR_TOP, while result code 1 makes
 * each activity started for a result call finishApp too. A global language broadcast marks every
 * live instance for recreation on its next resume.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Stack;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map._2gis.Osm2GisMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.NotificationProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;
import ru.zenrenix.tmtaxicaller.wrap.PushRegistrationProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Also acts as the Google API client's connection callbacks and the fused location listener, so
 * subclasses only override setupLocation to use mLastLocation.
 */
public class TaxiCallerActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

    protected ActionBar mActionBar;
	private SettingsProvider mSettingsProvider;
	private CommonMenuHandler mMenuHandler;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	
	public final static String LANGUAGE_CHANGED_ACTION = "Language.changed";
	
	/**
	 * Set at the start of onDestroy so dialog dismissal requests made during teardown are ignored.
	 */
	private boolean mIsDestroying;

	public boolean isSupportingActivity() {
		return false;
	}

    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected Location mLastLocation;
	
	/**
	 * Unless a subclass sets this before onCreate, the saved instance state is thrown away on
	 * creation.
	 */
	private boolean mDoRestore = false;
	/**
	 * Set by the language receiver and used by onResume to recreate the activity once.
	 */
	private boolean mDoRecreate = false;
	
	/**
	 * Must be called before super.onCreate runs, that is, before onCreate of this class, for the
	 * saved state to be used.
	 */
	protected void setRestoreActivity(boolean value) {
		mDoRestore = value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsDestroying = false;
        
		// Passing null makes the framework build the activity as if new, so fragments and view
		// state from the saved bundle are not brought back.
		if (!mDoRestore) {
			super.onCreate(null);
		} else
			super.onCreate(savedInstanceState);

		// Registered with the global context so every live activity gets the language broadcast
		// sent by recreateAllActivities(). It is unregistered in onDestroy, so it stays registered
		// across stop/start cycles and goes with every destroyed instance, recreated ones too.
		registerReceiver(mLangaugeChangedReceiver, new IntentFilter(LANGUAGE_CHANGED_ACTION));
		
		// Created before the customization check so dialog methods still work on an instance that
		// finishes at once.
		mDialogs = new Stack<DialogFragment>();
		
		// Without loaded customization a screen that needs it cannot start, so the taxi service is
		// initialized and the user is sent to ExistingOrdersActivity with the first-call flag set,
		// and this instance closes.
		if (!Customization.isLoaded() && needCustomizationForStart()) {
			ServiceListProvider.initializeTaxiService(getApplicationContext());
			startExistingOrdersActivityWithDialog();
			finish();
		}
	}
	
	/**
	 * Only raises a flag instead of recreating at once, so an activity in the background rebuilds
	 * itself when it is next shown.
	 */
	private BroadcastReceiver mLangaugeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mDoRecreate = true;
		}
	};
	
	/**
	 * Registered with the local broadcast manager only between onResume and onPause, so just the
	 * foreground activity reacts to "exit_action", by exiting with the kill flag set.
	 */
	private BroadcastReceiver mExitMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finishAllActivities();
		}
	};
	
	/**
	 * Subclasses return false to open even when customization is not loaded.
	 */
	protected boolean needCustomizationForStart() {
		return true;
	}
	
	/**
	 * The menu handler must exist before setupNavigationDrawer runs, because the drawer fragment
	 * receives it in setUp.
	 */
	@Override
	public void setContentView(int id) {
		super.setContentView(id);
			
		createMenu();
		
		setupNavigationDrawer();
	}
	
	private void setupNavigationDrawer() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Layouts without a toolbar get no action bar, drawer or title setup, and mActionBar stays
		// null.
		if (toolbar != null) {
			toolbar.setTitle(getString(getTitleId()));
			toolbar.setTitleTextColor(getTitleTextColor());
            setSupportActionBar(toolbar);
            mActionBar = getSupportActionBar();

            if (getResources().getBoolean(R.bool.showIcon)) {
                toolbar.setLogo(R.drawable.app_icon);
            }

            mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
            // A disabled drawer is removed from the view tree entirely, so it can't be swiped open
            // either.
            if (!isNavigationDrawerEnabled()) {
            	if (mNavigationDrawerFragment != null) {
	            	View drawerView = mNavigationDrawerFragment.getView();
	            	
	            	ViewGroup vg = ((ViewGroup)drawerView.getParent());
	            	vg.removeView(drawerView);
            	}
            }
            else {
	            // The enabled branch expects the layout to contain both the navigation_drawer
	            // fragment and drawer_layout.
	            mActionBar.setDisplayHomeAsUpEnabled(true);
	            mActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
	            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout), mMenuHandler);
            }
		}
	}
	
	// Black title text on a bright primary color, white on a dark one
	private int getTitleTextColor() {
		// The weights 290, 587 and 123 add up to 1000, so luma is 1000 times the weighted channel
		// average and the threshold is an average of 130. Example: 0x009688 gives 0 + 587*150 +
		// 123*136 = 104778, below 130000, so the text is white; pure white gives 255000 and black
		// text.
		int color = getResources().getColor(R.color.primary);
		
		int r = (color >> 16) & 0xFF;
		int g = (color >>  8) & 0xFF;
		int b = (color >>  0) & 0xFF;
		int luma = 290 * r + 587 * g + 123 * b;
		
		return (luma >= 130000) ? Color.BLACK : Color.WHITE;
	}
	
	protected boolean isNavigationDrawerEnabled() {
		return true;
	}
	
	protected int getTitleId() {
		return R.string.app_name;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * mMenuHandler stays null when the drawer is disabled; getIgnoredMenuItemId lets a subclass
	 * pass the id of a menu entry to the handler.
	 */
	public void createMenu() {
		if (isNavigationDrawerEnabled())
			mMenuHandler = new CommonMenuHandler(this, getIgnoredMenuItemId());
	}
	
	/**
	 * The positive button exits; the negative one opens the store page for this package and then
	 * exits.
	 */
	protected void showDeprecatedVersionDialog() {
		showDialog(new ConfirmationDialog() {
			@Override
			protected int getTitleMessageResource() {
				return android.R.string.dialog_alert_title;
			}
			
			@Override
			protected int getMessageResource() {
				return R.string.deprecatedVersionDialogMessage;
			}
			
			@Override
			protected int getPositiveButtonResource() {
				return R.string.exitButton;
			}
			
			@Override
			protected int getNegativeButtonResource() {
				return R.string.updateApplicationButton;
			}
			
			@Override
			protected void onContinue() {
				dismissDialog();
				
				finishApp();
			}
			
			@Override
			protected void onCancel() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", getPackageName())));
				startActivity(intent);
				
				// Dismissal and exit are posted to the main loop so they run after this click
				// callback has returned and the store intent has been sent.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						dismissDialog();
						
						finishApp();
					}
				});
			}
		});
	}
	
	/**
	 * Default of -1, overridden by screens that give the menu handler an item id.
	 */
	protected int getIgnoredMenuItemId() {
		return -1;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		
		int id = item.getItemId();
		// The home button opens or closes the drawer, or closes the screen when there is no
		// drawer.
		if (id == android.R.id.home) {
			if (isNavigationDrawerEnabled())
				mNavigationDrawerFragment.toggleDrawer();
			else
				finish();
			
			res = true;
		}
		else
			res = super.onOptionsItemSelected(item);

   		return res;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res = false;
		
		// The hardware menu key is always consumed, even with the drawer disabled, where it does
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (isNavigationDrawerEnabled())
				mNavigationDrawerFragment.toggleDrawer();
			
			res = true;
		}
		else
			res = super.onKeyUp(keyCode, event);

		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// recreate() only schedules the rebuild, so clearing the flag right after is enough to
		// keep the new instance from recreating again.
		if (mDoRecreate) {
			recreate();
			
			mDoRecreate = false;
		}
		
		System.gc();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mExitMessageReceiver,
				new IntentFilter("exit_action"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The progress dialog is hidden on every pause, so it doesn't outlive the visible screen.
		hideProgressDialog();
		
		System.gc();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitMessageReceiver);
	}
	
	/**
	 * Result code 1 is handled in onActivityResult by calling finishApp again, so the exit passes
	 * back through each activity that was started for a result.
	 */
	protected void finishApp() {
		finishAllActivities(false);
		
		setResult(1);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request codes 9 (city picker) and 10 (service picker) are handled on RESULT_OK, and
		// both read their choice from the returned intent's extras.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 9:
				ServiceListProvider.instance().onSelectCity(data.getStringExtra("selected_city"));
				break;
			case 10:
				ServiceListProvider.instance().setSelectedService(data.getStringExtra("selected_service"),
							data.getStringExtra("selected_service_name"));
				break;
			}
			
			break;
		case 1:
			finishApp();
			break;
		case RESULT_CANCELED:
			// Cancelling the service picker falls back to city selection when the city can still
			// be changed.
			if (requestCode == 10 && ServiceListProvider.instance().canSelectCity())
				ServiceListProvider.instance().selectCity();
			
			break;
		}
	}
	
	protected void startExistingOrdersActivity() {
		// Posted to the UI thread so it can be called from background callbacks. The dialog's
		// positive button opens ExistingOrdersActivity, and CLEAR_TOP closes the activities above
		// an existing instance.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				DialogFragment fragment = new WarningDialog(R.string.existingOrderDialogMessage, TaxiCallerActivity.this) {
					@Override
					protected MaterialDialog.ButtonCallback getButtonCallback() {
						return new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								dismissDialog();
								
								Intent secondIntent = new Intent(TaxiCallerActivity.this, ExistingOrdersActivity.class);
								secondIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 				startActivity(secondIntent);
							}								 
						};
					}
				};
				
				showDialog(fragment);
			}			
		});
	}
	
	/**
	 * authRequestEnabled is set to false for every return started through here.
	 */
	private void returnToExistingOrdersActivity() {
		Intent intent = new Intent(this, ExistingOrdersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("authRequestEnabled", false);
		
		startActivity(intent);
	}
	
	/**
	 * Both variants set the static first-call flag on ExistingOrdersActivity before starting it:
	 * false here, true in the WithDialog variant.
	 */
	public void startExistingOrdersActivityWithoutDialog() {
		ExistingOrdersActivity.setFirstCall(false);
		
		returnToExistingOrdersActivity();
	}
	
	protected void startExistingOrdersActivityWithDialog() {
		ExistingOrdersActivity.setFirstCall(true);
		
		returnToExistingOrdersActivity();
	}
	
	protected void onDestroy() {
        // Raised before super.onDestroy so dismissDialog and dismissAllDialogs do nothing from
        // here on.
        mIsDestroying = true;
		unregisterReceiver(mLangaugeChangedReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Scans every running service, since Integer.MAX_VALUE sets no limit, and matches on the fully
	 * qualified class name.
	 */
	public boolean isServiceRunning(Class<?> serviceClass) {
		boolean res = false;
		
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
            	res = true;
            	break;
            }
        }
        
        return res;
    }
	
	public void finishAllActivities() {
		finishAllActivities(true);
	}
	
	/**
	 * CLEAR_TOP brings the existing ExistingOrdersActivity to the front and closes everything
	 * above it. The exit extra tells it to quit, and performKill is passed on with it.
	 */
	public void finishAllActivities(boolean performKill) {
		Intent intent = new Intent(this, ExistingOrdersActivity.class);
		intent.putExtra("exitExtra", true);
		intent.putExtra("perform_kill_extra", performKill);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
	}
	
	public void onExit() {		
        ConfirmCloseApplicationDialog dialog = new ConfirmCloseApplicationDialog(this, R.string.confirmCloseApplicationMessage);        
        showDialog(dialog);
	}
	
	/**
	 * Last in, first out: showDialog pushes and dismissDialog pops the top, so nested dialogs
	 * close in reverse order.
	 */
	protected Stack<DialogFragment> mDialogs;
	/**
	 * Kept apart from mDialogs, so dismissDialog never closes it; only hideProgressDialog does.
	 */
	private DialogFragment mProgressDialog;

	public void showDialog(DialogFragment dialog) {
		// The dialog is pushed before show, so it stays on the stack even if show throws, and a
		// later dismissDialog pops it.
		mDialogs.push(dialog);
		
		try {
			dialog.show(getFragmentManager(), null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void dismissDialog() {
		if (!mIsDestroying)
			internalDismissDialog();
	}
	
	/**
	 * Returns whether the stack had an entry, so dismissAllDialogs can loop until it is empty. A
	 * failing dismiss is logged, and the entry is popped anyway.
	 */
	private boolean internalDismissDialog() {
		boolean res = !mDialogs.empty();
		
		if (res) {
			DialogFragment fragment = mDialogs.pop();
			if (fragment != null) {
				try {
					fragment.dismiss();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}				
			}
		}
		
		return res;
	}
	
	/**
	 * Pops the top entry without dismissing it, keeping the stack in step with a dialog that is
	 * already gone.
	 */
	public void processDismissDialog() {
		mDialogs.pop();
	}
	
	private void dismissAllDialogs() {
		if (!mIsDestroying)
			while (internalDismissDialog());
	}
	
	/**
	 * The continuation runs on success and after every error reason. The Google services warning
	 * with a dialog is the one case where it waits until the dialog is dismissed.
	 */
	public void registerPushNotifications(final ToolsLoader.ContinueProcess process) {
		PushRegistrationProvider.instance(this).checkRegistration(TaxiCallerActivity.this, new PushRegistrationProvider.RegistrationListener() {
			@Override
			public void onSuccess() {
				process.onContinue();
			}
			
			@Override
			public void onError(ErrorReason reason) {
				switch (reason) {
				case DeviceNotSupported:
					NotificationProvider.sendNotification(getApplicationContext(), getString(R.string.gcmRegistrationError), null);
					break;
				case IOError:
					NotificationProvider.sendNotification(getApplicationContext(), getString(R.string.gcmRegistrationError), null);
					break;
				case ServerError:
					NotificationProvider.sendNotification(getApplicationContext(), getString(R.string.pushRegistrationError), null);
					break;
				case GoogleServiceWarning: {
						Dialog dlg = PushRegistrationProvider.instance(TaxiCallerActivity.this).getGoogleServicesErrorDialog();
						if (dlg == null)
							NotificationProvider.sendNotification(getApplicationContext(), getString(R.string.gcmRegistrationError), null);
						else {
							// Cancelling a Dialog also dismisses it, so a cancel posts the error
							// notification and then still continues.
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									process.onContinue();
								}
							});
							dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									NotificationProvider.sendNotification(getApplicationContext(), getString(R.string.gcmRegistrationError), null);
								}
							});
							dlg.show();
						
							// Returns early so process.onContinue below does not run before the
							// dialog is closed.
							return;
						}
					}
					break;
				}
				
				process.onContinue();
			}
		});
	}
	
	public void selectOffice() {
		// Confirmation is asked only when active orders exist and a service can be chosen. The
		// text depends on whether the choice starts from a city or a service.
		if (OrderList.hasActiveOrders() && ServiceListProvider.instance().canSelectService()) {
			SimpleConfirmationDialog.show(this, 
					new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
						@Override
						public void onConfirm(DialogFragment dialog) {
							internalSelectOffice();
						}
						
						@Override
						public void onCancel(DialogFragment dialog) {
						}
					}, 
					ServiceListProvider.instance().canSelectCity() ? R.string.confirmSelectCity : R.string.confirmSelectService);
		}
		else
			internalSelectOffice();
	}
	
	private void internalSelectOffice() {
		final SettingsProvider provider = new SettingsProvider(getApplicationContext());
		// Saved so a failed lookup can restore the key the lookup may have changed.
		final String previousProgramKey = provider.getLastProgramKey();

		ServiceListProvider.instance().getCurrentService(this, new ServiceListProvider.ProgramKeyListener() {			
			@Override
			public void onError(ServiceListProvider.ErrorType errorType) {
				provider.setLastProgramKey(previousProgramKey);
				
				startExistingOrdersActivityWithDialog();
			}

			@Override
			public void onSuccess(String newProgramKey) {
				// Push registration is checked for clearing only when the program key actually
				// changed. Either outcome ends on ExistingOrdersActivity with the dialog flag set.
				if (!previousProgramKey.equals(newProgramKey))
					PushRegistrationProvider.instance(TaxiCallerActivity.this).clearPushRegistrationIfNeeded();
				
				startExistingOrdersActivityWithDialog();			
			}
		}, false);
	}
	
	public void setCustomTitle(String title) {		
		ActionBar theActionBar = getSupportActionBar();
		if (theActionBar != null)
			theActionBar.setTitle(title);
	}
	
	protected boolean isNavigationDrawerOpened() {
		// Short-circuits so the drawer fragment is not touched when the drawer is disabled.
		return isNavigationDrawerEnabled() && mNavigationDrawerFragment.isDrawerOpen();
	}
	
	protected void afterSuccessAuth(final boolean isLogin) {
		SettingsProvider provider = new SettingsProvider(this);
		// The stored push registration id is reset before registration runs again for the newly
		// authenticated user.
		provider.setPushRegistrationId("");
		
		registerPushNotifications(new ToolsLoader.ContinueProcess() {
			@Override
			public void onContinue() {
				// Registration callbacks may come off the main thread, so the message and finish
				// are run on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						MessageProvider.showMessage(TaxiCallerActivity.this, R.string.dataChangedSuccessfully);
											
						setResult(RESULT_OK);
						finish();
						
						// After a login the screen just closes with RESULT_OK; otherwise the user
						// is also taken to ExistingOrdersActivity without the dialog.
						if (!isLogin)
							startExistingOrdersActivityWithoutDialog();
					}
				});
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only leaves the screen when the drawer is closed or
		// disabled.
		if (isNavigationDrawerOpened())
			mNavigationDrawerFragment.toggleDrawer();
		else
			super.onBackPressed();
	}
	
	public interface SelectNewServiceListener {
		void onSelect();
	}
	
	protected void showServiceUnavailableDialog(final Customization.ServiceStatus serviceStatus, final SelectNewServiceListener listener) {		
		// Only these three statuses look up the office, which may offer a call button when a phone
		// number is on file. Any other status, such as Closed, goes straight to the exit dialog.
		if (serviceStatus == Customization.ServiceStatus.TemporarilyUnavailable || 
			serviceStatus == Customization.ServiceStatus.Nonpayment || 
			serviceStatus == Customization.ServiceStatus.AbandonedApplication) {
			OfficeInfoCache.instance(this).get(true, new ApiWrapper.OfficeInfoListener() {
				
				@Override
				public void onResult(String name, String phone, String url,
						String email, String note, String serviceCosts, Bitmap logo) {
					if (!StringUtils.isEmpty(phone))
						showCallAndExitDialog(serviceStatus, phone, listener);
					else
						showExitDialog(serviceStatus, listener);	
				}
			});
		}
		else
			showExitDialog(serviceStatus, listener);
	}
	
	/**
	 * When a city or service can be chosen, the negative button offers a new selection (city over
	 * service when both are allowed) and the positive one exits. Otherwise a single exit button is
	 * shown.
	 */
	protected void showExitDialog(final Customization.ServiceStatus serviceStatus, final SelectNewServiceListener listener) {
		final boolean canSelectCity = CommonMenuHandler.canSelectCity();		
		final boolean canSelectService = CommonMenuHandler.canSelectService();
		
		if (canSelectCity || canSelectService) {
			DialogFragment dlg = new ConfirmationDialog() {
				@Override
				protected int getMessageResource() {
					return getUnavailableMessageId(serviceStatus);
				}
				
				@Override
				protected int getTitleMessageResource() {
					return android.R.string.dialog_alert_title;
				}
				
				@Override
				protected int getNegativeButtonResource() {
					return canSelectCity ? R.string.selectNewCity : R.string.selectNewService;
				}
				
				@Override
				protected int getPositiveButtonResource() {
					return R.string.exitButton;
				}
				
				@Override
				protected void onCancel() {
					listener.onSelect();
				}
				
				@Override
				protected void onContinue() {
					dismissDialog();
					
					finishApp();
				}
			};
			
			showDialog(dlg);
		}
		else {
			DialogFragment dlg = new WarningDialog(getUnavailableMessageId(serviceStatus), this) {
				@Override
				protected int getButtonResource() {
					return R.string.exitButton;
				}
				
				@Override
				protected MaterialDialog.ButtonCallback getButtonCallback() {
					return new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							dismissDialog();
							
							finishApp();
						}
					};
				}
			};
			
			showDialog(dlg);
		}
	}
	
	/**
	 * Same layout as showExitDialog plus a call button: three buttons (exit, call, select) when a
	 * new choice is possible, two (exit, call) otherwise.
	 */
	private void showCallAndExitDialog(final Customization.ServiceStatus serviceStatus, final String phone, final SelectNewServiceListener listener) {
		final boolean canSelectCity = CommonMenuHandler.canSelectCity();		
		final boolean canSelectService = CommonMenuHandler.canSelectService();
		
		if (canSelectCity || canSelectService) {
			DialogFragment dlg = new ThreeWayConfirmationDialog() {
				@Override
				protected int getMessageResource() {
					return getUnavailableMessageId(serviceStatus);
				}
				
				@Override
				protected int getTitleMessageResource() {
					return android.R.string.dialog_alert_title;
				}
				
				@Override
				protected int getPositiveButtonResource() {
					return R.string.exitButton;
				}
				
				@Override
				protected int getNegativeButtonResource() {
					return R.string.callButton;
				}
				
				@Override
				protected void onContinue() {
					dismissDialog();
					
					finishApp();
				}
				
				@Override
				protected void onCancel() {
					ActivityUtils.call(TaxiCallerActivity.this, phone);
				}
				
				@Override
				protected int getNeutralButtonResource() {
					return canSelectCity ? R.string.selectNewCity : R.string.selectNewService;
				}
				
				@Override
				protected void onNeutral() {
					listener.onSelect();
				}
			};
			
			showDialog(dlg);
		}
		else {
			DialogFragment dlg = new ConfirmationDialog() {
				@Override
				protected int getMessageResource() {
					return getUnavailableMessageId(serviceStatus);
				}
				
				@Override
				protected int getTitleMessageResource() {
					return android.R.string.dialog_alert_title;
				}
				
				@Override
				protected int getPositiveButtonResource() {
					return R.string.exitButton;
				}
				
				@Override
				protected int getNegativeButtonResource() {
					return R.string.callButton;
				}
				
				@Override
				protected void onContinue() {
					dismissDialog();
					
					finishApp();
				}
				
				@Override
				protected void onCancel() {
					ActivityUtils.call(TaxiCallerActivity.this, phone);
				}
			};
			
			showDialog(dlg);
		}
	}
	
	private int getUnavailableMessageId(Customization.ServiceStatus serviceStatus) {
		// TemporarilyUnavailable, Nonpayment and any other unlisted status keep this default; for
		// example Nonpayment yields serviceTemporarilyUnavailable.
		int messageId = R.string.serviceTemporarilyUnavailable;
		
		switch (serviceStatus) {
		case AbandonedApplication:
			messageId = R.string.serviceAbandonedApplication;
			break;
		case Closed:
			messageId = R.string.serviceClosed;
			break;
		}
		
		return messageId;
	}
	
	public NavigationDrawerFragment getNavigationDrawerFragment() {
		return mNavigationDrawerFragment;
	}
	
	/**
	 * Registers this activity for connection callbacks and starts connecting; onConnected
	 * continues the lookup.
	 */
	protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
        
        mGoogleApiClient.connect();
    }
	
	protected void setupLocation() {

	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
		// A cached last location is used at once; otherwise updates are requested and
		// onLocationChanged ends them after the first fix.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null) {
			setupLocation();
		}
		else {
			createLocationRequest();
			startLocationUpdates();
		}			
	}
	
	private void startLocationUpdates() {
	   LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}
	
	protected void createLocationRequest() {
	    // Asks for a fix about every 1000 ms, accepting them as often as every 500 ms, with
	    // balanced power use.
	    mLocationRequest = new LocationRequest();
	    mLocationRequest.setInterval(1000);
	    mLocationRequest.setFastestInterval(500);
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Suspension and failure are only logged, so setupLocation is not called on these paths.
		Log.e("t", "error s");	
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("t", "error f");	
	}
	
	@Override
	public void onLocationChanged(Location location) {
	    // Updates stop after the first fix, which makes this a one-shot lookup before
	    // setupLocation is called.
	    mLastLocation = location;
	    stopLocationUpdates();
	    setupLocation();	    
	}
	
	protected void stopLocationUpdates() {
	    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}
	
	protected void selectCrew(boolean driverRefused) {
    	// Started with request code 13, which the base onActivityResult does not handle.
    	Intent intent = new Intent(this, SelectCrewActivity.class);
    	intent.putExtra("is_driver_refused", driverRefused);
    	
    	startActivityForResult(intent, 13);
	}
	
	protected Order getCurrentOrder() {
		// The current order lives on the application object, so every activity reads and writes
		// the same one.
		return ((TaxiCallerApplication) getApplicationContext()).mCurrentOrder;
	}
	
	protected void setCurrentOrder(Order order) {
		((TaxiCallerApplication) getApplicationContext()).mCurrentOrder = order;
	}
	
	public void rejectOrder() {
		
	}
	
	/**
	 * Picks the map implementation from the customization's map type; with none of the five cases
	 * matched it returns null.
	 */
	public static MapFragment createMapFragment() {		
		OsmMapFragment fragment = null;
		
		switch (Customization.getMapType()) {	
		case OSM:
			fragment = new OsmMapFragment();
			break;
		case Yandex:
			fragment = new OsmYandexMapFragment();
			break;
		case Peoples:
			fragment = new OsmYandexPeopleMapFragment();
			break;
		case Custom:
			fragment = new CustomSourcedOsmMapFragment();
			break;
		case _2Gis:
			fragment = new Osm2GisMapFragment();
			break;
		}
		
		return fragment;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected void recreateAllActivities() {
		// A global broadcast, so every live instance, this one included, marks itself for
		// recreation.
		sendBroadcast(new Intent(LANGUAGE_CHANGED_ACTION));
	}
	
	protected void showProgressDialog(boolean cancelable) {
		// ExistingOrdersActivity gets a WaitDialog; every other screen gets a WaitForOrdersDialog.
		if (this instanceof ExistingOrdersActivity)
			mProgressDialog = new WaitDialog();
		else
			mProgressDialog = new WaitForOrdersDialog();
		
		mProgressDialog.setCancelable(cancelable);
		
		mProgressDialog.show(getFragmentManager(), null);
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
}
