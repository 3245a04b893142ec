// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public class ApiWrapper {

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

    public static class GeoInfo implements SuggestItem {
        protected Context mContext;

        public GeoInfo(Context context, String city, String street, String house, String poi, String description,
                       GeoUtils.CommonGeoPoint geoPoint, boolean isFromMap, GeoUtils.GeocoderType geocoderType) {
        }

        public static GeoInfo getGeoInfoFromJSON(Context context, JSONObject json) {
            return null;
        }

        @Override
        public JSONObject toJSON() {
            return null;
        }

        @Override
        public String getAddressWithCity(boolean needWithHouse) {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getDetailText() {
            return null;
        }

        @Override
        public DbAndTMAddresses.AddressType getType() {
            return null;
        }

        @Override
        public String sourceType() {
            return null;
        }

        @Override
        public GeoUtils.CommonGeoPoint getGeoPoint() {
            return null;
        }

        @Override
        public String getCity() {
            return null;
        }

        @Override
        public boolean isFromMap() {
            return false;
        }

        @Override
        public GeoUtils.GeocoderType getGeocoderType() {
            return null;
        }

        @Override
        public void setGeoPoint(GeoUtils.CommonGeoPoint point) {
        }
    }

    public static void getCustomization(Context context, DataListener listener) {
    }

    public static void getBalanceInfo(Context context, boolean async, BalanceInfoListener listener) {
    }

    public static void getCrewGroups(Context context, GetCrewDataListener listener) {
    }

    public static void getCrewServices(Context context, GetCrewDataListener listener) {
    }

    public static void getOrder(Context context, String orderId, boolean needProgress, GetOrderListener listener) {
    }

    public static void sendFeedback(Context context, String orderId, int rating) {
    }

    public static void geoCodeWithYandexProxyMethod(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener) {
    }

    public static void geocodeWith2GisGeoSearch(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener) {
    }

    public static void geocodeWith2GisCompanySearch(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener) {
    }

    public static void geocodeWith2GisTransportSearch(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener) {
    }

    public static void getStreetsAndPOIFromTM(Context context, String text, GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener) {
    }

    public static void getHousesFromTM(Context context, DbAndTMAddresses.Street street, GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener) {
    }

    public static void reverseGeocodeWith2GisGeoSearch(Context context, GeoUtils.CommonGeoPoint point, double radius, AddressListener listener) {
    }

    public static void forwardGeoCodeWithYandex(Context context, GeoUtils.CommonGeoPoint point, AddressListener listener) {
    }

    public static void forwardGeoCodeWithZenreNix(Context context, GeoUtils.CommonGeoPoint point, double distance, GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener) {
    }

    public static void isAuthorized(Context context, BooleanListener listener) {
    }

    public static void checkExistingOrders(Context context, BooleanListener listener) {
    }

    public static void checkAuth(Context context) {
    }

    public static void silentCheckAuth(Context context, CheckForSuccessListener listener) {
    }

    public static void requestAuthCode(Context context) {
    }

    public static void createNewOrder(Context context, Order order, CreateOrderListener listener) {
    }

    public static void getServerTime(Context context, ServerTimeListener listener, boolean showProgress) {
    }

    public static JSONObject getOrderJSON(Order order) {
        return null;
    }

    public static void getAvailableCrews(Context context, Order order, AvailableCrewsListener listener) {
    }

    public static void getAvailableCrews(Context context, Order order, AvailableCrewsListener listener, boolean needProgress) {
    }

    public static void rejectOrder(Context context, String orderId, SimpleListener listener, String stateCode) {
    }

    public static void setOrderPayment(Context context, Order order, CheckForSuccessListener listener) {
    }

    public static void selectCrew(Context context, String orderId, int crewId, SelectCrewListener listener) {
    }
}
