package it.jalritix.navigli;

/**
 * Callback for a new location, passed as two double values.
 */
public interface LocationManagerDelegate {
	void newLocation(double v1, double v2);
}
