package ru.zenrenix.tmtaxicaller.gui.misc;

import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

/**
 * Holds no state. Only the nested interface is used.
 */
public class LocationEditWatcher {

    /**
     * The screen that an address search (AddressObservableFactory) reports to.
     */
    public interface ILocationEditWatcher {
        /**
         * The address as the screen holds it; typed text equal to it starts no search.
         */
        String onGetAddress();

        void onSetAddress(String address);

        /**
         * The chosen suggestion, null once the text no longer names a place.
         */
        void onLocationDefined(SuggestItem suggestItem);

        /**
         * The address is chosen: back to the screen that asked for it.
         */
        void returnAddressToMap();

        void onFinishGeocoding();

        /**
         * The icon of the field, hidden while a search runs.
         */
        ImageView onGetHiddingIcon();

        /**
         * The progress shown while a search runs.
         */
        View onGetAddressProgress();
    }
}
