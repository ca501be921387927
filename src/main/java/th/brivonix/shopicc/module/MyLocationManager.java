/*
 * Keeps one process-wide holder of the device's latest location. requestUpdateLocation registers a
 * GPS listener and, while no position is known, seeds one from the newer last-known GPS or network
 * fix. The listener stores the first fix it gets and then unregisters itself. getLocation returns
 * the result, which can still be null.
 */
package th.brivonix.shopicc.module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import th.brivonix.shopicc.ASLog;

public class MyLocationManager {
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOGV = true;
	private static final String TAG = "MyLocationManager";
	
	private static MyLocationManager mInstance;
	private LocationManager mLocationManager;
	private Location mLocation;
	private Context mContext;
	private float mLat = 0.0f;
	private float mLon = 0.0f;
	
	private MyLocationManager(Context context){
		this.mContext = context;
	}

	/**
	 * The context from the first call is kept for the life of the instance, and later arguments
	 * are ignored.
	 */
	public static MyLocationManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new MyLocationManager(context);
		}
		return mInstance;
	}
	
	public void requestUpdateLocation(){
		if(LOGV && ENABLE_LOG){
			ASLog.v(TAG, "register location...");
		}
		
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Updates have no minimum time interval but need at least 50 metres of movement between
		// fixes.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,50,mLocationListener);
		
		// && binds tighter than ||, so the location is seeded when there is none, or when both
		// coordinates are exactly zero.
		if(mLocation == null || mLat == 0.0f && mLon == 0.0f){
			if(LOGV && ENABLE_LOG){
				ASLog.v(TAG, "createJsonData # Lat Lon is 0.0f");
			}
			mLocation = getLastBestLocation();
			if(mLocation != null){
				mLat = (float) mLocation.getLatitude();
				mLon = (float) mLocation.getLongitude();				
			}
		}
	}
	
	private Location getLastBestLocation() {
		Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	    long GPSLocationTime = 0;
	    if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

	    long NetLocationTime = 0;

	    if (null != locationNet) {
	        NetLocationTime = locationNet.getTime();
	    }

	    // GPS is chosen only when it is strictly newer: GPS at 5000 ms and network at 3000 ms
	    // gives 2000 > 0, so GPS wins. Equal times or a missing GPS fix fall to the network
	    // result, which is null when neither provider has a fix.
	    if ( 0 < GPSLocationTime - NetLocationTime ) {
	        return locationGPS;
	    }
	    else {
	        return locationNet;
	    }
	}
		
	public void removeUpdateLocation(){
		if(mLocationManager != null){
			mLocationManager.removeUpdates(mLocationListener);
		}
	}
	
	private final LocationListener mLocationListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			if(LOGV && ENABLE_LOG){
				ASLog.v(TAG, "onLocationChanged # ENTER...");
			}
			mLocation = location;
			mLat = (float) location.getLatitude();
			mLon = (float) location.getLongitude();
			// Unregisters after the first fix, so each requestUpdateLocation call delivers at most
			// one update.
			removeUpdateLocation();
			if(LOGV && ENABLE_LOG){
				ASLog.v(TAG, "onLocationChanged # lat:%s, lon: %s", mLat, mLon);
				ASLog.v(TAG, "onLocationChanged # EXIT...");
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			//do nothing			
		}

		@Override
		public void onProviderEnabled(String provider) {
			//do nothing
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			//do nothing			
		}
	};
	
	public Location getLocation(){
		return mLocation;
	}
	
}
