/*
 * Holds the numeric error codes and the string keys, order-state codes and request parameter names
 * shared by the API layer, so that parsing, request building and order handling compare against
 * the same literals. Changing a value changes what is read from or sent to the server.
 */
package ru.zenrenix.tmtaxicaller.api;

public class ApiConst
{
    /**
     * Error codes that error handlers switch on. In OrderInfoService, -1 raises a network
     * notification and 100 to 103 an auth notification. Any other code, such as 104 or 112, is
     * shown as an error and stops polling.
     */
    public static final int NETWORK_ERROR = -1;
    public static final int AUTH_ERROR = 100;
    public static final int INVALID_PHONE_NUMBER = 101;
    public static final int INVALID_AUTH_CODE = 102;
    public static final int TOO_OLD_AUTH_CODE = 103;
    public static final int ORDER_NOT_FOUND = 104;
    public static final int CREW_NOT_FOUND = 106;
    public static final int CLIENT_INFO_NOT_FOUND = 110;
    public static final int CREW_IS_BUSY = 112;
    public static final int ORDER_IS_ALREADY_ASSIGNED = 113;
    public static final int CREW_CANNOT_BE_ASSIGNED_FOR_PRELIMINARY_ORDER = 114;

    /**
     * JSON keys, matched exactly and case-sensitively by JSONObject, so a changed letter makes the
     * field unreadable.
     */
    public static final String VERSION_FIELD = "version";
    public static final String SERVER_TIME_FIELD = "server_time";
    public static final String NEWS_ARRAY = "news";
    public static final String BODY_FIELD = "body";
    public static final String HEADER_FIELD = "header";
    /**
     * Values for the state code field, compared with OrderState.getCode() as plain strings.
     */
    public static final String NEW_ORDER_STATE = "new";
    public static final String WAITING_FOR_DRIVER_CONFIRMATION_ORDER_STATE = "waiting_confirm";
    public static final String CREW_ASSIGNED_ORDER_STATE = "crew_assigned";
    public static final String CREW_AT_PLACE_ORDER_STATE = "crew_at_place";
    public static final String NEW_STARTED_ORDER_STATE = "new_started";
    public static final String CLIENT_INSIDE_ORDER_STATE = "client_inside";
    public static final String DRIVER_REFUSED_ORDER_STATE = "driver_refused";
    public static final String CODE_FIELD = "code";
    public static final String SITE_FIELD = "url";
    public static final String DRIVER_NAME_FIELD = "driver_name";
    public static final String DRIVER_PHONE_FIELD = "driver_phone";
    public static final String CAR_NUMBER_FIELD = "car_number";
    public static final String CAR_COLOR_FIELD = "car_color";
    public static final String COST_FIELD = "cost";
    /**
     * In OrderInfoService, finished and aborted end polling. Both calc_completed and finished
     * trigger a card commission request when the client does not pay in cash. A calc_completed
     * code is rewritten to finished once the payment-complete flag is set.
     */
    public static final String ABORTED_ORDER_STATE = "aborted";
    public static final String FINISHED_ORDER_STATE = "finished";
    public static final String CALC_COMPLETED_ORDER_STATE = "calc_completed";
    public static final String REQUIREMENTS_ARRAY = "requirements";
    public static final String CREW_PROPS_ARRAY = "crew_props";
    public static final String CREWS_INFO_ARRAY = "crews_info";
    public static final String CREW_ID_FIELD = "crew_id";
    public static final String NAME_FIELD = "name";
    public static final String DATA_OBJECT = "data";
    public static final String DESCRIPTION_FIELD = "descr";
    public static final String TAX_FIELD = "sum";
    public static final String CASH_TAX_FIELD = "cash_sum";
    public static final String CASHLESS_TAX_FIELD = "cashless_sum";
    public static final String BANK_CARD_TAX_FIELD = "bank_card_sum";
    public static final String BONUS_TAX_FIELD = "bonus_sum";
    public static final String USE_CASHLESS_BY_DEFAULT_FIELD = "use_cashless";
    public static final String USE_BONUS_FIELD = "can_use_bonus";
    public static final String MINIMAL_CASHLESS_VALUE_FIELD = "min_balance";
    public static final String CASHLESS_VALUE_FIELD = "balance";
    public static final String MINIMAL_BONUS_VALUE_FOR_START_FIELD = "min_balance_for_use_bonus";
    public static final String MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD = "max_bonus_sum";
    public static final String BONUS_VALUE_FIELD = "bonus_balance";
    public static final String DISTANCE_TO_CREW_FIELD = "distance";
    public static final String IS_DISTANCE_TO_CREW_IN_STRAIGHT_FIELD = "is_straight_distance";
    public static final String CLIENT_USE_CARD_FIELD = "client_use_bank_card";
    /**
     * CLIENT_USE_CASHLESS_FIELD and USE_MAX_CASHLESS_TAX_FIELD hold the same key, as do
     * CLIENT_USE_BONUS_FIELD and USE_MAX_BONUS_TAX_FIELD. Each pair therefore reads and writes one
     * JSON field, and changing one member of a pair makes them point at different fields.
     */
    public static final String CLIENT_USE_CASHLESS_FIELD = "cashless";
    public static final String USE_MAX_CASHLESS_TAX_FIELD = "cashless";
    public static final String CLIENT_USE_BONUS_FIELD = "client_use_bonus";
    public static final String USE_MAX_BONUS_TAX_FIELD = "client_use_bonus";
    public static final String CAR_PHOTO_ALLOWED_FIELD = "car_photo_allowed";
    public static final String USE_STOPS_FIELD = "use_stops";
    public static final String DESTINATION_REQUIRED_FIELD = "destination_required";
    public static final String DISTANCE_FIELD = "radius";
    public static final String RATES_FIELD = "tariffs";
    public static final String ICONS_PATH_FIELD = "icons_path";
    public static final String TRIP_DISRANCE_FIELD = "trip_distance";
    public static final String TRIP_TIME_FIELD = "trip_time";

    /**
     * Keys for an order's state object, its id and its address.
     */
    public static final String ORDER_STATE_FIELD = "state";
    public static final String ID_FIELD = "id";
    public static final String ADDRESS_FIELD = "address";

    /**
     * An array key followed by the coordinate keys used inside its entries.
     */
    public static final String ADDRESSES_ARRAY = "addresses";
    public static final String LATITUDE_FIELD = "lat";
    public static final String LONGITUDE_FIELD = "lon";

    public static final String EMAIL_FIELD = "email";
    public static final String USE_DESTINATION_FIELD = "use_destination";
    public static final String USE_ENTRANCE_FIELD = "use_entrance";
    public static final String USE_MINIMAL_CASHLESS_VALUE_FIELD = "use_min_balance";
    public static final String USE_MINIMAL_CASHLESS_VALUE_FOR_START_FIELD = "use_min_balance_for_use_cashless";
    public static final String MINIMAL_CASHLESS_VALUE_FOR_START_FIELD = "min_balance_for_use_cashless";
    public static final String USE_MINIMAL_BONUS_VALUE_FOR_START_FIELD = "use_min_balance_for_use_bonus";
    public static final String USE_MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD = "use_max_bonus_sum";
    public static final String USE_APARTMENT_FIELD = "use_flat";
    public static final String USE_ORDER_COMMENT = "use_order_comment";
    public static final String USE_PRELIMINARY_ORDERS = "use_prior_orders";
    public static final String IS_ORDER_PRELIMINARY_FIELD = "is_prior";
    public static final String USE_COST_ESTIMATION_FIELD = "use_calc_order_cost";
    public static final String ALLOW_EMPTY_REQUIRED_ADDRESSES_SETTING = "allow_empty_required_address";
    public static final String ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES_SETTING = "allow_unrecognized_required_address";
    public static final String ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES_SETTING = "allow_unrecognized_optional_address";
    public static final String ALLOWED_ADDRESSES = "allowed_addresses";
    public static final String NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED = "notify_source_address_not_recognized";
    public static final String AUTH_TOKEN_FIELD = "auth_token";
    /**
     * ADDRESS_POINT_FIELD and ADDRESS_KIND_POI both equal point: one is used as a key, the other
     * as a value of the kind field.
     */
    public static final String ADDRESS_STREET_FIELD = "street";
    public static final String ADDRESS_CITY_FIELD = "city";
    public static final String ADDRESS_HOUSE_FIELD = "house";
    public static final String ADDRESS_POINT_FIELD = "point";
    public static final String ADDRESS_KIND_FIELD = "kind";
    public static final String ADDRESS_KIND_POI = "point";
    public static final String ORDERS_ARRAY = "orders";
    public static final String ORDER_STATISTICS_OBJECT = "bill";
    public static final String ORDER_ABORT_REASON_FIELD = "abort_reason";
    public static final String ORDER_TIME_IS_NOW_FIELD = "source_time_is_now";
    public static final String CREW_INFO_OBJECT = "crew_info";
    public static final String CAR_MARK_FIELD = "car_mark";
    public static final String CAR_MODEL_FIELD = "car_model";
    /**
     * CREW_GROUP_FIELD and CREW_GROUP_PARAM have the same text, so a crew group is named the same
     * way in answers and in requests.
     */
    public static final String CREW_GROUP_FIELD = "crew_group";
    public static final String CREW_GROUP_PARAM = "crew_group";
    public static final String CREW_GROUPS_ARRAY = "crew_groups";

    public static final String FROM_ADDRESS_FIELD = "source";
    public static final String ORDER_TIME_FIELD = "source_time";
    public static final String CREATE_TIME_FIELD = "create_time";
    public static final String ORDER_ID_FIELD = "order_id";
    /**
     * Pattern with no separators giving 14 digits: four for the year, then two each for month,
     * day, hour, minute and second.
     */
    public static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
    public static final String COMMENT_PARAM = "comment";
    public static final String RATING_PARAM = "rating";

    /**
     * Request parameter names. Several repeat field keys with the same text, such as phone and
     * order_id, so requests and answers spell them alike.
     */
    public static final String USER_NAME_PARAM = "name";
    public static final String PHONE_FIELD = "phone";
    public static final String HOUSE_FIELD = "house";
    public static final String STREET_FIELD = "street";
    public static final String CODE_PARAM = "code";
    public static final String PHONE_PARAM = "phone";
    public static final String ORDER_ID_PARAM = "order_id";
    public static final String ADDRESS_PART_PARAM = "address_part";
    public static final String MAX_ADDRESSES_COUNT_PARAM = "max_addresses_count";

    /**
     * Geocoder result values, compared as exact strings. Precision and kind are checked against
     * separate lists, and a third list holds kinds that are excluded where a city is expected.
     */
    public static final String[] ALLOWED_YANDEX_GEO_PRECISIONS =
            new String[] {"street", "exact", "other" };
    public static final String[] ALLOWED_YANDEX_GEO_KINDS =
            new String[] {"house", "street", "metro", "railway", "vegetation", "airport" };
    public static final String[] DISABLED_FOR_CITY_YANDEX_GEO_KINDS =
            new String[] {"locality", "area", "province", "country" };

    public static final String PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT = "prior_order_days_before_limit";
}
