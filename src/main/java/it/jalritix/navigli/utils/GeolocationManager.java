package it.jalritix.navigli.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import it.jalritix.navigli.LocationManagerDelegate;

import org.osmdroid.util.GeoPoint;

public class GeolocationManager implements LocationListener {
	
	private static GeolocationManager mbLocationManager = null;
	
	// 5 sec
	private static final int REFRESH_TIME = 5000;
	/**
	 * In milliseconds, matching the difference of Location.getTime() values.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	public static final String TAG = GeolocationManager.class.getName();

	private LocationManagerDelegate delegate = null;
	private String provider;
	
	/**
	 * Created on first call; later calls return the same instance.
	 */
	public static GeolocationManager getLocMan() {
		if(mbLocationManager == null) {
			mbLocationManager = new GeolocationManager();
		}
		return mbLocationManager;
	}
    
    private Location lastKnownLocation;
    private LocationManager locationMan = null;
    private String gpsProvider   = LocationManager.GPS_PROVIDER;
    private String wirelessProvider = LocationManager.NETWORK_PROVIDER;
    
    private Context mCtx;
    private Criteria  criteria;
    
    private GeolocationManager() {}
    
    public void start(Context c) {
    	mCtx = c;
    	
    	// new API location
		criteria = new Criteria();
        //setting the accuracy to the highest one
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        //instantiate the location manager from the given context
        locationMan = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
        //gets the most suitable provider based on the criteria
        provider = locationMan.getBestProvider(criteria, true);
        // With every provider disabled there is none to listen to.
        if (provider == null) {
        	return;
        }
        // listen location updates from that provider, once every 5 seconds
        
        locationMan.requestLocationUpdates(provider, REFRESH_TIME, 0, this);
        lastKnownLocation = locationMan.getLastKnownLocation(provider);
        
        if (provider.equals(gpsProvider)){

        	locationMan.requestLocationUpdates(gpsProvider, REFRESH_TIME, 0, this);
            lastKnownLocation = locationMan.getLastKnownLocation(gpsProvider);

        }
        else if (provider.equals(wirelessProvider)){
            locationMan.requestLocationUpdates(wirelessProvider, REFRESH_TIME, 0, this);
            lastKnownLocation = locationMan.getLastKnownLocation(wirelessProvider);
        }
        
    	Log.d("Provider","start: lastKnownLocation = "+ (lastKnownLocation == null ? "NULL" : lastKnownLocation.toString()));
    }
    
    public void stop() {
    	if(locationMan != null) {
    		locationMan.removeUpdates(this);
    	}
    	Log.d("Provider","provider stopped");
    }

	public void onLocationChanged(Location location) {
		//we get location if it is NULL or better than previous one
        if(isBetterLocation(location, lastKnownLocation)) {
            this.lastKnownLocation = location;
        }
        
		// The delegate gets every fix, including ones isBetterLocation did not keep.
		if(delegate != null) {
			delegate.newLocation(location.getLatitude(), location.getLongitude());
		}
        
        // lastKnownLocation is non-null here: with no previous fix, isBetterLocation returns true
        // and stores the non-null incoming location.
        Log.d("Provider","provider: "+lastKnownLocation.getProvider()+" "+lastKnownLocation.toString());
	}

	public void onProviderDisabled(String disabledProvider) {
        Log.d("Provider", "Provider disabled " + disabledProvider);
        // Any enable or disable re-requests the best enabled provider and replaces
        // lastKnownLocation, possibly with null. With no provider left enabled nothing changes.
        String bestProvider = locationMan.getBestProvider(criteria, true);
        if (bestProvider == null) {
        	return;
        }
        locationMan.requestLocationUpdates(bestProvider, REFRESH_TIME, 0, this);
        lastKnownLocation = locationMan.getLastKnownLocation(bestProvider);
	}

	public void onProviderEnabled(String enabledProvider) {
		 Log.d("Provider", "Provider enabled " + enabledProvider);
		 String bestProvider = locationMan.getBestProvider(criteria, true);
		 locationMan.requestLocationUpdates(bestProvider, REFRESH_TIME, 0, this);
		 lastKnownLocation = locationMan.getLastKnownLocation(bestProvider);
		
	}

	public void onStatusChanged(String changedProvider, int status, Bundle extras) {
		
		Log.d("Provider", "Provider status changed "+changedProvider+" "+status+" "+extras);
		String provider = changedProvider;
		// The provider is re-chosen only when it becomes unusable; otherwise updates are requested
		// again from the provider that reported the change.
		if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE){
		  provider = locationMan.getBestProvider(criteria, true);
		}
		locationMan.requestLocationUpdates(provider, REFRESH_TIME, 0, this);
		// This replaces any fix already kept, and the result can be null.
		lastKnownLocation = locationMan.getLastKnownLocation(provider); //we set the lastknown location as we switch provider
	}

	public void setOnLocationChangedListener(LocationManagerDelegate locationManagerDelegate) {
		delegate = locationManagerDelegate;
	}

	/**
	 * This also replaces locationMan and checks GPS only, whatever provider start() chose.
	 */
	public boolean isProviderEn(Context context) {
		locationMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	
	/**
	 * Determines whether one Location reading is better than the current Location fix.
	 *
	 * @param location            The new Location that you want to evaluate.
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		// location is dereferenced below, so it must be non-null.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older.
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: timeDelta 150000 ms is over 120000 ms, so the new fix wins regardless of
		// accuracy.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer              = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location.
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, it must be worse.
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate   = accuracyDelta > 0;
		boolean isMoreAccurate   = accuracyDelta < 0;
		// Example: new 250 m vs current 30 m gives 220, so the new fix is rejected even from the
		// same provider unless it is over two minutes newer.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check whether the new location fix is from the same provider.
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
		                                            currentBestLocation.getProvider());

		// Determine if the new location fix is better to use.
		return isMoreAccurate                          || // if is more accurate then return true
				(isNewer && !isLessAccurate)               || // if is newer but not less accurate
				(isNewer && !isSignificantlyLessAccurate && isFromSameProvider);  // if is newer but not significantly less accurate from the same provider
	}

	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}
	
	/**
	 * True once any fix has been stored.
	 */
	public boolean hasNonDefaultLocation() {
		return (lastKnownLocation != null);
	}
	
	/**
	 * Returns current physical location or, if not available, some default.
	 *
	 * @return The current physical location or, if not available, some default.
	 */
	public GeoPoint getCurrentLocationOrDefault() {
		// Without a stored fix, fixed coordinates are returned instead.
		if (hasNonDefaultLocation()) {
			return new GeoPoint(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
		}
		// fixed default position
		return new GeoPoint(45.45977, 9.14492);
	}
}
