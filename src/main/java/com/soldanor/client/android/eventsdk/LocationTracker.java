/*
 * Requests a coarse, low-power location fix through LocationFetcher, but only when the device
 * settings allow some location provider. The fetcher reports back through onLocation or
 * onLocationUnavailable, and either callback sets lastLocation, which getLastLocation returns. A
 * timeout or a missing provider clears it to null.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.soldanor.client.android.location.LocationCallback;
import com.soldanor.client.android.location.LocationFetcher;

/**
 * Obtains a coarse device location fix if location is enabled in device
 * settings.
 * 
 */
class LocationTracker implements LocationCallback {
  
  private static final String TAG = LocationTracker.class.getSimpleName();
  private static final boolean debugEnabled = Log.isLoggable(TAG, Log.DEBUG);
  
  private final LocationFetcher locationFetcher;
  private final LocationManager locationManager;
  private final Context context;
  
  private Location lastLocation = null;
  
  // constructor
  LocationTracker(final Context context) {
    this.context = context;
    this.locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
    
    // using helper to manage timeouts
    this.locationFetcher = new LocationFetcher(LocationTracker.this);
  }
  
  void requestLocation() {
    // check if location is enabled in device settings
    if (isLocationEnabled()) {
      // The fix request times out after 60,000 ms.
      requestLocationWithTimeout(60 * 1000);
    }
  }
  
  @Override
  public void onLocation(Location location) {
    this.lastLocation = location;
  }
  
  Location getLastLocation() {
    return lastLocation;
  }
  
  @Override
  public void onLocationUnavailable() {
    // Clearing the location means callers never get a stale fix after a timeout.
    lastLocation = null;
    if (debugEnabled) {
      Log.d(TAG, "Location fix timeout");
    }
  }
  
  private void requestLocationWithTimeout(long timeout) {
    
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    String bestProvider = null;
    
    if (this.locationManager != null) {
      // Passing true restricts the choice to enabled providers; a null result means none fits.
      bestProvider = locationManager.getBestProvider(criteria, true);
    }
    
    if (bestProvider != null) {
      locationFetcher.requestLocation(this.locationManager, bestProvider, timeout);
    } else {
      onLocationUnavailable();
    }
  }
  
  boolean isLocationEnabled() {
    String s = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    // The setting holds a comma-separated list of allowed providers; an empty or missing value
    // counts as disabled.
    return (s != null && s.length() > 0);
  }
  
}
