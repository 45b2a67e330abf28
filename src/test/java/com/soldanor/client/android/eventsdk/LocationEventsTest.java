/*
 * Checks that with location logging switched on before configure, an event logged after a network
 * fix carries that fix in its latitude and longitude columns, rounded to one decimal place.
 */
package com.soldanor.client.android.eventsdk;

import static com.soldanor.client.android.eventsdk.TestSupport.KEY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.soldanor.stubs.EventServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationEventsTest {
  
  @Test
  public void eventsCarryTheLastLocationRounded() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric's location service is enabled with the network provider on, so a fix can be
    // simulated for that provider.
    ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
    locations.setLocationEnabled(true);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    EventServer server = new EventServer(0, 204);
    EventAPI.logLocationWithEvents(true);
    EventAPI.configure(app, server.url(), KEY);
    
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(37.7749);
    fix.setLongitude(-122.4194);
    locations.simulateLocation(fix);
    // Idles the main looper so the simulated fix is delivered before the event is logged.
    ShadowLooper.idleMainLooper();
    EventAPI.openSession(app);
    EventAPI.logEvent("here", null);
    EventAPI.flushEvents();
    
    String[] here = TestSupport.line(server.next(10000), "here");
    // Columns 5 and 6 hold latitude and longitude: 37.7749 shows as 37.8 and -122.4194 as -122.4.
    assertEquals("37.8", here[5]);
    assertEquals("-122.4", here[6]);
  }
}
