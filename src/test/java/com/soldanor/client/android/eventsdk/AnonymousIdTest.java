/*
 * Checks that EventAPI.getAnonymousId gives the same value on repeated calls, and that an upload
 * sends that value Base64-encoded in the x-avalanche-field-anon_id header.
 */
package com.soldanor.client.android.eventsdk;

import static com.soldanor.client.android.eventsdk.TestSupport.KEY;
import static org.junit.Assert.*;

import android.app.Application;
import android.util.Base64;

import com.soldanor.stubs.EventServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnonymousIdTest {
  
  @Test
  public void sameIdOnEveryCallAndInTheHeader() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Both calls come before configure, and they must agree.
    String id = EventAPI.getAnonymousId(app);
    assertEquals(id, EventAPI.getAnonymousId(app));
    
    EventServer server = new EventServer(0, 204);
    EventAPI.configure(app, server.url(), KEY);
    EventAPI.openSession(app);
    EventAPI.flushEvents();
    
    // The test waits up to 10 seconds for the upload. The header value is Base64, so it is decoded
    // before it is compared with the raw id.
    String header = server.next(10000).headers().get("x-avalanche-field-anon_id");
    assertEquals(id, new String(Base64.decode(header, Base64.DEFAULT)));
  }
}
