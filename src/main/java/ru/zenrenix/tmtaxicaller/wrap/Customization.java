/*
 * Holds one process-wide copy of the settings JSON fetched through ApiWrapper and exposes each
 * setting as a typed static getter. load creates the singleton, then either fetches fresh data or
 * reuses the held object, and reports which one through LoadListener. Every getter goes through
 * instance().mData, so a load must have succeeded before any getter runs; until then mData is
 * null. Absent keys fall back to null, 0, 0.0, false or an empty list. Integer keys that select
 * enums (map type, service status, geocoding source) index the enum by ordinal.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.utils.TimeUtils;

public class Customization {

    /**
     * Created lazily by load with double-checked locking; volatile so a thread that sees it
     * non-null also sees the finished object.
     */
    private static volatile Customization mInstance;

    /**
     * JSON keys in the settings object. Several differ from their constant names, e.g.
     * USE_APARTMENT reads "use_flat", so match on the string when mapping server fields.
     */
    private static final String USE_CITY_FOR_GEOCODING = "use_city_for_geocoding";
    private static final String DESTINATION_REQUIRED = "destination_required";
    private static final String USE_ORDER_COMMENT = "use_order_comment";
    private static final String PHONE_MASK = "phone_mask";
    private static final String PHONE_HINT = "phone_hint";
    private static final String MAP_LATITUDE = "map_latitude";
    private static final String MAP_LONGITUDE = "map_longitude";
    private static final String MAP_ZOOM = "map_zoom";
    private static final String GEOCODING_SOURCE = "geocoding_source";
    private static final String CUSTOM_MAP_SOURCE = "custom_map_source";
    private static final String YANDEX_SEARCH_API_KEY = "yandex_search_api_key";
    private static final String TWOGIS_SEARCH_API_KEY = "twogis_search_api_key";
    private static final String TWOGIS_REGION_ID = "twogis_region_id";
    private static final String YANDEX_LATITUDE_OFFSET = "yandex_search_lat_offset";
    private static final String YANDEX_LONGITUDE_OFFSET = "yandex_search_lon_offset";
    private static final String CURRENCY_FORMAT = "currency_format";
    private static final String ESTIMATE_IS_FINAL = "estimate_is_final";
    private static final String MIN_CHARS_FOR_SEARCH = "min_chars_for_search";
    private static final String MAX_SEARCHED_ITEMS_COUNT = "max_searched_items_count";
    private static final String MIN_SEARCHING_METERS = "min_searching_meters";
    private static final String MAX_SEARCHING_METERS = "max_searching_meters";
    private static final String ALLOW_EMPTY_REQUIRED_ADDRESSES = "allow_empty_required_addresses";
    private static final String ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES = "allow_unrecognized_required_addresses";
    private static final String ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES = "allow_unrecognized_optional_addresses";
    private static final String MAP_TYPE = "map_type";
    private static final String NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED = "notify_source_address_not_recognized";
    private static final String USE_DESTINATION = "use_destination";
    private static final String PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT = "prior_order_days_before_limit";
    private static final String USE_STOPS = "use_stops";
    private static final String USE_APARTMENT = "use_flat";
    private static final String USE_ENTRANCE = "use_entrance";
    private static final String USE_PRELIMINARY_ORDERS = "use_prior_orders";
    private static final String CAN_SELECT_CREW = "allow_choose_crew";
    private static final String USE_COST_ESTIMATION = "use_calc_order_cost";
    private static final String SERVICE_STATUS = "work_status";
    private static final String REQUIRED_APP_VERSION = "min_android_version";
    private static final String PRIOR_TO_CURRENT_BEFORE_MINUTES = "prior_to_current_before_minutes";
    private static final String NEED_SHOW_USE_BONUS_HINT = "show_bonus_balance_hint";
    private static final String PAYMENT_COMMISSION_PERCENT = "payment_comission_percent";
    private static final String PAYMENT_CURRENCY = "payment_currency";
    private static final String PAYMENT_SERVICE = "payment_system";
    private static final String PAYMENT_CARD_REQUIRES_CONFIRMATION = "payment_card_requires_confirmation";
    private static final String FLOAT_FORMAT = "float_format";
    private static final String SHOW_ADDRESS_CLARIFICATION_SCREEN = "show_address_clarification_screen";
    private static final String PAYMENT_USE_AGREEMENT = "payment_use_agreement";
    private static final String PAYMENT_AGREEMENT_NAME = "payment_agreement_name";
    private static final String FILTER_ADDRESSES_BY_SELECTED_CITY = "filter_addresses_by_selected_city";
	private static final String PRIORITY_CITY_LIST = "priority_city_list";
	
	/**
	 * Program key seen at the last comparison in wasProgramKeyChanged; starts null.
	 */
	private static String mProgramKey = null;

    /**
     * Replaced wholesale by the ApiWrapper callback, possibly on another thread, and read by every
     * getter; volatile makes the new object visible without locking.
     */
    private volatile JSONObject mData;

    /**
     * Fixed at 30 * 1000 = 30000 and not read from the loaded settings.
     */
    public static long getCrewUpdateDelay() {
        return 30 * 1000;
    }

    /**
     * The assert only runs when assertions are enabled; otherwise this returns null before the
     * first load, and the getters then throw NullPointerException.
     */
    public static Customization instance() {
        assert mInstance != null : "Invalid Customization initialization";
        return mInstance;
    }

    private Customization() { }

    public static void load(
            final Context context,
            final LoadListener listener) {

        if (mInstance == null) {
            synchronized (Customization.class) {
                if (mInstance == null) mInstance = new Customization();
            }
        }

        // Fetch when nothing is held yet, when TimeUtils asks for a refresh, or when the program
        // key differs. The conditions short-circuit left to right, so wasProgramKeyChanged, which
        // records the key it sees, runs only when data is held and no time-based refresh is due.
        if (mInstance.mData == null || TimeUtils.needRefresh() || wasProgramKeyChanged()) {
            ApiWrapper.getCustomization(
                    context,
                    new ApiWrapper.DataListener() {
                        @Override
                        public void onResult(final JSONObject data) {
                            // The whole object is swapped before the listener is notified, so
                            // getters called from onSuccess already read the new data; false tells
                            // the listener the data was just fetched.
                            mInstance.mData = data;
                            listener.onSuccess(false);
                        }

                        @Override
                        public void onError() {
                            // mData is left as it was, so previously held data stays readable and
                            // isLoaded does not change.
                            listener.onError();
                        }
                    });
        } else {
            listener.onSuccess(true);
        }
    }

    /**
     * Lets callers check before using the getters, which would otherwise fail on a null instance
     * or null data.
     */
    public static boolean isLoaded() {
        return (mInstance != null) && (mInstance.mData != null);
    }

    /**
     * Compares and records in one step, so each change is reported once: keys "a" then "a" give
     * true, then false. The first call reports true because mProgramKey starts null and
     * equals(null) is false.
     */
    private static boolean wasProgramKeyChanged() {
		String newProgramKey = ServiceListProvider.instance().getLastProgramKey();
		
		if (!newProgramKey.equals(mProgramKey)) {
			mProgramKey = newProgramKey;
			
			return true;
		}
		
		return false;
	}
    
    /**
     * The null fallback makes a missing key yield null rather than an empty string.
     */
    private static String getString(final String id) {
        return instance().mData.optString(id, null);
    }

    private static double getDouble(final String id) {
        return instance().mData.optDouble(id, 0.0);
    }

    /**
     * A missing or unparsable key gives 0; callers that index enums with it land on the first
     * constant.
     */
    private static int getInteger(final String id) {
        return instance().mData.optInt(id, 0);
    }
    private static boolean getBoolean(final String id) {
        return instance().mData.optBoolean(id, false);
    }

    /**
     * Never returns null: a missing or non-array value gives an empty list, and each element goes
     * through optString, so numbers come back in their string form.
     */
    private static List<String> getStringList(final String id) {
        final List<String> result = new ArrayList<String>();
        final JSONArray listData = instance().mData.optJSONArray(id);
        if (listData != null) {
            for (int index = 0; index < listData.length(); index++) {
                result.add(listData.optString(index));
            }
        }
        return result;
    }

    public static String getPhoneMask() {
        return getString(PHONE_MASK);
    }

    public static String getPhoneHint() {
        return getString(PHONE_HINT);
    }

    public static double getMapLatitude() {
        return getDouble(MAP_LATITUDE);
    }

    public static double getMapLongitude() {
        return getDouble(MAP_LONGITUDE);
    }

    public static double getMapZoom() {
        return getDouble(MAP_ZOOM);
    }

    private static int getGeoCodingSourceIndex() {
        return getInteger(GEOCODING_SOURCE);
    }

    public static String getYandexSpravApiKey() {
        return getString(YANDEX_SEARCH_API_KEY);
    }
    public static String get2GisApiKey() {
        return getString(TWOGIS_SEARCH_API_KEY);
    }
    public static int get2GisRegionID() {
        return getInteger(TWOGIS_REGION_ID);
    }

    public static String getCustomMapSource() {
        return getString(CUSTOM_MAP_SOURCE);
    }

    public static double getYandexLatitudeOffset() {
        return getDouble(YANDEX_LATITUDE_OFFSET);
    }

    public static double getYandexLongitudeOffset() {
        return getDouble(YANDEX_LONGITUDE_OFFSET);
    }

    public static Boolean useCityForGeoCoding() {
        return getBoolean(USE_CITY_FOR_GEOCODING);
    }

    public static String getCurrencyFormat() {
        return getString(CURRENCY_FORMAT);
    }

    public static boolean isEstimateFinal() {
        return getBoolean(ESTIMATE_IS_FINAL);
    }

    public static int getMinCharsForSearch() {
        return getInteger(MIN_CHARS_FOR_SEARCH);
    }

    public static int getMaxSearchedItemsCount() {
        return getInteger(MAX_SEARCHED_ITEMS_COUNT);
    }

    /**
     * Read with getInteger and widened, e.g. 1500 becomes 1500.0.
     */
    public static double getMinSearchingMeters() {
        return getInteger(MIN_SEARCHING_METERS);
    }

    public static double getMaxSearchingMeters() {
        return getInteger(MAX_SEARCHING_METERS);
    }

    public static boolean getAllowEmptyRequiredAddressesSetting() {
        return getBoolean(ALLOW_EMPTY_REQUIRED_ADDRESSES);
    }

    public static boolean getAllowUnrecognizedRequiredAddressesSetting() {
        return getBoolean(ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES);
    }

    public static boolean getAllowUnrecognizedOptionalAddressesSetting() {
        return getBoolean(ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES);
    }

    /**
     * The integer is an ordinal: 0 gives No and 5 gives _2Gis. A missing key gives No, and a value
     * outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public static MapType getMapType() {
        return MapType.values()[getInteger(MAP_TYPE)];
    }

    /**
     * False when map_type is absent, since it then reads as ordinal 0.
     */
    public static boolean isMapEnabled() {
        return getMapType() != MapType.No;
    }

	public static List<String> getPriorityCityList() {
		return getStringList(PRIORITY_CITY_LIST);
	}
	
    public static boolean needNotifySourceAddressNotRecognized() {
        return getBoolean(NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED);
    }

    public static boolean canUseDestination() {
        return getBoolean(USE_DESTINATION);
    }

    public static boolean isDestinationRequired() {
        return getBoolean(DESTINATION_REQUIRED);
    }

    public static int getPreliminaryOrderDaysBeforeLimit() {
        return getInteger(PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT);
    }

    public static boolean needUseCostEstimation() {
        return getBoolean(USE_COST_ESTIMATION);
    }

    public static boolean canUseApartment() {
        return getBoolean(USE_APARTMENT);
    }

    public static boolean canUseEntrance() {
        return getBoolean(USE_ENTRANCE);
    }
    
    public static boolean canUseOrderComment() {
        return getBoolean(USE_ORDER_COMMENT);
    }
    
    /**
     * True if any one of apartment, entrance or order comment is enabled;
     * needShowAddressClarificationScreen depends on this.
     */
    public static boolean canUseAddressDetails() {
        return canUseApartment() || canUseEntrance() || canUseOrderComment();
    }

    public static boolean canUsePreliminaryOrders() {
        return getBoolean(USE_PRELIMINARY_ORDERS);
    }

    public static boolean canUseStops() {
        return getBoolean(USE_STOPS);
    }

    /**
     * Short-circuits, so CrewCache is consulted only after every settings flag has read false.
     */
    public static boolean areAllOrderWishesHidden(final Context context) {
        return (!canUseStops() && !canUseDestination() && !canUseAddressDetails()
                && !canUsePreliminaryOrders() && !needUseCostEstimation()
                && CrewCache.instance(context).isAllHidden());
    }

    /**
     * Ordinal lookup as in getMapType; an absent key reads as OK.
     */
    public static ServiceStatus getServiceStatus() {
        return ServiceStatus.values()[getInteger(SERVICE_STATUS)];
    }

    public static int getRequiredAppVersion() {
        return getInteger(REQUIRED_APP_VERSION);
    }

    public static boolean canSelectCrew() {
        return getBoolean(CAN_SELECT_CREW);
    }

    public static int getPriorToCurrentBeforeMinutes() {
        return getInteger(PRIOR_TO_CURRENT_BEFORE_MINUTES);
    }

    public static boolean needShowUseBonusHint() {
        return getBoolean(NEED_SHOW_USE_BONUS_HINT);
    }

    /**
     * Needs both the server flag and at least one enabled address detail field; with no field
     * enabled the screen stays off even if the flag asks for it.
     */
    public static boolean needShowAddressClarificationScreen() {
        return getBoolean(SHOW_ADDRESS_CLARIFICATION_SCREEN) && canUseAddressDetails();
    }

    public static String getFloatFormat() {
        return getString(FLOAT_FORMAT);
    }

    public static String getCardPaymentService() {
        return getString(PAYMENT_SERVICE);
    }

    public static double getCommissionPercent() {
        return getDouble(PAYMENT_COMMISSION_PERCENT);
    }

    public static String getCurrencyString() {
        return getString(PAYMENT_CURRENCY);
    }

    /**
     * Currency.getInstance needs an ISO 4217 code such as "RUB". A missing key passes null and
     * throws NullPointerException, and an unknown code throws IllegalArgumentException.
     */
    public static Currency getCurrency() {
        return Currency.getInstance(getString(PAYMENT_CURRENCY));
    }

    public static boolean isCardPaymentRequiresConfirmation() {
        return getBoolean(PAYMENT_CARD_REQUIRES_CONFIRMATION);
    }

    public static boolean isUsingAgreement() {
        return getBoolean(PAYMENT_USE_AGREEMENT);
    }

    public static String getAgreementName() {
        return getString(PAYMENT_AGREEMENT_NAME);
    }

    public static boolean filterAddressesBySelectedCity() {
        return getBoolean(FILTER_ADDRESSES_BY_SELECTED_CITY);
    }

    /**
     * onSuccess(true) means the held data was reused; false means data was just fetched and
     * stored.
     */
    public interface LoadListener {
        void onSuccess(final boolean filelocal);
        void onError();
    }

    /**
     * Constant order matches the integer in work_status, so reordering would change how stored
     * values are read.
     */
    public enum ServiceStatus {
        OK,
        TemporarilyUnavailable,
        Closed,
        Nonpayment,
        AbandonedApplication
    }

    /**
     * Order matches the map_type integer; No sits at 0, which is also what a missing key reads as.
     */
    public enum MapType {
        No,
        Yandex,
        Peoples,
        OSM,
        Custom,
        _2Gis
    }

    public static class GeoCoding {

        /**
         * A missing key gives 0, i.e. Source.Yandex; values above 7 throw
         * ArrayIndexOutOfBoundsException.
         */
        public static Source getSource() {
            return Source.values()[getGeoCodingSourceIndex()];
        }

        /**
         * True for ordinals 1, 3 and 5; Yandex, ZenreNix and the other combinations give false.
         */
        public static boolean useLocal() {
            Source source = getSource();
            return source == Source.Local || source == Source.LocalThanYandex
                    || source == Source.LocalAndYandex;
        }

        /**
         * True for ordinals 0, 3, 4, 5 and 6. Local, ZenreNix and DGis give false, so DGis, for
         * example, makes both useLocal and useYandex false.
         */
        public static boolean useYandex() {
            Source source = getSource();
            return source == Source.Yandex || source == Source.LocalThanYandex
                    || source == Source.ZenreNixThanYandex
                    || source == Source.LocalAndYandex
                    || source == Source.ZenreNixAndYandex;
        }

        /**
         * Ordinals map to geocoding_source values, so new constants belong at the end.
         */
        public static enum Source {
            Yandex,
            Local,
            ZenreNix,
            LocalThanYandex,
            ZenreNixThanYandex,
            LocalAndYandex,
            ZenreNixAndYandex,
			DGis
        }
    }

}
