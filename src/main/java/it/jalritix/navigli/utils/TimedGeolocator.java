/*
 * Gets one position with a time limit. getPositionWithTimeout schedules a timeout and starts the
 * location manager. The first of a location callback or the timeout stops the manager and reports
 * getCurrentLocationOrDefault, with a flag that says whether the position is a default.
 */
package it.jalritix.navigli.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import it.jalritix.navigli.LocationManagerDelegate;

import org.osmdroid.util.GeoPoint;

public class TimedGeolocator {
	
	private Context context;
	private GeolocationManager geoLocator;
	private TimedGeolocatorListener listener;
	
	/**
	 * A Handler made with no Looper binds to the creating thread's Looper, so the timeout runs on
	 * that thread.
	 */
	private Handler handler = new Handler();
	private Runnable onTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			
			geoLocator.stop();
			
			Log.d("TIMED_GEOLOCATOR", "Timeout fired.");
			
			// On timeout the flag is true unless the manager holds a non-default location.
			boolean isDefaultLocation = !geoLocator.hasNonDefaultLocation();
			
			sendPositionToListener(isDefaultLocation);
			
		}
	};	
	
	private LocationManagerDelegate onLocationChanged = new LocationManagerDelegate() {
		
		@Override
		public void newLocation(double lat, double lon) {
			
			Log.d("TIMED_GEOLOCATOR", "Got a new position before timeout.");
			
			// Cancelling the timeout keeps the listener from being called twice for one request.
			handler.removeCallbacks(onTimeoutTask);
			geoLocator.stop();
			
			sendPositionToListener(false);
			
		}
	};
	
	public TimedGeolocator(Context context) {
		
		this.context = context;
		this.geoLocator = GeolocationManager.getLocMan();
		this.geoLocator.setOnLocationChangedListener(onLocationChanged);
		
	}
	
	public boolean isProviderEnabled() {
		
		return geoLocator.isProviderEn(context);
		
	}
	
	public void getPositionWithTimeout (long millis, TimedGeolocatorListener listener) {
		
		// Calling again restarts the timer and replaces the listener.
		handler.removeCallbacks(onTimeoutTask);
		handler.postDelayed(onTimeoutTask, millis);
		
		this.listener = listener;
		geoLocator.start(context);
		
	}
	
	private void sendPositionToListener(boolean isDefaultLocation) {
		
		// A location that arrives before any listener is set is dropped.
		if (listener != null) {
			
			GeoPoint p = geoLocator.getCurrentLocationOrDefault();
			
			Log.d("TIMED_GEOLOCATOR", "Position: "+p.getLatitude()+", "+p.getLongitude());
			
			listener.onNewPosition(p, isDefaultLocation);
			
		}
		
	}
	
	public interface TimedGeolocatorListener {
		public void onNewPosition(GeoPoint position, boolean isDefaultLocation);
	}
	
}
