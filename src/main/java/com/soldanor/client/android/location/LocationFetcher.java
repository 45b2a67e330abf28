package com.soldanor.client.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fetches the current location, with a specified timeout. If a fresh location is not available 
 * the last known location is returned instead, unless one is not available either.
 */
public class LocationFetcher implements LocationListener {
  /**
   * Set while a request is pending and cleared by the first location update or stopUpdates, which
   * the timeout task calls too; non-null means the timeout fallback can still fire.
   */
  private Timer timeoutTimer;
  private final LocationCallback listener;
  private LocationManager locationManager;
  /**
   * Guards removeUpdates so that the several paths that stop updates can each call stopUpdates
   * without removing the listener twice.
   */
  private boolean locationRequested;
  
  public LocationFetcher(LocationCallback callback) {
    listener = callback;
  }
  
  /**
   * Start location updates
   * @param locationManager Instance of the Android LocationManager.
   * @param provider The location provider to use for location updates.
   * @param timeout Time in milliseconds to wait for a fresh location before returning
   * the last known location.
   * 
   * Note: This can be called from any thread
   */
  public synchronized void requestLocation(LocationManager locationManager, 
          final String provider, final long timeout) {
    this.locationManager = locationManager;
    locationRequested = true;
    // Zero minimum time and distance ask for the first fix as soon as the provider has one;
    // updates are delivered on the main looper whatever the calling thread.
    locationManager.requestLocationUpdates(provider, 0 ,0, 
            this, Looper.getMainLooper());
    
    // Create a timer to return the last known location if the
    // timeout expires
    final Timer timer = new Timer();
    TimerTask task = new TimerTask(){
      
      // Runs on the Timer's own thread, not the main looper, so it reaches the shared state
      // under the fetcher's lock.
      @Override
      public void run() {
        synchronized (LocationFetcher.this) {
          // A fresh fix, stopUpdates or a newer request that came first has ended this one.
          if (timeoutTimer != timer) {
            return;
          }
          // Also cancels this timer, so its thread ends once the task returns.
          stopUpdates();
        }
        
        // Falls back to the provider's cached fix; a null result is reported as unavailable rather
        // than passed on.
        Location location = LocationFetcher.this.locationManager.getLastKnownLocation(provider);
        if (location != null) {
          if (listener != null) {
            listener.onLocation(location);
          }
        } else {
          if (listener != null) {
            listener.onLocationUnavailable();
          }
        }
      }
      
    };
    // One-shot Timer per request; a second call before the first finishes cancels the older one.
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
    }
    timeoutTimer = timer;
    timeoutTimer.schedule(task, timeout);
  }
  
  /**
   * Stop location updates.
   * 
   * Note: This can be called from any thread
   */
  public synchronized void stopUpdates() {
    if (locationRequested) {
      locationRequested = false;
      locationManager.removeUpdates(this);
      // A timer still pending here is cancelled, so its task delivers nothing later.
      if (timeoutTimer != null) {
        timeoutTimer.cancel();
        timeoutTimer = null;
      }
    }
  }

  @Override
  public synchronized void onLocationChanged(Location location) {
    // A fix that comes after the timeout task or stopUpdates has ended the request is dropped.
    if (!locationRequested) {
      return;
    }
    // Cancelling first stops the timeout task from also delivering a last known location after
    // this fresh one.
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer = null;
    }
    if (location != null) {
      if (listener != null) {
        listener.onLocation(location);
      }
    }
    // Only the first fix is wanted, so updates stop after delivery.
    stopUpdates();
  }

  @Override
  public void onProviderDisabled(String provider) {
    stopUpdates();
    if (listener != null) {
      listener.onLocationUnavailable();
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
    // Ignored
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // Either state is reported as unavailable and ends the request; AVAILABLE changes are ignored.
    if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
      stopUpdates();
      if (listener != null) {
        listener.onLocationUnavailable();
      }
    }
  }
}
