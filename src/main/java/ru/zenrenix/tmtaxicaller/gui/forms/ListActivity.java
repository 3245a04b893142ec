/*
 * Shows a one-time picker for either a list of cities or a list of taxi services, and returns the
 * choice to the calling screen as an activity result. The static selectCities and selectServices
 * methods put the list into the static mLists map under a fresh id and pass only that id and the
 * list type in the Intent. onCreate looks the list up again and picks a layout and adapter by
 * type. A tap calls setResult and finish. Service rows get their icons now or from a loader
 * callback, and each icon is cached in a static map that other screens read through getBitmap. In
 * city mode, setupLocation matches mLastLocation against the list and offers the matching city as
 * a shortcut row.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class ListActivity extends TaxiCallerActivity {
    private static final String LIST_TYPE_PARAM = "list_type";
    private static final String LIST_ID_PARAM = "list_id";

    /**
     * Type codes stored under LIST_TYPE_PARAM. A missing extra reads as 0, which matches no case
     * in onCreate, so no content view is set for it.
     */
    private static final int LIST_CITES = 1;
    private static final int LIST_SERVICES = 2;
    /**
     * Holds every list passed to select(), keyed by the id in the Intent. An entry is removed when
     * its screen finishes; a screen recreated in place keeps it.
     */
    private static final SparseArray<Object> mLists = new SparseArray<>();

    private ListView mListView;
    /**
     * Id counter for select(). It starts at 0 and each call takes the next value, so the lists get
     * ids 0, 1, 2 and so on.
     */
    private static volatile int mListId = 0;
    /**
     * Only setupLocation reads this. It is assigned in setupCities, so in service mode it stays
     * null.
     */
    private List<ServiceListProvider.CityInfo> mCitiesList;

    /**
     * Static cache of service icons keyed by service key. It outlives each ListActivity instance,
     * and a later put for the same key replaces the earlier bitmap.
     */
    private static Map<String, Bitmap> mBitmapList = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class already began finishing this screen, stop here rather than build a
        // list that will never be shown.
        if (isFinishing()) {
            return;
        }
        final int mode = getIntent().getIntExtra(LIST_TYPE_PARAM, 0);
        // If the id is missing (-1) or no longer in mLists, for example after the process was
        // restarted, there is nothing to show: the screen closes and the caller sees no choice.
        final Object list = mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1));
        if (list == null) {
            finish();
            return;
        }
        // The type picks both the layout and the adapter. Only city mode calls
        // buildGoogleApiClient, so only that mode uses the current-location row that setupLocation
        // fills.
        switch (mode) {
            case LIST_CITES:
                buildGoogleApiClient();

                setContentView(R.layout.activity_city_list);
                mListView = (ListView)findViewById(R.id.listView);
                setupCities((List<ServiceListProvider.CityInfo>)list);
                break;
            case LIST_SERVICES:
                setContentView(R.layout.activity_list);
                mListView = (ListView)findViewById(R.id.listView);
                setupServices((List<ServiceListProvider.ServiceInfo>)list);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing())
            mLists.remove(getIntent().getIntExtra(LIST_ID_PARAM, -1));
        super.onDestroy();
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
     * The adapter reads straight from the list it was given, so position equals list index and
     * item id. Changes to that list show only when the ListView next asks for rows.
     */
    private void setupServices(final List<ServiceListProvider.ServiceInfo> services) {
        mActionBar.setTitle(R.string.menuSelectService);
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return services.size();
            }

            @Override
            public Object getItem(int pos) {
                return services.get(pos);
            }

            @Override
            public long getItemId(int pos) {
                return pos;
            }

            @Override
            public View getView(int pos, View view, ViewGroup parent) {
                View v = view;
                if (v == null) {
                    v = View.inflate(ListActivity.this, R.layout.list_item_company, null);
                }
                // Rows are recycled. setServiceViewData sets the accent background for the
                // selected service and clears it for the others, so a reused row loses the
                // highlight it had before.
                ListActivity.this.setServiceViewData(services.get(pos), v);
                return v;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected key and name go back under the extras selected_service and
                // selected_service_name. The caller gets them in onActivityResult with request
                // code 10.
                Intent resultData = new Intent();
                resultData.putExtra("selected_service", services.get(position).getKey());
                resultData.putExtra("selected_service_name", services.get(position).getName());
                ListActivity.this.setResult(Activity.RESULT_OK, resultData);
                ListActivity.this.finish();
            }
        });
    }

    /**
     * Binds one company row. The area line joins the service's cities with ", ", so ["A", "B"]
     * becomes "A, B".
     */
    private void setServiceViewData(final ServiceListProvider.ServiceInfo service, View view) {
        final TextView taxiName = ((TextView) view.findViewById(R.id.taxiName));
        taxiName.setText(service.getName());
        final TextView taxiArea = ((TextView) view.findViewById(R.id.taxiArea));
        taxiArea.setText(TextUtils.join(", ", service.getCitiesForShow()));
        final ImageView infoIcon = (ImageView) view.findViewById(R.id.infoIcon);
        final ImageView taxiIcon = (ImageView) view.findViewById(R.id.taxiIcon);


        final ServiceListProvider.ServiceInfo selectedService = ServiceListProvider.instance().getSelectedService();
        // If the provider has no selected service (null), equals returns false for every row and
        // no row is highlighted.
        final boolean isSelectedService = service.equals(selectedService);
        if (isSelectedService) {
            view.setBackgroundColor(getResources().getColor(R.color.accent));
        } else {
            view.setBackground(null);
        }

        // The info listener is set again on every bind, so a recycled row opens the info of the
        // service it shows now.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity.this.showTaxiInfo(service);
            }
        });

        // The tag records which service this ImageView belongs to right now. The late-icon
        // callback compares against it.
        taxiIcon.setTag(service);
        // The null check and the listener registration run under the service's monitor, so they
        // form one step for any other code that locks the same service object.
        synchronized (service) {
            if (service.getIcon() != null) {
                setIcon(taxiIcon, service);
            } else {
                // The icon arrives on a loader thread, so the ImageView update is posted to the UI
                // thread. A recycled row may by then show another service (its tag tells), and then
                // the late icon is only kept for getBitmap().
                service.setListener(new ServiceListProvider.LoadIconListener() {
                    @Override
                    public void onLoad() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (taxiIcon.getTag() == service)
                                    setIcon(taxiIcon, service);
                                else
                                    mBitmapList.put(service.getKey(), service.getIcon());
                            }
                        });
                    }
                });
            }
        }
    }
	
	/**
	 * Asks the server for the office info of the service, using the check_connection_timeout
	 * resource as the timeout. If result is 0, the "data" object gets an extra "key" field and
	 * goes to OfficeInfoActivity as a JSON string. Any other result goes to
	 * MessageProvider.showError. If the result is 0 but the response is null, or it has no "data"
	 * object (the JSONException is logged), nothing opens.
	 */
	private void showTaxiInfo(final ServiceListProvider.ServiceInfo service) {
		ApiCaller.getCustomOfficeInfo(this, service.getKey(), getResources().getInteger(R.integer.check_connection_timeout),
				new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int result, JSONObject responseValue) {
                        if (result == 0) {
                            if (responseValue != null) {
                                try {
                                    JSONObject data = responseValue.getJSONObject("data");
                                    data.put("key", service.getKey());

                                    Intent intent = new Intent(ListActivity.this, OfficeInfoActivity.class);
                                    intent.putExtra("data", data.toString());
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            MessageProvider.showError(ListActivity.this, result, responseValue);
                        }
                    }
                });
	}

    /**
     * Shows the icon and records it under the service key, so getBitmap returns it from then on.
     */
    private void setIcon(ImageView imageView, ServiceListProvider.ServiceInfo service) {
        Bitmap bitmap = service.getIcon();
        imageView.setImageBitmap(bitmap);

        mBitmapList.put(service.getKey(), bitmap);
    }

    /**
     * Same adapter shape as setupServices over the city list. The list is also kept in mCitiesList
     * for the location lookup.
     */
    private void setupCities(final List<ServiceListProvider.CityInfo> cities) {
        mCitiesList = cities;
        mActionBar.setTitle(R.string.menuSelectCity);
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cities.size();
            }

            @Override
            public Object getItem(int pos) {
                return cities.get(pos);
            }

            @Override
            public long getItemId(int pos) {
                return pos;
            }

            @Override
            public View getView(int pos, View view, ViewGroup parent) {
                View v = view;
                if (v == null) {
                    v = View.inflate(ListActivity.this, R.layout.list_item_city, null);
                }
                ListActivity.this.setCityViewData(cities.get(pos), v);
                return v;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value returned is the row's label, CityInfo.toString(), under the extra
                // selected_city. The caller gets it with request code 9.
                ListActivity.this.selectCity(cities.get(position).toString());
            }
        });
    }

    /**
     * The label comes from toString(). The check mark shows only on the row whose getName() equals
     * the provider's selected city.
     */
    private void setCityViewData(ServiceListProvider.CityInfo city, View view) {
        final TextView textView;
        textView = ((TextView) view.findViewById(R.id.textView1));
        textView.setText(city.toString());

        final String selectedCity = ServiceListProvider.instance().getSelectedCity();
        final boolean visible = city.getName().equals(selectedCity);
        ImageView selectedImage = (ImageView) view.findViewById(R.id.selectedMark);
        ViewUtils.setViewVisible(selectedImage, visible);
    }

    @Override
    protected void setupLocation() {
        final TextView currentLocationItem = (TextView)findViewById(R.id.currentLocationItem);

        String cityName = null;
        for (ServiceListProvider.CityInfo city : mCitiesList) {
            if (city.isWithin(mLastLocation.getLatitude(), mLastLocation.getLongitude())) {
                cityName = city.getName();
                break;
            }
        }

        final String currentCityName = cityName;
        if (currentCityName != null) {
            currentLocationItem.setText(currentCityName);
            currentLocationItem.setBackgroundResource(R.drawable.list_selector);
            currentLocationItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListActivity.this.selectCity(currentCityName);
                }
            });
        } else {
            currentLocationItem.setText(R.string.cityNotFound);
        }
    }

    private void selectCity(final String cityName) {
        Intent resultData = new Intent();
        resultData.putExtra("selected_city", cityName);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Stores the list before starting the activity, so onCreate can find it by id. The request
     * code lets the parent tell a city result (9) from a service result (10).
     */
    private static void select(TaxiCallerActivity parent, Object list, int listType, int request) {
        Intent intent = new Intent(parent, ListActivity.class);
        int listId = generateListId();
        mLists.append(listId, list);
        intent.putExtra(LIST_ID_PARAM, listId);
        intent.putExtra(LIST_TYPE_PARAM, listType);
        parent.startActivityForResult(intent, request);
    }

    public static void selectCities(TaxiCallerActivity parent, List<ServiceListProvider.CityInfo> cities) {
        select(parent, cities, LIST_CITES, 9);
    }

    public static void selectServices(TaxiCallerActivity parent, List<ServiceListProvider.ServiceInfo> services) {
        select(parent, services, LIST_SERVICES, 10);
    }

    private static int generateListId() {
        return mListId++;
    }

    /**
     * Returns an icon stored by setIcon, or an icon that arrived after its row was recycled.
     * Returns null for a key whose icon never loaded.
     */
    public static Bitmap getBitmap(String serviceKey) {
        return mBitmapList.get(serviceKey);
    }
}
