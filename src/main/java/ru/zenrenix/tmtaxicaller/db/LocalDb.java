// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class LocalDb {
    public static LocalDb instance(Context context) {
        return null;
    }

    public static void checkLoad(Context context) {
    }

    public List<DbAndTMAddresses.AddressItem> getHouses(DbAndTMAddresses.Street street) throws IOException {
        return null;
    }

    public List<DbAndTMAddresses.AddressItem> getStreetsAndPOIsWithHeuristic(Context context, List<String> tokens, int maxCount) throws IOException {
        return null;
    }

    public List<DbAndTMAddresses.AddressItem> getStreetsAndPOIs(Context context, String text, int maxCount) {
        return null;
    }

    public List<DbAndTMAddresses.AddressItem> getNearest(double latitude, double longitude, double distance, int maxCount) throws IOException {
        return null;
    }
}
