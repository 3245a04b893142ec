/*
 * Checks how Customization's static getters read a service's options object, with no server
 * involved. The options helper builds an instance through its declared constructor, puts the
 * parsed JSON in mData and stores the instance in the static mInstance, so every getter afterwards
 * reads that JSON. Each call replaces the previous options completely. That is why a later call
 * inside a test sees defaults for the keys it no longer sets.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import ru.zenrenix.tmtaxicaller.wrap.Customization.GeoCoding;

/**
 * The options object of a service as Customization reads it: ordinals, formats, defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {

    /** Puts an options object in place as a successful load would. */
    private static void options(String json) throws Exception {
        // The constructor and fields are reached by reflection, so renaming mData or mInstance
        // breaks these tests at run time, not at compile time.
        Constructor<Customization> constructor = Customization.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Customization customization = constructor.newInstance();
        Field data = Customization.class.getDeclaredField("mData");
        data.setAccessible(true);
        data.set(customization, new JSONObject(json));
        Field instance = Customization.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The receiver is null because mInstance is static.
        instance.set(null, customization);
    }

    @Test
    public void ordinalsAndFormats() throws Exception {
        // The numbers are read as enum positions: geocoding_source 3 gives LocalThanYandex,
        // map_type 5 gives _2Gis and work_status 2 gives Closed. Reordering an enum changes what
        // these numbers mean.
        options("{geocoding_source: 3, map_type: 5, work_status: 2, float_format: '%.2f',"
                + " currency_format: '%.0f ₽', min_searching_meters: 150.7, priority_city_list: ['Тула', 'Калуга']}");
        assertEquals(GeoCoding.Source.LocalThanYandex, GeoCoding.getSource());
        assertTrue(GeoCoding.useLocal() && GeoCoding.useYandex());
        assertEquals(Customization.MapType._2Gis, Customization.getMapType());
        assertTrue(Customization.isMapEnabled());
        assertEquals(Customization.ServiceStatus.Closed, Customization.getServiceStatus());
        // String.format here uses the default locale, so the expected "1,50" assumes a locale with
        // a decimal comma.
        assertEquals("1,50", String.format(Customization.getFloatFormat(), 1.5));
        assertEquals("12 ₽", String.format(Customization.getCurrencyFormat(), 12.0));
        // 150.7 comes back as exactly 150 with a zero delta, so the value is cut to a whole
        // number, not rounded.
        assertEquals(150, Customization.getMinSearchingMeters(), 0);
        assertEquals("[Тула, Калуга]", Customization.getPriorityCityList().toString());

        // 2GIS geocoding counts as neither local nor Yandex.
        options("{geocoding_source: 7}");
        assertFalse(GeoCoding.useLocal() || GeoCoding.useYandex());
    }

    @Test
    public void missingKeysGiveDefaults() throws Exception {
        options("{show_address_clarification_screen: true}");
        // Only one key is present, so each other getter falls back to its default.
        assertEquals(GeoCoding.Source.Yandex, GeoCoding.getSource());
        assertFalse(GeoCoding.useLocal());
        assertEquals(Customization.MapType.No, Customization.getMapType());
        assertFalse(Customization.isMapEnabled());
        assertEquals(Customization.ServiceStatus.OK, Customization.getServiceStatus());
        assertNull(Customization.getFloatFormat());
        assertTrue(Customization.getPriorityCityList().isEmpty());
        // The clarification screen has nothing to ask without apartment, entrance or comment.
        assertFalse(Customization.needShowAddressClarificationScreen());
        options("{show_address_clarification_screen: true, use_entrance: true}");
        // use_entrance alone is enough to make the clarification screen needed.
        assertTrue(Customization.needShowAddressClarificationScreen());
    }
}
