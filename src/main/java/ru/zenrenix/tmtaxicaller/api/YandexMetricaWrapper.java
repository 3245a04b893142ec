/*
 * Collects app analytics events and sends them to YandexMetrica through static methods, each of
 * which fetches a lazily created single YandexMetricaWrapperInternal and forwards to its matching
 * method. That inner object holds the shared state: whether activation succeeded, the current city
 * and VTM name, and a defaultAttributes map carrying them. Every event goes through one of two
 * reportEvent overloads, which do nothing until activate has succeeded and then attach the city
 * and VTM attributes to the event. activate must therefore run before any event or city/VTM setter
 * has an effect.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;

/**
 * Holds only constants and the singleton reference; all behaviour sits in the nested class and is
 * reached through the static forwarding methods.
 */
public class YandexMetricaWrapper {

    /**
     * Event names passed as the first argument to YandexMetrica.reportEvent; changing a string
     * renames the event as it is reported.
     */
    private static final String APP_START_EVENT                             = "App_Start";
    private static final String ADDRESS_SOURCE_EVENT                        = "Address_Source";
    private static final String ADDRESS_DESTINATION_EVENT                   = "Address_Destination";
    private static final String CREW_SELECTION_CREW_SELECT_EVENT            = "CrewSelection_Crew_Select";
    private static final String CREW_SELECTION_CREW_AUTOSELECT_EVENT        = "CrewSelection_Crew_Autoselect";
    private static final String ORDER_DETAILS_TIME_CHANGED_EVENT            = "OrderDetails_Time_Changed";
    private static final String ORDER_DETAILS_REQUIREMENTS_CHANGED_EVENT    = "OrderDetails_Requirements_Changed";
    private static final String ORDER_DETAILS_STOPS_CHANGED_EVENT           = "OrderDetails_Stops_Changed";
    private static final String ORDER_DETAILS_PAYMENT_METHOD_CHANGED_EVENT  = "OrderDetails_Payment_Method_Changed";
    private static final String ORDER_PROCESSING_ORDER_CANCELLED_EVENT      = "OrderProcessing_Order_Canceled";
    private static final String ORDER_PROCESSING_ORDER_ABORTED_EVENT        = "OrderProcessing_Order_Aborted";
    private static final String ORDER_PROCESSING_ORDER_STATE_CHANGED_EVENT  = "OrderProcessing_State_Changed";
    private static final String PAYMENT_DISTRIBUTE_SHOW_EVENT               = "Payment_Distribute_Show";
    private static final String PAYMENT_PAY_TAPPED_EVENT                    = "Payment_Method";
    private static final String ORDER__FINISH_ORDER_STARRED_EVENT           = "OrderFinish_Order_Starred";
    private static final String MENU_CREATE_ORDER_OPEN_EVENT                = "Menu_CreateOrder_Open";
    private static final String MENU_CURRENT_ORDER_OPEN_EVENT               = "Menu_CurrentOrder_Open";
    private static final String MENU_EXISTING_ORDERS_OPEN_EVENT             = "Menu_ExistingOrders_Open";
    private static final String MENU_HISTORY_OPEN_EVENT                     = "Menu_History_Open";
    private static final String MENU_ABOUT_COMPANY_OPEN_EVENT               = "Menu_AboutCompany_Open";
    private static final String MENU_TARIFFS_OPEN_EVENT                     = "Menu_Tariffs_Open";
    private static final String MENU_NEWS_OPEN_EVENT                        = "Menu_News_Open";
    private static final String MENU_CITY_VTM_SELECTION_OPEN_EVENT          = "Menu_CityVTMSelection_Open";
    private static final String MENU_LANGUAGE_SELECTION_OPEN_EVENT          = "Menu_LanguageSelection_Open";
    private static final String MENU_BALANCE_INFO_OPEN_EVENT                = "Menu_BalanceInfo_Open";
    private static final String MENU_PAYMENT_METHODS_OPEN                   = "Menu_Payment_Methods_Open";
    private static final String ORDER_CREATE_EVENT                          = "Order_Create";
    private static final String ADDRESS_SEARCH_OPEN_MAP_EVENT               = "AddressSearch_Map_Open";
    private static final String PAYMENT_METHOD_SHOW_FROM_BILL_EVENT         = "Payment_Method_Show";

    /**
     * Attribute keys for the per-event maps; CITY_PARAM and VTM_PARAM are the keys of the default
     * attributes attached to every event.
     */
    private static final String STAR_COUNT_PARAM            = "star_count";
    private static final String ORDER_STATE_PARAM           = "order_state";
    private static final String USE_BONUS_PARAM             = "client_use_bonus";
    private static final String CASHLESS_PARAM              = "cashless";
    private static final String CASH_SUM_PARAM              = "cash_sum";
    private static final String CASHLESS_SUM_PARAM          = "cashless_sum";
    private static final String BONUS_SUM_PARAM             = "bonus_sum";
    private static final String BANK_CARD_SUM_PARAM         = "bank_card_sum";
    private static final String REQUIREMENTS_COUNT_PARAM    = "requirements_count";
    private static final String IS_CREW_GROUP_SET_PARAM     = "is_crew_group_setted";
    private static final String IS_COMMENT_SET_PARAM        = "is_comment_setted";
    private static final String IS_TIME_NOW_PARAM           = "is_time_now";
    private static final String ADDRESSES_COUNT_PARAM       = "addresses_count";
    private static final String OBTAINED_FROM_PARAM         = "obtained_from";
    private static final String SOURCE_TYPE_PARAM           = "type";
    private static final String CITY_PARAM                  = "city";
    private static final String VTM_PARAM                   = "VTM";

    /**
     * Single shared instance, created on first use by getInstance and not replaced afterwards.
     */
    private static YandexMetricaWrapperInternal mInstance;

    /**
     * Holds the activation flag and the default attributes, and builds each event's attribute map,
     * so the static methods carry no state of their own.
     */
    private static class YandexMetricaWrapperInternal {

        /**
         * Last city and VTM name accepted after activation, both null at first; activate copies
         * them into its new defaultAttributes map, so values set before a repeated activate carry
         * over.
         */
        private String currentCity;
        private String currentVTMName;
        /**
         * Gate for every report and for city/VTM updates; stays false until YandexMetrica.activate
         * returns without an IllegalArgumentException and auto-tracking has been enabled.
         */
        private boolean isActivated = false;

        private Context mApplicationContext;
        private String mApiKey;
        /**
         * Null until activate runs; afterwards it always holds the city and VTM keys, possibly
         * with null values, and is either sent directly or merged into each event's attributes.
         */
        private Map<String, Object> defaultAttributes;

        private void setApplicationContext(Context context) {
            mApplicationContext = context;
        }

        private Context getApplicationContext() {
            return mApplicationContext;
        }

        private String getApiKey() {
            return mApiKey;
        }

        private void setApiKey(String apiKey) {
            mApiKey = apiKey;
        }

        /**
         * Ignored before activation, so a city set then is not stored and a later activate records
         * null. It updates the shared map in place, so every later event carries the new value.
         */
        public void setCurrentCity(String city){
            if (isActivated) {
                this.currentCity = city;
                defaultAttributes.put(CITY_PARAM, currentCity);
            }
        }

        /**
         * Same gating as setCurrentCity: VTM names given before a successful activate are dropped.
         */
        public void setCurrentVTMName(String vtmName){
            if (isActivated) {
                this.currentVTMName = vtmName;
                defaultAttributes.put(VTM_PARAM, currentVTMName);
            }
        }

        /**
         * Activates YandexMetrica; on an invalid API key the wrapper stays inactive
         * and all events are silently dropped.
         */
        public void activate(Context applicationContext, String apiKey) {
            // Context and key are stored before the activation attempt, so they stay set even when
            // it fails.
            this.setApplicationContext(applicationContext);
            this.setApiKey(apiKey);
            // A fresh map on every call, built before the try so it exists even when activation
            // fails; it takes the city and VTM kept from any earlier successful activation.
            defaultAttributes = new HashMap<>();
            defaultAttributes.put(CITY_PARAM, currentCity);
            defaultAttributes.put(VTM_PARAM, currentVTMName);

            // An invalid key surfaces as IllegalArgumentException; the method then returns with
            // isActivated false, skipping auto-tracking, and every later report becomes a no-op.
            try {
                YandexMetrica.activate(getApplicationContext(), getApiKey());
            }
            catch (IllegalArgumentException e) {
                isActivated = false;
                return;
            }

            // The cast needs the stored context to be the TaxiCallerApplication instance; the
            // static activate passes getApplicationContext(), so the app's Application class must
            // be TaxiCallerApplication or this throws ClassCastException. isActivated is set only
            // after this call returns.
            YandexMetrica.enableActivityAutoTracking((TaxiCallerApplication) getApplicationContext());
            isActivated = true;
        }

        /**
         * Sends the defaultAttributes map itself as the event attributes, so events without their
         * own parameters still carry city and VTM.
         */
        private void reportEvent(String event) {
            if(isActivated) {
                YandexMetrica.reportEvent(event, defaultAttributes);
            }
        }

        /**
         * Merges the defaults into the caller's map, which each caller creates fresh per event.
         * putAll runs after the event keys are set, so a default key would overwrite an event key
         * of the same name; none of the current keys clash. Example: orderStarredEvent(5) sends
         * star_count=5 plus city and VTM, three entries.
         */
        private void reportEvent(String event, Map<String, Object> attributes) {
            if(isActivated){
                attributes.putAll(defaultAttributes);
                YandexMetrica.reportEvent(event, attributes);
            }
        }

        public void startEvent() {
            reportEvent(APP_START_EVENT);
        }

        /**
         * Records where the source address came from: obtained_from is "map" when isFromMap is
         * true, otherwise "search", plus the caller's string under type. Example: ("street", true)
         * gives obtained_from=map, type=street, then city and VTM.
         */
        private void selectAddressSourceEvent(String sourceType, boolean isFromMap) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(OBTAINED_FROM_PARAM, isFromMap ? "map" : "search");
            attributes.put(SOURCE_TYPE_PARAM, sourceType);

            reportEvent(ADDRESS_SOURCE_EVENT, attributes);
        }

        /**
         * Same attribute layout as selectAddressSourceEvent, reported under the destination event
         * name.
         */
        private void selectAddressDestinationEvent(String sourceType, boolean isFromMap) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(OBTAINED_FROM_PARAM, isFromMap ? "map" : "search");
            attributes.put(SOURCE_TYPE_PARAM, sourceType);

            reportEvent(ADDRESS_DESTINATION_EVENT, attributes);
        }

        /**
         * Each parameterless order-details and crew method reports a fixed event name carrying
         * only the default attributes.
         */
        public void orderDetailsTimeChangedEvent() {
            reportEvent(ORDER_DETAILS_TIME_CHANGED_EVENT);
        }

        public void orderDetailsRequirementsChangedEvent() {
            reportEvent(ORDER_DETAILS_REQUIREMENTS_CHANGED_EVENT);
        }

        public void orderDetailsStopsChangedEvent() {
            reportEvent(ORDER_DETAILS_STOPS_CHANGED_EVENT);
        }

        public void orderDetailsPaymentMethodChangedEvent() {
            reportEvent(ORDER_DETAILS_PAYMENT_METHOD_CHANGED_EVENT);
        }

        public void crewSelectionEvent() {
            reportEvent(CREW_SELECTION_CREW_SELECT_EVENT);
        }

        public void crewAutoselectEvent() {
            reportEvent(CREW_SELECTION_CREW_AUTOSELECT_EVENT);
        }

        /**
         * The state string is sent unchanged under order_state; the static orderCancelledEvent
         * shortcuts supply fixed values such as "new" or "driver_refused".
         */
        public void orderCancelledEvent(String state) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(ORDER_STATE_PARAM, state);

            reportEvent(ORDER_PROCESSING_ORDER_CANCELLED_EVENT, attributes);
        }

        public void orderAbortedEvent() {
            reportEvent(ORDER_PROCESSING_ORDER_ABORTED_EVENT);
        }

        /**
         * Reports an order state change with the caller's string under order_state, the same key
         * the cancel event uses.
         */
        public void orderStateChangedEvent(String state) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(ORDER_STATE_PARAM, state);

            reportEvent(ORDER_PROCESSING_ORDER_STATE_CHANGED_EVENT, attributes);
        }

        public void paymentDistributionShownEvent() {
            reportEvent(PAYMENT_DISTRIBUTE_SHOW_EVENT);
        }

        /**
         * Sends the two flags and four sums as separate boxed attributes, unchanged and not
         * checked against each other. Example: (true, false, 0, 350.5, 0, 350.5) yields six event
         * keys plus city and VTM, eight entries in all.
         */
        public void payTappedEvent(boolean cashless, boolean useBonus, double cashSum, double cashlessSum, double bonusSum, double bankCardSum) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(CASHLESS_PARAM, cashless);
            attributes.put(USE_BONUS_PARAM, useBonus);
            attributes.put(CASH_SUM_PARAM, cashSum);
            attributes.put(CASHLESS_SUM_PARAM, cashlessSum);
            attributes.put(BONUS_SUM_PARAM, bonusSum);
            attributes.put(BANK_CARD_SUM_PARAM, bankCardSum);

            reportEvent(PAYMENT_PAY_TAPPED_EVENT, attributes);
        }

        /**
         * The star count is boxed as an Integer and sent as given, with no range check.
         */
        public void orderStarredEvent(int starCount) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(STAR_COUNT_PARAM, starCount);

            reportEvent(ORDER__FINISH_ORDER_STARRED_EVENT, attributes);
        }

        /**
         * Each menu method reports a fixed event name with only the default attributes attached.
         */
        public void menuCreateOrderEvent() {
            reportEvent(MENU_CREATE_ORDER_OPEN_EVENT);
        }

        public void menuCurrentOrderEvent() {
            reportEvent(MENU_CURRENT_ORDER_OPEN_EVENT);
        }

        public void menuExistingOrdersEvent() {
            reportEvent(MENU_EXISTING_ORDERS_OPEN_EVENT);
        }

        public void menuHistoryEvent() {
            reportEvent(MENU_HISTORY_OPEN_EVENT);
        }

        public void menuAboutCompanyEvent() {
            reportEvent(MENU_ABOUT_COMPANY_OPEN_EVENT);
        }

        public void menuBalanceInfoEvent() {
            reportEvent(MENU_BALANCE_INFO_OPEN_EVENT);
        }

        public void menuTariffsEvent() {
            reportEvent(MENU_TARIFFS_OPEN_EVENT);
        }

        public void menuNewsEvent() {
            reportEvent(MENU_NEWS_OPEN_EVENT);
        }

        public void menuCityVTMSelectionEvent() {
            reportEvent(MENU_CITY_VTM_SELECTION_OPEN_EVENT);
        }

        public void menuLanguageSelectionEvent() {
            reportEvent(MENU_LANGUAGE_SELECTION_OPEN_EVENT);
        }

        public void menuPaymentMethodsOpenEvent() {
            reportEvent(MENU_PAYMENT_METHODS_OPEN);
        }

        /**
         * Summarises a new order in five keys, counts as ints and flags as booleans, before the
         * defaults are merged in.
         */
        public void orderCreateEvent(boolean isTimeNow, int addressesCount, int requirementsCount, boolean isCrewGroupSet, boolean isCommentSet) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(IS_TIME_NOW_PARAM, isTimeNow);
            attributes.put(ADDRESSES_COUNT_PARAM, addressesCount);
            attributes.put(REQUIREMENTS_COUNT_PARAM, requirementsCount);
            attributes.put(IS_CREW_GROUP_SET_PARAM, isCrewGroupSet);
            attributes.put(IS_COMMENT_SET_PARAM, isCommentSet);

            reportEvent(ORDER_CREATE_EVENT, attributes);
        }

        public void addressSearchOpenFromMapEvent() {
            reportEvent(ADDRESS_SEARCH_OPEN_MAP_EVENT);
        }

        public void paymentMethodShowFromBillEvent() {
            reportEvent(PAYMENT_METHOD_SHOW_FROM_BILL_EVENT);
        }
    }

    /**
     * Lazily creates the singleton with double-checked locking on the class object; the second
     * null test inside the lock keeps two threads that both saw null from each creating an
     * instance.
     */
    private static YandexMetricaWrapperInternal getInstance() {
        if(mInstance == null) {
            synchronized (YandexMetricaWrapper.class) {
                if(mInstance == null)
                    mInstance = new YandexMetricaWrapperInternal();
            }
        }

        return mInstance;
    }

    private static YandexMetricaWrapperInternal getInstance(Context applicationContext) {
        YandexMetricaWrapperInternal result = getInstance();

        result.setApplicationContext(applicationContext);

        return result;
    }

    /**
     * Entry point that must run first; it hands the application context rather than the given one
     * to the singleton, which keeps it for its lifetime.
     */
    public static void activate(Context context, String apiKey){
        getInstance().activate(context.getApplicationContext(), apiKey);
    }

    public static void startEvent(){
        getInstance().startEvent();
    }

    /**
     * Shortcuts for cancel events, each with one fixed order_state value; orderCancelEvent further
     * down accepts any string instead.
     */
    public static void orderCancelledEventNew(){
        getInstance().orderCancelledEvent("new");
    }

    public static void orderCancelledEventCrewAssigned(){
        getInstance().orderCancelledEvent("crew_assigned");
    }

    public static void orderCancelledEventCrewAtPlace(){
        getInstance().orderCancelledEvent("crew_at_place");
    }

    public static void orderCancelledEventClientInside(){
        getInstance().orderCancelledEvent("client_inside");
    }

    public static void orderCancelledEventFinished(){
        getInstance().orderCancelledEvent("finished");
    }

    public static void orderCancelledEventAborted(){
        getInstance().orderCancelledEvent("aborted");
    }

    public static void orderCancelledEventCalcCompleted(){
        getInstance().orderCancelledEvent("calc_completed");
    }

    public static void orderCancelledEventWaitingConfirm(){
        getInstance().orderCancelledEvent("waiting_confirm");
    }

    public static void orderCancelledEventDriverRefused(){
        getInstance().orderCancelledEvent("driver_refused");
    }

    /**
     * Takes effect only after a successful activate; earlier calls are dropped.
     */
    public static void setCurrentCity(String city){
        getInstance().setCurrentCity(city);
    }

    public static void setCurrentVTM(String VTM){
        getInstance().setCurrentVTMName(VTM);
    }

    /**
     * Forwards the address source details unchanged; the source/destination split is chosen by
     * which static method the caller uses.
     */
    public static void selectAddressSourceEvent(String sourceType, boolean isFromMap) {
        getInstance().selectAddressSourceEvent(sourceType, isFromMap);
    }

    public static void selectAddressDestinationEvent(String sourceType, boolean isFromMap) {
        getInstance().selectAddressDestinationEvent(sourceType, isFromMap);
    }

    public static void orderCreateEvent(boolean isTimeNow, int addressesCount, int requirementsCount, boolean isCrewGroupSet, boolean isCommentSet) {
        getInstance().orderCreateEvent(isTimeNow, addressesCount, requirementsCount, isCrewGroupSet, isCommentSet);
    }

    public static void orderDetailsTimeChangedEvent() {
        getInstance().orderDetailsTimeChangedEvent();
    }

    public static void orderDetailsRequirementsChangedEvent() {
        getInstance().orderDetailsRequirementsChangedEvent();
    }

    public static void orderDetailsStopsChangedEvent() {
        getInstance().orderDetailsStopsChangedEvent();
    }

    public static void orderDetailsPaymentMethodChangedEvent() {
        getInstance().orderDetailsPaymentMethodChangedEvent();
    }

    public static void crewSelectionEvent() {
        getInstance().crewSelectionEvent();
    }

    public static void crewAutoselectionEvent() {
        getInstance().crewAutoselectEvent();
    }

    /**
     * Same event as the fixed-state shortcuts above, but with a caller-chosen state string.
     */
    public static void orderCancelEvent(String state) {
        getInstance().orderCancelledEvent(state);
    }

    public static void orderAbortedEvent() {
        getInstance().orderAbortedEvent();
    }

    public static void orderStateChangedEvent(String state) {
        getInstance().orderStateChangedEvent(state);
    }

    public static void paymentDistributionShowEvent() {
        getInstance().paymentDistributionShownEvent();
    }

    /**
     * Argument order must match payTappedEvent exactly, since the four sums are all doubles and a
     * swap would not be caught by the compiler.
     */
    public static void paymentPayTappedEvent(boolean cashless, boolean useBonus, double cashSum, double cashlessSum, double bonusSum, double bankCardSum) {
        getInstance().payTappedEvent(cashless, useBonus, cashSum, cashlessSum, bonusSum, bankCardSum);
    }

    public static void orderStarredEvent(int starCount) {
        getInstance().orderStarredEvent(starCount);
    }

    public static void menuCreateOrderOpenEvent() {
        getInstance().menuCreateOrderEvent();
    }

    public static void menuCurrentOrderOpenEvent() {
        getInstance().menuCurrentOrderEvent();
    }

    public static void menuExistingOrdersOpenEvent() {
        getInstance().menuExistingOrdersEvent();
    }

    public static void menuHistoryOpenEvent() {
        getInstance().menuHistoryEvent();
    }

    public static void menuAboutCompanyOpenEvent() {
        getInstance().menuAboutCompanyEvent();
    }

    public static void menuBalanceInfoOpenEvent() {
        getInstance().menuBalanceInfoEvent();
    }

    public static void menuTariffsOpenEvent() {
        getInstance().menuTariffsEvent();
    }

    public static void menuNewsOpenEvent() {
        getInstance().menuNewsEvent();
    }

    public static void menuPaymentMethodsOpenEvent() {
        getInstance().menuPaymentMethodsOpenEvent();
    }

    public static void menuCityVtmSelectionOpenEvent() {
        getInstance().menuCityVTMSelectionEvent();
    }

    public static void menuLanguageSelectionOpenEvent() {
        getInstance().menuLanguageSelectionEvent();
    }

    public static void addressSearchOpenFromMapEvent() {
        getInstance().addressSearchOpenFromMapEvent();
    }

    /**
     * Like every forwarder here, this creates the instance if needed but reports nothing until
     * activate has succeeded.
     */
    public static void paymentMethodShowFromBillEvent() {
        getInstance().paymentMethodShowFromBillEvent();
    }
}
