/*
 * Loads the bundled address database with checkLoad before taking the instance. It then checks a
 * search by part of a street name, the house count of the street found, and a nearest-address
 * lookup by coordinates.
 */
package ru.zenrenix.tmtaxicaller.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The address database built from the list shipped with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void findsStreetByPartOfItsNameAndNearestHouse() throws Exception {
        LocalDb.checkLoad(mContext);
        LocalDb db = LocalDb.instance(mContext);

        // The lowercase fragment is part of the street's full name, and even with a limit of 10
        // the search must give a single hit.
        List<DbAndTMAddresses.AddressItem> found = db.getStreetsAndPOIs(mContext, "советск", 10);
        assertEquals(1, found.size());
        assertEquals("улица Советская", found.get(0).toString());
        assertEquals("Тула", found.get(0).getCity());
        assertEquals(110, db.getHouses((DbAndTMAddresses.Street) found.get(0)).size());

        // 10 m from house 12 of проспект Ленина; the houses beside it are 25 m away.
        List<DbAndTMAddresses.AddressItem> nearest = db.getNearest(54.19056, 37.6124, 100, 5);
        // The nearest item comes first in the result, and here it is a house rather than a street.
        assertEquals("проспект Ленина, 12", nearest.get(0).toString());
        assertEquals(DbAndTMAddresses.AddressType.House, nearest.get(0).getType());
    }
}
