/*
 * Wraps the system LocationManager to check whether the network or GPS provider is enabled and to
 * request one fine-accuracy location fix. The fix is stored in SensorState.location, and the
 * handler given to the constructor receives an empty Message. So the handler has to read the
 * location from SensorState.
 */
package org.belvovia.altimeterpro.dialogs;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.belvovia.altimeterpro.model.SensorState;

public class LocationHelper {
	
	private static final String TAG = LocationHelper.class.getSimpleName();
	
	private Context context;
	private LocationManager locationManager;
	private Handler handler;
	private Looper looper;
	
	public LocationHelper(Context context, Handler handler) {
		this.context = context;
		// Captures the looper of the constructing thread; requestSingleUpdate delivers the
		// listener callbacks on it.
		this.looper = Looper.myLooper();
		this.handler = handler;
		
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE); 
	}
	
	public boolean isLocationEnabled() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
    		Log.d(TAG, "checkLocationProviders()");
    	}

    	boolean networkProvider =  locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	boolean gpsProvider =  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    	// True if either provider is on, so GPS off with network on still counts as enabled.
    	return (networkProvider || gpsProvider); 
	}
	
	public void requestLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationManager.requestSingleUpdate(criteria, new LocationListener() {
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			
			public void onLocationChanged(Location location) {
				if (location != null && Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("**** %1$f %2$f", location.getLatitude(), location.getLongitude()));
				}
				
				// update location in singleton instance
				if (location != null) {
					SensorState.getInstance().location = location;
				}
				
				// Sent even when location is null, so the handler is notified while SensorState
				// keeps the previous location.
				handler.sendMessage(new Message());
			}
		}, looper);
	}

}
