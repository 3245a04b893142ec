// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.db;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public class DbAndTMAddresses {

    public enum AddressType {
        Street,
        House,
        POI
    }

    public abstract static class AddressItem implements SuggestItem {
        public String getName() {
            return null;
        }

        public boolean containedIn(String text) {
            return false;
        }

        public AddressItem getParent() {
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
        public AddressType getType() {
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

    public static class Street extends AddressItem {
    }

    public static class House extends AddressItem {
        public boolean contains(String text) {
            return false;
        }
    }

    public static class POI extends AddressItem {
        public POI(String name, String description, double latitude, double longitude, boolean isFromMap,
                   String sourceType, GeoUtils.GeocoderType geocoderType) {
        }
    }
}
