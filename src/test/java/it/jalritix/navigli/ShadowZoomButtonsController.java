package it.jalritix.navigli;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric builds ZoomButtonsController without its zoom controls, so the calls that osmdroid's
 * MapView makes on every zoom change would fail; here they do nothing, as on a phone with the
 * controls hidden.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
