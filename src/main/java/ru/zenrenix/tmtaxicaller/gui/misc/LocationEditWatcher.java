// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

public class LocationEditWatcher {

    public interface ILocationEditWatcher {
        String onGetAddress();

        void onSetAddress(String address);

        void onLocationDefined(SuggestItem suggestItem);

        void returnAddressToMap();

        void onFinishGeocoding();

        ImageView onGetHiddingIcon();

        View onGetAddressProgress();
    }
}
