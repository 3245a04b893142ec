/*
 * Keeps the shipped address list in an SQLite database that one shared helper creates on first
 * open. onCreate reads the raw file line by line into three tables, and onUpgrade drops and
 * rebuilds them. Queries wrap rows into the address classes with the LocalDB source and geocoder.
 * Text search matches every word against a lower-cased search column, while the nearest search
 * takes a coordinate box from the database and then filters and sorts by true distance.
 */
package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * The address database on the device: streets, their houses and points of interest of the
 * service's cities, built on first use from the list shipped with the app (res/raw/addresses:
 * tab-separated lines "S city street lat lon", then "H number lat lon" for each house of that
 * street, and "P city name lat lon street house" for the points).
 */
public class LocalDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "addresses.db";
    /**
     * Raising this number makes the next open call onUpgrade, which rebuilds every table from the
     * raw list.
     */
    private static final int DB_VERSION = 1;

    private static LocalDb mInstance;

    private final Context mContext;

    private LocalDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    public static synchronized LocalDb instance(Context context) {
        // Holds the application context so the singleton does not keep an activity alive.
        if (mInstance == null)
            mInstance = new LocalDb(context.getApplicationContext());
        return mInstance;
    }

    /**
     * Builds the database if this is its first use.
     */
    public static void checkLoad(Context context) {
        // Opening the database runs onCreate when the file does not exist yet, so the whole list
        // is read on the calling thread.
        instance(context).getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE streets (name TEXT, city TEXT, lat REAL, lon REAL, search TEXT)");
        db.execSQL("CREATE TABLE houses (street TEXT, city TEXT, number TEXT, lat REAL, lon REAL)");
        db.execSQL("CREATE TABLE points (name TEXT, city TEXT, description TEXT, lat REAL, lon REAL, search TEXT)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                mContext.getResources().openRawResource(R.raw.addresses), "UTF-8"))) {
            // Fields of the latest S line; every H line belongs to it, so an H line before any S
            // line throws NullPointerException.
            String[] street = null;
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so a P line with an empty house still
                // has a seventh field.
                String[] fields = line.split("\t", -1);
                // Lines with any other first field, including empty lines, are skipped.
                switch (fields[0]) {
                    case "S":
                        street = fields;
                        // Coordinates go in as text; the REAL column affinity stores them as
                        // numbers, so the range queries compare numerically.
                        db.execSQL("INSERT INTO streets VALUES (?, ?, ?, ?, ?)",
                                new Object[]{fields[2], fields[1], fields[3], fields[4], searchText(fields[2], fields[1])});
                        break;
                    case "H":
                        db.execSQL("INSERT INTO houses VALUES (?, ?, ?, ?, ?)",
                                new Object[]{street[2], street[1], fields[1], fields[2], fields[3]});
                        break;
                    case "P":
                        // Street and house become the description: "Советская" and "5" give
                        // "Советская, 5", a street alone gives "Советская", and no street gives
                        // null.
                        String description = fields[5].isEmpty() ? null : fields[6].isEmpty() ? fields[5] : fields[5] + ", " + fields[6];
                        db.execSQL("INSERT INTO points VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[]{fields[2], fields[1], description, fields[3], fields[4], searchText(fields[2], fields[1])});
                        break;
                }
            }
        } catch (IOException e) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so this failure rolls the
            // tables back and the next open tries again.
            throw new IllegalStateException("The address list cannot be read", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS streets");
        db.execSQL("DROP TABLE IF EXISTS houses");
        db.execSQL("DROP TABLE IF EXISTS points");
        onCreate(db);
    }

    /**
     * What a search word is looked for in: the name and the city, in lower case.
     */
    private static String searchText(String name, String city) {
        // SQLite's LIKE ignores case only for ASCII, so Cyrillic matching relies on both this
        // column and the search words being lower-cased with the same default locale.
        return (name + " " + city).toLowerCase(Locale.getDefault());
    }

    /**
     * The houses of the street, in the order of their numbers.
     */
    public List<DbAndTMAddresses.AddressItem> getHouses(DbAndTMAddresses.Street street) throws IOException {
        List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
        // A null city becomes '', which makes the "? = ''" test true and drops the city filter.
        String city = street.getCity() != null ? street.getCity() : "";
        // Numbers sort by their leading integer, then as text: "10а", "2", "10" come out as 2, 10,
        // 10а.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT number, lat, lon FROM houses WHERE street = ? AND (? = '' OR city = ?) ORDER BY CAST(number AS INTEGER), number",
                new String[]{street.getName(), city, city})) {
            while (cursor.moveToNext())
                result.add(new DbAndTMAddresses.House(street, cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2)));
        }
        return result;
    }

    /**
     * Streets, then points, whose name or city holds every token, ignoring case.
     */
    public List<DbAndTMAddresses.AddressItem> getStreetsAndPOIsWithHeuristic(Context context, List<String> tokens, int maxCount) throws IOException {
        // Works on a copy because the list may be fixed-size, as the Arrays.asList from
        // getStreetsAndPOIs is, and removing from it would throw.
        List<String> words = new ArrayList<>(tokens);
        for (Iterator<String> iterator = words.iterator(); iterator.hasNext(); ) {
            if (iterator.next().trim().isEmpty())
                iterator.remove();
        }
        List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
        // No words would mean no filter at all, so an empty list is returned instead of every
        // street.
        if (words.isEmpty())
            return result;
        StringBuilder where = new StringBuilder();
        String[] args = new String[words.size()];
        // Two words give " WHERE search LIKE ? AND search LIKE ?", each bound to its lower-cased
        // word wrapped in %.
        for (int i = 0; i < args.length; i++) {
            where.append(i == 0 ? " WHERE" : " AND").append(" search LIKE ?");
            args[i] = "%" + words.get(i).trim().toLowerCase(Locale.getDefault()) + "%";
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name, city, lat, lon FROM streets" + where + " ORDER BY name", args)) {
            // Streets fill the result first; points get only the slots left under maxCount.
            while (result.size() < maxCount && cursor.moveToNext())
                result.add(new DbAndTMAddresses.Street(cursor.getString(0), cursor.getString(1), cursor.getDouble(2),
                        cursor.getDouble(3), SuggestItem.LOCAL_DB_TYPE, GeoUtils.GeocoderType.LocalDB));
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name, description, city, lat, lon FROM points" + where + " ORDER BY name", args)) {
            while (result.size() < maxCount && cursor.moveToNext())
                result.add(point(cursor));
        }
        return result;
    }

    /**
     * As getStreetsAndPOIsWithHeuristic, with the words of the text.
     */
    public List<DbAndTMAddresses.AddressItem> getStreetsAndPOIs(Context context, String text, int maxCount) {
        try {
            // Splits on runs of spaces, commas and dots: "Ленина, 12" gives "Ленина" and "12"; a
            // leading separator adds an empty token, which the heuristic drops.
            return getStreetsAndPOIsWithHeuristic(context, Arrays.asList(text.split("[\\s,.]+")), maxCount);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Houses and points within distance metres of the point, nearest first.
     */
    public List<DbAndTMAddresses.AddressItem> getNearest(double latitude, double longitude, double distance, int maxCount) throws IOException {
        // One degree of latitude is about 111320 m, so 500 m gives a delta of about 0.0045°.
        double latitudeDelta = distance / 111320;
        // Degrees of longitude shrink with cos(latitude); at 60° the delta doubles to about
        // 0.009°.
        double longitudeDelta = latitudeDelta / Math.cos(Math.toRadians(latitude));
        String[] box = new String[]{String.valueOf(latitude - latitudeDelta), String.valueOf(latitude + latitudeDelta),
                String.valueOf(longitude - longitudeDelta), String.valueOf(longitude + longitudeDelta)};
        List<DbAndTMAddresses.AddressItem> found = new ArrayList<>();
        // The join gives each house its street's own point for the parent; a house whose street
        // and city have no row in streets is left out.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT houses.street, houses.city, streets.lat, streets.lon, number, houses.lat, houses.lon"
                + " FROM houses JOIN streets ON streets.name = houses.street AND streets.city = houses.city"
                + " WHERE houses.lat BETWEEN ? AND ? AND houses.lon BETWEEN ? AND ?", box)) {
            while (cursor.moveToNext()) {
                DbAndTMAddresses.Street street = new DbAndTMAddresses.Street(cursor.getString(0), cursor.getString(1),
                        cursor.getDouble(2), cursor.getDouble(3), SuggestItem.LOCAL_DB_TYPE, GeoUtils.GeocoderType.LocalDB);
                found.add(new DbAndTMAddresses.House(street, cursor.getString(4), cursor.getDouble(5), cursor.getDouble(6)));
            }
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name, description, city, lat, lon FROM points"
                + " WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?", box)) {
            while (cursor.moveToNext())
                found.add(point(cursor));
        }
        GeoUtils.CommonGeoPoint center = new GeoUtils.CommonGeoPoint(latitude, longitude);
        List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
        for (DbAndTMAddresses.AddressItem item : found) {
            // The box corners lie farther than distance, so items outside the circle are dropped
            // here.
            if (GeoUtils.getDistanceInKm(center, item.getGeoPoint()) * 1000 <= distance)
                result.add(item);
        }
        GeoUtils.sortByDistances(result, center);
        // Copied so the caller gets an independent list rather than a view of result.
        return new ArrayList<>(result.subList(0, Math.min(result.size(), maxCount)));
    }

    /**
     * Both point queries select name, description, city, lat, lon in this order.
     */
    private static DbAndTMAddresses.POI point(Cursor cursor) {
        return new DbAndTMAddresses.POI(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3),
                cursor.getDouble(4), false, SuggestItem.LOCAL_DB_TYPE, GeoUtils.GeocoderType.LocalDB);
    }
}
