/*
 * Checks LocationFetcher against Robolectric's location service. The callback records each
 * location it gets, or null when none is available. A request delivers only its first fix. At the
 * timeout with no fix, it reports the provider's last known location, or unavailable if there is
 * none. Calling stopUpdates before the timeout means no callback comes at all.
 */
package com.soldanor.client.android.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {
  
  /** What the fetcher reported: each location, and null for each notice of unavailability. */
  private final List<Location> reports = new CopyOnWriteArrayList<>();
  /**
   * Callbacks may add to the list on whatever thread the fetcher uses, and the copy-on-write list
   * lets the test thread poll it meanwhile.
   */
  private final LocationFetcher fetcher = new LocationFetcher(new LocationCallback() {
    @Override
    public void onLocation(Location location) {
      reports.add(location);
    }
    
    @Override
    public void onLocationUnavailable() {
      reports.add(null);
    }
  });
  private LocationManager manager;
  private ShadowLocationManager locations;
  
  @Before
  public void enableNetworkLocation() {
    manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    locations = shadowOf(manager);
    locations.setLocationEnabled(true);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
  }
  
  private static Location at(double latitude) {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    return location;
  }
  
  /**
   * Sleeps in 10 ms steps until count reports are in, giving up after 1000 tries (about 10
   * seconds) and leaving the assertions to fail.
   */
  private void awaitReports(int count) throws InterruptedException {
    for (int i = 0; i < 1000 && reports.size() < count; i++) {
      Thread.sleep(10);
    }
  }
  
  @Test
  public void aFreshFixIsDeliveredOnce() {
    fetcher.requestLocation(manager, LocationManager.NETWORK_PROVIDER, 60000);
    locations.simulateLocation(at(1));
    // Idling the main looper delivers each simulated fix. Only the first fix is reported, so the
    // second adds nothing.
    ShadowLooper.idleMainLooper();
    locations.simulateLocation(at(2));
    ShadowLooper.idleMainLooper();
    
    assertEquals(1, reports.size());
    assertEquals(1, reports.get(0).getLatitude(), 0);
  }
  
  @Test
  public void atTheTimeoutTheLastKnownLocationElseUnavailable() throws Exception {
    // A 10 ms timeout, with no fix and no last known location, yields one null report.
    fetcher.requestLocation(manager, LocationManager.NETWORK_PROVIDER, 10);
    awaitReports(1);
    assertEquals(1, reports.size());
    assertNull(reports.get(0));
    
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(3));
    fetcher.requestLocation(manager, LocationManager.NETWORK_PROVIDER, 10);
    awaitReports(2);
    assertEquals(3, reports.get(1).getLatitude(), 0);
  }
  
  @Test
  public void aStoppedRequestGetsNoTimeoutCallback() throws Exception {
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(3));
    fetcher.requestLocation(manager, LocationManager.NETWORK_PROVIDER, 50);
    fetcher.stopUpdates();
    // Waits well beyond the 50 ms timeout, even though a last known location exists, to show that
    // no callback arrives.
    Thread.sleep(300);
    
    assertTrue(reports.isEmpty());
  }
}
