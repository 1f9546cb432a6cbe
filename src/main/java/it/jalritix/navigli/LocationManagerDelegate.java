package it.jalritix.navigli;

/**
 * Callback for a new location.
 */
public interface LocationManagerDelegate {
	void newLocation(double latitude, double longitude);
}
