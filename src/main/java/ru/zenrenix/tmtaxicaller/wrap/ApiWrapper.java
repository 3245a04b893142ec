package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * The app's calls to the taxi server and the outside geocoders: adds the stored token and phone to
 * ApiCaller's requests, turns the answers into the app's objects and typed callbacks, and shows
 * the errors the callers do not handle. Listeners are called on ApiCaller's worker thread.
 */
public class ApiWrapper {

    /**
     * A new SMS code is not asked for within this time after the last one.
     */
    private static final long SMS_REQUEST_PAUSE = 60 * 1000;
    /**
     * After a failed Yandex search request the plain geocoder is used for this time.
     */
    private static final long YANDEX_SPRAV_PAUSE = 60 * 60 * 1000;

    public interface DataListener {
        void onResult(JSONObject data);

        void onError();
    }

    public interface BalanceInfoListener {
        void onResult(BalanceProvider.BalanceInfo balanceInfo);
    }

    public interface GetCrewDataListener {
        void onResult(JSONArray items);
    }

    public interface SimpleListener {
        void onResult();
    }

    public interface GetOrderListener {
        void onResult(Order order);

        boolean onError(int errorCode, JSONObject answer);
    }

    public interface AddressListener {
        void onResult(GeoInfo address);
    }

    public interface BooleanListener {
        void onResult(boolean value);
    }

    public interface CheckForSuccessListener {
        void onSuccess();

        void onError(int error);
    }

    public interface CreateOrderListener {
        void onResult(int orderId);

        void onCrewUnavailable();

        void onCannotAssignCrewForPreliminaryOrder();
    }

    public interface ServerTimeListener {
        void onResult(Date serverTime);
    }

    public interface AvailableCrewsListener {
        void onResult(List<CrewInfo> crews);

        void onError(int code);
    }

    public interface SelectCrewListener {
        void onSuccess();

        void onCrewBusy();

        void onCrewNotFound();

        void onOrderIsAlreadyAssigned();

        void onError(int errorCode);
    }

    public interface OfficeInfoListener {
        void onResult(String name, String phone, String url, String email, String note, String serviceCosts, Bitmap logo);
    }

    /**
     * An address found by a geocoder or typed as text: city, street, house, the name it is shown
     * by (a place, or the whole text) and a description, with its point.
     */
    public static class GeoInfo implements SuggestItem {
        protected Context mContext;
        private final String mCity;
        private final String mStreet;
        private final String mHouse;
        private final String mName;
        private final String mDescription;
        private GeoUtils.CommonGeoPoint mGeoPoint;
        private final boolean mIsFromMap;
        private final GeoUtils.GeocoderType mGeocoderType;
        private String mSourceType = UNRECOGNIZED_TYPE;
        private DbAndTMAddresses.AddressType mType;

        public GeoInfo(Context context, String city, String street, String house, String name, String description,
                       GeoUtils.CommonGeoPoint geoPoint, boolean isFromMap, GeoUtils.GeocoderType geocoderType) {
            mContext = context;
            mCity = city;
            mStreet = street;
            mHouse = house;
            mName = name;
            mDescription = description;
            mGeoPoint = geoPoint;
            mIsFromMap = isFromMap;
            mGeocoderType = geocoderType;
            mType = !StringUtils.isEmpty(house) ? DbAndTMAddresses.AddressType.House
                    : !StringUtils.isEmpty(street) ? DbAndTMAddresses.AddressType.Street
                    : !StringUtils.isEmpty(name) ? DbAndTMAddresses.AddressType.POI : null;
        }

        /**
         * Null when the JSON is not one toJSON wrote.
         */
        public static GeoInfo getGeoInfoFromJSON(Context context, JSONObject json) {
            try {
                JSONObject point = json.getJSONObject(GEO_POINT_FIELD);
                GeoInfo result = new GeoInfo(context, json.optString(CITY_FIELD, null), json.optString(STREET_FIELD, null),
                        json.optString(HOUSE_FIELD, null), json.optString(POI_FIELD, null),
                        json.optString(DESCRIPTION_FIELD, null),
                        new GeoUtils.CommonGeoPoint(point.getDouble(ApiConst.LATITUDE_FIELD), point.getDouble(ApiConst.LONGITUDE_FIELD)),
                        json.optBoolean(IS_FROM_MAP_FIELD),
                        GeoUtils.GeocoderType.valueOf(json.getString(GEOCODER_TYPE_FIELD)));
                result.mSourceType = json.optString(SOURCE_TYPE_FIELD, UNRECOGNIZED_TYPE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public String toString() {
            if (!StringUtils.isEmpty(mName))
                return mName;
            if (!StringUtils.isEmpty(mStreet))
                return StringUtils.isEmpty(mHouse) ? mStreet : mStreet + ", " + mHouse;
            return mCity != null ? mCity : "";
        }

        @Override
        public JSONObject toJSON() {
            return DbAndTMAddresses.toJSON(this, SuggestItemType.GEO_INFO_TYPE, mStreet, mHouse, mName, mDescription);
        }

        @Override
        public String getAddressWithCity(boolean needWithHouse) {
            String address = needWithHouse || StringUtils.isEmpty(mStreet) ? toString() : mStreet;
            return StringUtils.isEmpty(mCity) || address.equals(mCity) ? address : address + " (" + mCity + ")";
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getDetailText() {
            return StringUtils.isEmpty(mDescription) ? mCity : mDescription;
        }

        @Override
        public DbAndTMAddresses.AddressType getType() {
            return mType;
        }

        @Override
        public String sourceType() {
            return mSourceType;
        }

        @Override
        public GeoUtils.CommonGeoPoint getGeoPoint() {
            return mGeoPoint;
        }

        @Override
        public String getCity() {
            return mCity;
        }

        @Override
        public boolean isFromMap() {
            return mIsFromMap;
        }

        @Override
        public GeoUtils.GeocoderType getGeocoderType() {
            return mGeocoderType;
        }

        @Override
        public void setGeoPoint(GeoUtils.CommonGeoPoint point) {
            mGeoPoint = point;
        }
    }

    // ===================
    // Service and balance
    // ===================

    public static void getCustomization(Context context, final DataListener listener) {
        ApiCaller.getCustomization(context, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code == 0)
                    listener.onResult(getData(json));
                else
                    listener.onError();
            }
        });
    }

    /**
     * A synchronous (async false) request shows the progress dialog. Without a token, on an
     * error and when the server has no data for the client (110) the listener gets null.
     */
    public static void getBalanceInfo(Context context, boolean async, final BalanceInfoListener listener) {
        String token = getToken(context);
        if (StringUtils.isEmpty(token)) {
            listener.onResult(null);
            return;
        }
        ApiCaller.getBalanceInfo(context, token, !async, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code != 0) {
                    listener.onResult(null);
                    return;
                }
                JSONObject data = getData(json);
                listener.onResult(new BalanceProvider.BalanceInfo(
                        new BalanceProvider.BalanceInfo.Bonus(
                                data.optBoolean(ApiConst.USE_BONUS_FIELD),
                                data.optBoolean(ApiConst.USE_MINIMAL_BONUS_VALUE_FOR_START_FIELD),
                                data.optDouble(ApiConst.MINIMAL_BONUS_VALUE_FOR_START_FIELD, 0),
                                data.optBoolean(ApiConst.USE_MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD),
                                data.optDouble(ApiConst.MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD, 0),
                                data.optDouble(ApiConst.BONUS_VALUE_FIELD, 0)),
                        new BalanceProvider.BalanceInfo.Cashless(
                                data.optBoolean(ApiConst.USE_CASHLESS_BY_DEFAULT_FIELD),
                                data.optBoolean(ApiConst.USE_MINIMAL_CASHLESS_VALUE_FOR_START_FIELD),
                                data.optDouble(ApiConst.MINIMAL_CASHLESS_VALUE_FOR_START_FIELD, 0),
                                data.optBoolean(ApiConst.USE_MINIMAL_CASHLESS_VALUE_FIELD),
                                data.optDouble(ApiConst.MINIMAL_CASHLESS_VALUE_FIELD, 0),
                                data.optDouble(ApiConst.CASHLESS_VALUE_FIELD, 0))));
            }
        });
    }

    /**
     * The listener is called only when the list arrives.
     */
    public static void getCrewGroups(Context context, GetCrewDataListener listener) {
        ApiCaller.getCrewGroups(context, arrayListener(ApiConst.CREW_GROUPS_ARRAY, listener));
    }

    public static void getCrewServices(Context context, GetCrewDataListener listener) {
        ApiCaller.getCrewServices(context, arrayListener(ApiConst.REQUIREMENTS_ARRAY, listener));
    }

    private static ApiCaller.ResultListener arrayListener(final String name, final GetCrewDataListener listener) {
        return new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                JSONArray items = getData(json).optJSONArray(name);
                if (code == 0 && items != null)
                    listener.onResult(items);
            }
        };
    }

    public static void getServerTime(final Context context, final ServerTimeListener listener, boolean showProgress) {
        ApiCaller.getServerTime(context, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                try {
                    if (code == 0) {
                        listener.onResult(new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT)
                                .parse(getData(json).getString(ApiConst.SERVER_TIME_FIELD)));
                        return;
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
                MessageProvider.showError(context, code, json);
            }
        }, showProgress);
    }

    // =============
    // Authorization
    // =============

    /**
     * True when the stored token belongs to the stored phone. Errors other than the
     * authorization ones are shown and count as false.
     */
    public static void isAuthorized(final Context context, final BooleanListener listener) {
        silentCheckAuth(context, new CheckForSuccessListener() {
            @Override
            public void onSuccess() {
                listener.onResult(true);
            }

            @Override
            public void onError(int error) {
                if (error < ApiConst.AUTH_ERROR || error > ApiConst.TOO_OLD_AUTH_CODE)
                    MessageProvider.showError(context, error, new JSONObject());
                listener.onResult(false);
            }
        });
    }

    /**
     * Without a token the listener gets the authorization error at once; -1 means no connection.
     */
    public static void silentCheckAuth(Context context, final CheckForSuccessListener listener) {
        String token = getToken(context);
        if (StringUtils.isEmpty(token)) {
            listener.onError(ApiConst.AUTH_ERROR);
            return;
        }
        ApiCaller.checkAuth(context, new SettingsProvider(context).getPhoneNumber(), token, successListener(listener));
    }

    /**
     * Opens the login screen; the caller goes on when it comes back.
     */
    public static void checkAuth(Context context) {
        EditProfileActivity.show(context, true, false);
    }

    /**
     * Opens the login screen, which sends a code to the stored phone unless one was sent within
     * the last minute.
     */
    public static void requestAuthCode(Context context) {
        Date lastRequest = new SettingsProvider(context).getLastSmsRequestTime();
        EditProfileActivity.show(context, false,
                lastRequest == null || new Date().getTime() - lastRequest.getTime() >= SMS_REQUEST_PAUSE);
    }

    // ======
    // Orders
    // ======

    public static void createNewOrder(final Context context, final Order order, final CreateOrderListener listener) {
        final JSONObject orderJson = getOrderJSON(order);
        ApiCaller.createOrder(context, getToken(context), orderJson, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                switch (code) {
                    case 0:
                        new HistoryProvider(context).add(order);
                        YandexMetricaWrapper.orderCreateEvent(order.getTime().isNow(), order.getAddresses().size(),
                                order.getOrderedCrewInfo().getActiveRequirementIds().size(),
                                order.getOrderedCrewInfo().getCurrentCrewGroupId() != null,
                                orderJson.has(ApiConst.COMMENT_PARAM));
                        listener.onResult(getData(json).optInt(ApiConst.ORDER_ID_FIELD));
                        break;
                    case ApiConst.CREW_NOT_FOUND:
                    case ApiConst.CREW_IS_BUSY:
                        listener.onCrewUnavailable();
                        break;
                    case ApiConst.CREW_CANNOT_BE_ASSIGNED_FOR_PRELIMINARY_ORDER:
                        listener.onCannotAssignCrewForPreliminaryOrder();
                        break;
                    default:
                        MessageProvider.showError(context, code, json);
                }
            }
        });
    }

    /**
     * An error the listener does not handle is shown.
     */
    public static void getOrder(final Context context, String orderId, boolean needProgress, final GetOrderListener listener) {
        ApiCaller.getOrder(context, orderId, getToken(context), needProgress, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code == 0)
                    listener.onResult(orderFromJSON(context, getData(json)));
                else if (!listener.onError(code, json))
                    MessageProvider.showError(context, code, json);
            }
        });
    }

    /**
     * True when the client has orders in work. Errors are shown and count as false.
     */
    public static void checkExistingOrders(final Context context, final BooleanListener listener) {
        ApiCaller.getExistingOrders(context, getToken(context), new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                JSONArray orders = getData(json).optJSONArray(ApiConst.ORDERS_ARRAY);
                if (code != 0)
                    MessageProvider.showError(context, code, json);
                listener.onResult(code == 0 && orders != null && orders.length() > 0);
            }
        });
    }

    public static void getAvailableCrews(Context context, Order order, AvailableCrewsListener listener) {
        getAvailableCrews(context, order, listener, true);
    }

    /**
     * Crews nearest first. Errors other than a lost order (104, handled by the callers) are also
     * shown.
     */
    public static void getAvailableCrews(final Context context, final Order order, final AvailableCrewsListener listener,
                                         boolean needProgress) {
        ApiCaller.getAvailableCrews(context, getToken(context), getOrderJSON(order), new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                JSONArray items = getData(json).optJSONArray(ApiConst.CREWS_INFO_ARRAY);
                if (code == 0 && items != null) {
                    List<CrewInfo> crews = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        CrewInfo crew = new CrewInfo(context, order);
                        readCrew(crew, items.optJSONObject(i));
                        crews.add(crew);
                    }
                    listener.onResult(crews);
                } else {
                    if (code != ApiConst.ORDER_NOT_FOUND)
                        MessageProvider.showError(context, code, json);
                    listener.onError(code);
                }
            }
        }, needProgress);
    }

    public static void selectCrew(final Context context, String orderId, int crewId, final SelectCrewListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put(ApiConst.ORDER_ID_PARAM, Integer.valueOf(orderId));
            data.put(ApiConst.CREW_ID_FIELD, crewId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiCaller.selectCrew(context, getToken(context), data, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                switch (code) {
                    case 0:
                        YandexMetricaWrapper.crewSelectionEvent();
                        listener.onSuccess();
                        break;
                    case ApiConst.CREW_IS_BUSY:
                        listener.onCrewBusy();
                        break;
                    case ApiConst.CREW_NOT_FOUND:
                        listener.onCrewNotFound();
                        break;
                    case ApiConst.ORDER_IS_ALREADY_ASSIGNED:
                        listener.onOrderIsAlreadyAssigned();
                        break;
                    default:
                        if (code != ApiConst.ORDER_NOT_FOUND)
                            MessageProvider.showError(context, code, json);
                        listener.onError(code);
                }
            }
        });
    }

    /**
     * stateCode is the state the order was cancelled in, for the analytics event.
     */
    public static void rejectOrder(final Context context, String orderId, final SimpleListener listener, final String stateCode) {
        ApiCaller.rejectOrder(context, getToken(context), orderIdJSON(orderId), new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code == 0) {
                    YandexMetricaWrapper.orderCancelEvent(stateCode);
                    listener.onResult();
                } else {
                    MessageProvider.showError(context, code, json);
                }
            }
        });
    }

    /**
     * Sends the cash and bonus split of the bill; an error is shown and passed on.
     */
    public static void setOrderPayment(final Context context, Order order, final CheckForSuccessListener listener) {
        JSONObject data = orderIdJSON(order.getId());
        try {
            OrderStatistics.TaxDetailsInfo taxDetails = order.getStatistics().getTaxDetails();
            data.put(ApiConst.CASH_TAX_FIELD, taxDetails.getCash());
            data.put(ApiConst.BONUS_TAX_FIELD, taxDetails.getBonus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiCaller.setOrderPayment(context, getToken(context), data, true, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code != 0)
                    MessageProvider.showError(context, code, json);
                successListener(listener).onResult(code, json);
            }
        });
    }

    public static void sendFeedback(final Context context, String orderId, int rating) {
        JSONObject data = orderIdJSON(orderId);
        try {
            data.put(ApiConst.RATING_PARAM, rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiCaller.sendFeedback(context, getToken(context), data, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code != 0)
                    MessageProvider.showError(context, code, json);
            }
        });
    }

    /**
     * The request body for create_order, get_optimal_crews and calc_order_cost: the route
     * (pickup, stops, destination), time, comment, crew wishes, payment and the client.
     */
    public static JSONObject getOrderJSON(Order order) {
        JSONObject result = new JSONObject();
        try {
            if (order.isCreatedInTM())
                result.put(ApiConst.ORDER_ID_FIELD, Integer.valueOf(order.getId()));
            SettingsProvider settings = new SettingsProvider(TaxiCallerApplication.getContext());
            result.put(ApiConst.PHONE_FIELD, settings.getPhoneNumber());
            result.put(ApiConst.USER_NAME_PARAM, settings.getUserName());
            result.put(ApiConst.FROM_ADDRESS_FIELD, order.getFrom().getSource());
            JSONArray addresses = new JSONArray();
            for (Address address : order.getAddresses()) {
                addresses.put(new JSONObject()
                        .put(ApiConst.ADDRESS_FIELD, address.getSource())
                        .put(ApiConst.LATITUDE_FIELD, address.getLatitude())
                        .put(ApiConst.LONGITUDE_FIELD, address.getLongitude()));
            }
            result.put(ApiConst.ADDRESSES_ARRAY, addresses);

            OrderTime time = order.getTime();
            result.put(ApiConst.ORDER_TIME_IS_NOW_FIELD, time.isNow());
            result.put(ApiConst.IS_ORDER_PRELIMINARY_FIELD, !time.isInCurrentTimeLimit());
            if (!time.isNow())
                result.put(ApiConst.ORDER_TIME_FIELD, new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).format(time.getValue()));
            if (!StringUtils.isEmpty(order.getFrom().getEntrance()) || !StringUtils.isEmpty(order.getFrom().getApartment())
                    || !StringUtils.isEmpty(order.getFrom().getComment()))
                result.put(ApiConst.COMMENT_PARAM, order.getFrom().detailsInternalString());

            OrderedCrewInfo crewInfo = order.getOrderedCrewInfo();
            result.put(ApiConst.CREW_GROUP_PARAM, crewInfo.getCurrentCrewGroupId());
            result.put(ApiConst.REQUIREMENTS_ARRAY, new JSONArray(crewInfo.getActiveRequirementIds()));
            result.put(ApiConst.CREW_ID_FIELD, order.getCrewInfo().getId());
            result.put(ApiConst.CLIENT_USE_BONUS_FIELD, order.useBonus());
            result.put(ApiConst.CLIENT_USE_CASHLESS_FIELD, order.useCashless());
            result.put(ApiConst.CLIENT_USE_CARD_FIELD, order.useCard());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An order as get_order_state and get_my_orders give it. The first address is the pickup,
     * the last the destination, those between are stops.
     */
    static Order orderFromJSON(Context context, JSONObject data) {
        Order order = new Order(context);
        order.setId(data.optString(ApiConst.ORDER_ID_FIELD, null));
        order.getState().setCode(data.optString(ApiConst.ORDER_STATE_FIELD));
        order.getState().setAbortReason(data.optString(ApiConst.ORDER_ABORT_REASON_FIELD, null));
        if (data.optBoolean(ApiConst.ORDER_TIME_IS_NOW_FIELD, true))
            order.getTime().setNow(true);
        else
            order.getTime().setAsString(data.optString(ApiConst.ORDER_TIME_FIELD));

        JSONArray addresses = data.optJSONArray(ApiConst.ADDRESSES_ARRAY);
        int count = addresses != null ? addresses.length() : 0;
        if (count == 0)
            order.getFrom().setSource(data.optString(ApiConst.FROM_ADDRESS_FIELD, null));
        for (int i = 0; i < count; i++) {
            JSONObject item = addresses.optJSONObject(i);
            Address address = i == 0 ? order.getFrom() : i == count - 1 ? order.getTo()
                    : new StopAddress(context, null, order.getStopOver(), order);
            address.setSuggestItem(new GeoInfo(context, null, null, null, item.optString(ApiConst.ADDRESS_FIELD, null), null,
                    new GeoUtils.CommonGeoPoint(item.optDouble(ApiConst.LATITUDE_FIELD, 0), item.optDouble(ApiConst.LONGITUDE_FIELD, 0)),
                    false, GeoUtils.GeocoderType.TM));
            if (address instanceof StopAddress)
                order.getStopOver().getStops().add(address);
        }

        JSONObject crew = data.optJSONObject(ApiConst.CREW_INFO_OBJECT);
        if (crew != null)
            readCrew(order.getCrewInfo(), crew);
        order.setDriverPhone(data.optString(ApiConst.DRIVER_PHONE_FIELD, null));

        JSONObject bill = data.optJSONObject(ApiConst.ORDER_STATISTICS_OBJECT);
        if (bill != null) {
            OrderStatistics statistics = order.getStatistics();
            statistics.setFullTax(bill.optDouble(ApiConst.TAX_FIELD, 0));
            statistics.setDistance(bill.optDouble(ApiConst.TRIP_DISRANCE_FIELD, 0));
            statistics.setTime(bill.optInt(ApiConst.TRIP_TIME_FIELD));
            OrderStatistics.TaxDetailsInfo taxDetails = new OrderStatistics.TaxDetailsInfo();
            statistics.setTaxDetails(taxDetails);
            taxDetails.setCash(bill.optDouble(ApiConst.CASH_TAX_FIELD, 0));
            taxDetails.setCashless(bill.optDouble(ApiConst.CASHLESS_TAX_FIELD, 0));
            taxDetails.setBonus(bill.optDouble(ApiConst.BONUS_TAX_FIELD, 0));
            taxDetails.setBankCard(bill.optDouble(ApiConst.BANK_CARD_TAX_FIELD, 0));
        }

        if (data.has(ApiConst.CREW_GROUP_FIELD))
            order.getOrderedCrewInfo().setCurrentGroupId(data.optInt(ApiConst.CREW_GROUP_FIELD));
        JSONArray requirements = data.optJSONArray(ApiConst.REQUIREMENTS_ARRAY);
        List<Integer> requirementIds = new ArrayList<>();
        for (int i = 0; requirements != null && i < requirements.length(); i++)
            requirementIds.add(requirements.optInt(i));
        order.getOrderedCrewInfo().setActiveRequirementsIds(requirementIds);
        order.setUseBonus(data.optBoolean(ApiConst.CLIENT_USE_BONUS_FIELD));
        order.setUseCashless(data.optBoolean(ApiConst.CLIENT_USE_CASHLESS_FIELD));
        order.setUseCard(data.optBoolean(ApiConst.CLIENT_USE_CARD_FIELD));
        return order;
    }

    private static void readCrew(CrewInfo crew, JSONObject json) {
        crew.setId(json.optInt(ApiConst.CREW_ID_FIELD));
        crew.setDistance(json.optDouble(ApiConst.DISTANCE_TO_CREW_FIELD, 0));
        crew.setIsStraightDistance(json.optBoolean(ApiConst.IS_DISTANCE_TO_CREW_IN_STRAIGHT_FIELD));
        crew.setLatitude(json.optDouble(ApiConst.LATITUDE_FIELD, 0));
        crew.setLongitude(json.optDouble(ApiConst.LONGITUDE_FIELD, 0));
        crew.getDriver().setName(json.optString(ApiConst.DRIVER_NAME_FIELD));
        crew.getDriver().setPhone(json.optString(ApiConst.DRIVER_PHONE_FIELD));
        crew.getCar().setMark(json.optString(ApiConst.CAR_MARK_FIELD));
        crew.getCar().setModel(json.optString(ApiConst.CAR_MODEL_FIELD));
        crew.getCar().setColor(json.optString(ApiConst.CAR_COLOR_FIELD));
        crew.getCar().setNumber(json.optString(ApiConst.CAR_NUMBER_FIELD));
    }

    // =========
    // Geocoding
    // =========

    /**
     * Text to places with the Yandex search while it has a key and works, else with the Yandex
     * geocoder; the city chosen is put before the text when the service asks for it.
     */
    public static void geoCodeWithYandexProxyMethod(final Context context, final String text,
                                                    final GeoUtils.SuggestItemListener<SuggestItem> listener) {
        final SettingsProvider settings = new SettingsProvider(context);
        final String searchText = Customization.useCityForGeoCoding() && !StringUtils.isEmpty(settings.getSelectedCity())
                ? settings.getSelectedCity() + ", " + text : text;
        try {
            if (!settings.isYandexSpravAvailable()) {
                geoCodeWithYandex(context, searchText, listener);
                return;
            }
            ApiCaller.geocodeWithYandexSprav(context, searchText, Customization.getMapLatitude(), Customization.getMapLongitude(),
                    Customization.getYandexLatitudeOffset(), Customization.getYandexLongitudeOffset(),
                    Customization.getMaxSearchedItemsCount(), settings.getCurrentLocale().getLanguage(),
                    Customization.getYandexSpravApiKey(), new ApiCaller.ResultListener() {
                        @Override
                        public void onResult(int code, JSONObject json) {
                            JSONArray features = json != null ? json.optJSONArray("features") : null;
                            if (features != null) {
                                List<SuggestItem> result = new ArrayList<>();
                                for (int i = 0; i < features.length(); i++) {
                                    GeoInfo item = geoInfoFromYandexSprav(context, features.optJSONObject(i));
                                    if (item != null)
                                        result.add(item);
                                }
                                listener.onResult(result);
                            } else {
                                settings.setYandexSpravDisabledTime(new Date(new Date().getTime() + YANDEX_SPRAV_PAUSE));
                                try {
                                    geoCodeWithYandex(context, searchText, listener);
                                } catch (UnsupportedEncodingException e) {
                                    listener.onResult(null);
                                }
                            }
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            listener.onResult(null);
        }
    }

    private static void geoCodeWithYandex(final Context context, String text,
                                          final GeoUtils.SuggestItemListener<SuggestItem> listener) throws UnsupportedEncodingException {
        ApiCaller.reverseGeoCodeWithYandex(context, text, Customization.getMapLatitude(), Customization.getMapLongitude(),
                Customization.getYandexLatitudeOffset(), Customization.getYandexLongitudeOffset(), new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        List<SuggestItem> result = null;
                        JSONArray members = yandexMembers(json);
                        if (members != null) {
                            result = new ArrayList<>();
                            for (int i = 0; i < members.length(); i++) {
                                JSONObject geoObject = members.optJSONObject(i).optJSONObject("GeoObject");
                                JSONObject meta = findObject(geoObject, "GeocoderMetaData");
                                if (meta != null
                                        && Arrays.asList(ApiConst.ALLOWED_YANDEX_GEO_PRECISIONS).contains(meta.optString("precision"))
                                        && Arrays.asList(ApiConst.ALLOWED_YANDEX_GEO_KINDS).contains(meta.optString("kind")))
                                    result.add(geoInfoFromYandex(context, geoObject, false));
                            }
                        }
                        listener.onResult(result);
                    }
                });
    }

    /**
     * A point to the first address the Yandex geocoder finds for it that is not a whole city or
     * region; null when there is none.
     */
    public static void forwardGeoCodeWithYandex(final Context context, GeoUtils.CommonGeoPoint point, final AddressListener listener) {
        ApiCaller.forwardGeoCodeWithYandex(context, point.getLatitude(), point.getLongitude(), new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                JSONArray members = yandexMembers(json);
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject geoObject = members.optJSONObject(i).optJSONObject("GeoObject");
                    JSONObject meta = findObject(geoObject, "GeocoderMetaData");
                    if (meta != null && !Arrays.asList(ApiConst.DISABLED_FOR_CITY_YANDEX_GEO_KINDS).contains(meta.optString("kind"))) {
                        listener.onResult(geoInfoFromYandex(context, geoObject, true));
                        return;
                    }
                }
                listener.onResult(null);
            }
        });
    }

    private static JSONArray yandexMembers(JSONObject json) {
        JSONObject collection = findObject(json, "GeoObjectCollection");
        return collection != null ? collection.optJSONArray("featureMember") : null;
    }

    private static GeoInfo geoInfoFromYandex(Context context, JSONObject geoObject, boolean isFromMap) {
        String[] pos = findObject(geoObject, "Point").optString("pos").split(" ");
        JSONObject locality = findObject(geoObject, "Locality");
        JSONObject thoroughfare = findObject(locality, "Thoroughfare");
        JSONObject premise = findObject(thoroughfare, "Premise");
        GeoInfo result = new GeoInfo(context,
                locality != null ? locality.optString("LocalityName", null) : null,
                thoroughfare != null ? thoroughfare.optString("ThoroughfareName", null) : null,
                premise != null ? premise.optString("PremiseNumber", null) : null,
                geoObject.optString("name", null), geoObject.optString("description", null),
                new GeoUtils.CommonGeoPoint(Double.parseDouble(pos[1]), Double.parseDouble(pos[0])),
                isFromMap, GeoUtils.GeocoderType.Unknown);
        result.mSourceType = SuggestItem.YANDEX_TYPE;
        return result;
    }

    private static GeoInfo geoInfoFromYandexSprav(Context context, JSONObject feature) {
        JSONObject geometry = feature.optJSONObject("geometry");
        JSONArray coordinates = geometry != null ? geometry.optJSONArray("coordinates") : null;
        JSONObject properties = feature.optJSONObject("properties");
        if (coordinates == null || properties == null)
            return null;
        GeoInfo result = new GeoInfo(context, null, null, null, properties.optString("name", null),
                properties.optString("description", null),
                new GeoUtils.CommonGeoPoint(coordinates.optDouble(1), coordinates.optDouble(0)), false,
                GeoUtils.GeocoderType.Unknown);
        JSONObject meta = properties.optJSONObject("GeocoderMetaData");
        if (meta != null && "house".equals(meta.optString("kind")))
            result.mType = DbAndTMAddresses.AddressType.House;
        else if (meta != null && "street".equals(meta.optString("kind")))
            result.mType = DbAndTMAddresses.AddressType.Street;
        result.mSourceType = SuggestItem.YANDEX_TYPE;
        return result;
    }

    /**
     * The object under name in json or anywhere deeper in its objects, first found first.
     */
    private static JSONObject findObject(JSONObject json, String name) {
        if (json == null)
            return null;
        if (json.optJSONObject(name) != null)
            return json.optJSONObject(name);
        JSONArray names = json.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject found = findObject(json.optJSONObject(names.optString(i)), name);
            if (found != null)
                return found;
        }
        return null;
    }

    public static void geocodeWith2GisGeoSearch(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener) {
        try {
            ApiCaller.geocodeWith2GisGeoSearch(context, text, Customization.get2GisRegionID(), Customization.getMaxSearchedItemsCount(),
                    Customization.get2GisApiKey(), twoGisListener(context, listener));
        } catch (UnsupportedEncodingException e) {
            listener.onResult(null);
        }
    }

    public static void geocodeWith2GisCompanySearch(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener) {
        try {
            ApiCaller.geocodeWith2GisCompanySearch(context, text, Customization.get2GisRegionID(), Customization.getMaxSearchedItemsCount(),
                    Customization.get2GisApiKey(), twoGisListener(context, listener));
        } catch (UnsupportedEncodingException e) {
            listener.onResult(null);
        }
    }

    public static void geocodeWith2GisTransportSearch(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener) {
        try {
            ApiCaller.geocodeWith2GisTransportSearch(context, text, Customization.get2GisRegionID(), Customization.getMaxSearchedItemsCount(),
                    Customization.get2GisApiKey(), twoGisListener(context, listener));
        } catch (UnsupportedEncodingException e) {
            listener.onResult(null);
        }
    }

    /**
     * The place nearest to the point within the radius, or null.
     */
    public static void reverseGeocodeWith2GisGeoSearch(final Context context, GeoUtils.CommonGeoPoint point, double radius,
                                                       final AddressListener listener) {
        ApiCaller.reverseGeocodeWith2GisGeoSearch(context, point.getLatitude(), point.getLongitude(), radius,
                Customization.get2GisApiKey(), new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        List<SuggestItem> items = twoGisItems(context, json, true);
                        listener.onResult(items != null && items.size() > 0 ? (GeoInfo) items.get(0) : null);
                    }
                });
    }

    private static ApiCaller.ResultListener twoGisListener(final Context context, final GeoUtils.SuggestItemListener<SuggestItem> listener) {
        return new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                listener.onResult(twoGisItems(context, json, false));
            }
        };
    }

    /**
     * The places of a 2GIS answer; an empty list when it found nothing, null when it failed.
     */
    private static List<SuggestItem> twoGisItems(Context context, JSONObject json, boolean isFromMap) {
        if (json == null)
            return null;
        List<SuggestItem> result = new ArrayList<>();
        JSONObject resultObject = json.optJSONObject("result");
        JSONArray items = resultObject != null ? resultObject.optJSONArray("items") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Places come with a point or with a geometry "POINT(lon lat)", as the request asked.
            JSONObject point = item.optJSONObject("point");
            JSONObject geometry = item.optJSONObject("geometry");
            String[] selection = geometry != null ? geometry.optString("selection").replaceAll("[^\\d. ]", "").trim().split(" ") : null;
            if (point == null && (selection == null || selection.length != 2))
                continue;
            double latitude = point != null ? point.optDouble(ApiConst.LATITUDE_FIELD) : Double.parseDouble(selection[1]);
            double longitude = point != null ? point.optDouble(ApiConst.LONGITUDE_FIELD) : Double.parseDouble(selection[0]);
            String city = null;
            JSONArray admDivs = item.optJSONArray("adm_div");
            for (int j = 0; admDivs != null && j < admDivs.length(); j++) {
                if ("city".equals(admDivs.optJSONObject(j).optString("type")))
                    city = admDivs.optJSONObject(j).optString(ApiConst.NAME_FIELD);
            }
            JSONObject address = item.optJSONObject(ApiConst.ADDRESS_FIELD);
            JSONArray components = address != null ? address.optJSONArray("components") : null;
            JSONObject component = components != null ? components.optJSONObject(0) : null;
            String type = item.optString("type");
            boolean isAddress = "building".equals(type) || "street".equals(type);
            GeoInfo geoInfo = new GeoInfo(context, city,
                    isAddress && component != null ? component.optString(ApiConst.STREET_FIELD, null) : null,
                    isAddress && component != null ? component.optString("number", null) : null,
                    isAddress ? null : item.optString(ApiConst.NAME_FIELD, null), item.optString("full_name", null),
                    new GeoUtils.CommonGeoPoint(latitude, longitude), isFromMap, GeoUtils.GeocoderType.Unknown);
            geoInfo.mSourceType = SuggestItem.TWOGIS_TYPE;
            result.add(geoInfo);
        }
        return result;
    }

    /**
     * Streets and points of the taxi server whose names hold the text (it may join words with
     * '%'); an empty list on an error.
     */
    public static void getStreetsAndPOIFromTM(Context context, String text,
                                              GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener) {
        try {
            ApiCaller.reverseGeoCodeWithZenreNix(context, getToken(context), true, true, false, text,
                    Customization.getMaxSearchedItemsCount(), tmAddressesListener(listener));
        } catch (UnsupportedEncodingException e) {
            listener.onResult(new ArrayList<DbAndTMAddresses.AddressItem>());
        }
    }

    /**
     * Every house of the street: the callers pick the ones that start with the typed number.
     */
    public static void getHousesFromTM(Context context, DbAndTMAddresses.Street street,
                                       GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener) {
        try {
            ApiCaller.reverseGeoCodeWithZenreNix(context, getToken(context), false, false, true, street.getName(), null,
                    street.getCity(), Integer.MAX_VALUE, tmAddressesListener(listener));
        } catch (UnsupportedEncodingException e) {
            listener.onResult(new ArrayList<DbAndTMAddresses.AddressItem>());
        }
    }

    /**
     * Houses and points of the taxi server within distance metres of the point, nearest first.
     */
    public static void forwardGeoCodeWithZenreNix(Context context, GeoUtils.CommonGeoPoint point, double distance,
                                                  GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener) {
        JSONObject params = new JSONObject();
        try {
            params.put(ApiConst.LATITUDE_FIELD, point.getLatitude());
            params.put(ApiConst.LONGITUDE_FIELD, point.getLongitude());
            params.put(ApiConst.DISTANCE_FIELD, distance);
            params.put(ApiConst.MAX_ADDRESSES_COUNT_PARAM, Customization.getMaxSearchedItemsCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiCaller.forwardGeoCodeWithZenreNix(context, getToken(context), params, tmAddressesListener(listener));
    }

    private static ApiCaller.ResultListener tmAddressesListener(final GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener) {
        return new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
                JSONArray items = getData(json).optJSONArray(ApiConst.ADDRESSES_ARRAY);
                for (int i = 0; code == 0 && items != null && i < items.length(); i++)
                    result.add(addressFromTM(items.optJSONObject(i)));
                listener.onResult(result);
            }
        };
    }

    private static DbAndTMAddresses.AddressItem addressFromTM(JSONObject item) {
        String city = item.optString(ApiConst.ADDRESS_CITY_FIELD, null);
        String street = item.optString(ApiConst.ADDRESS_STREET_FIELD, null);
        String house = item.optString(ApiConst.ADDRESS_HOUSE_FIELD, null);
        double latitude = item.optDouble(ApiConst.LATITUDE_FIELD, 0);
        double longitude = item.optDouble(ApiConst.LONGITUDE_FIELD, 0);
        if (ApiConst.ADDRESS_KIND_POI.equals(item.optString(ApiConst.ADDRESS_KIND_FIELD))) {
            return new DbAndTMAddresses.POI(item.optString(ApiConst.ADDRESS_POINT_FIELD),
                    street == null ? null : house == null ? street : street + ", " + house, city, latitude, longitude, false,
                    SuggestItem.TM_TYPE, GeoUtils.GeocoderType.TM);
        }
        if (house == null)
            return new DbAndTMAddresses.Street(street, city, latitude, longitude, SuggestItem.TM_TYPE, GeoUtils.GeocoderType.TM);
        return new DbAndTMAddresses.House(new DbAndTMAddresses.Street(street, city, 0, 0, SuggestItem.TM_TYPE, GeoUtils.GeocoderType.TM),
                house, latitude, longitude);
    }

    // =======
    // Helpers
    // =======

    private static String getToken(Context context) {
        return new SettingsProvider(context).getAuthToken();
    }

    /**
     * The "data" object of an answer; an empty one when there is none.
     */
    static JSONObject getData(JSONObject json) {
        JSONObject data = json != null ? json.optJSONObject(ApiConst.DATA_OBJECT) : null;
        return data != null ? data : new JSONObject();
    }

    private static JSONObject orderIdJSON(String orderId) {
        JSONObject data = new JSONObject();
        try {
            data.put(ApiConst.ORDER_ID_PARAM, Integer.valueOf(orderId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static ApiCaller.ResultListener successListener(final CheckForSuccessListener listener) {
        return new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code == 0)
                    listener.onSuccess();
                else
                    listener.onError(code);
            }
        };
    }
}
