package ru.zenrenix.tmtaxicaller.host;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host configuration: Robolectric's own shadow leaves the controller's views null, while osmdroid's MapView
 * enables the zoom buttons on every zoom and tile-source change. Registered in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

    /**
     * No-op, so MapView's calls never reach the null views the parent shadow leaves.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    /**
     * Also a no-op, for the same null views.
     */
    @Implementation
    protected void setVisible(boolean visible) {
    }
}
