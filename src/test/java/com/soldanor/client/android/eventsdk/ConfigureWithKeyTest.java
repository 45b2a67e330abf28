/*
 * Checks configure with an API key. A null context, an empty key and a three-field key each throw
 * IllegalArgumentException. A valid key sends the upload to /<customer>/<app>/append, with the
 * whole key in the x-avalanche-api-key header.
 */
package com.soldanor.client.android.eventsdk;

import static com.soldanor.client.android.eventsdk.TestSupport.KEY;
import static org.junit.Assert.*;

import android.app.Application;

import com.soldanor.stubs.EventServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigureWithKeyTest {
  
  @Test
  public void uploadGoesToCustomerAppWithTheKey() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventServer server = new EventServer(0, 204);
    assertThrows(IllegalArgumentException.class, () -> EventAPI.configure(null, server.url(), KEY));
    assertThrows(IllegalArgumentException.class, () -> EventAPI.configure(app, server.url(), ""));
    // Three colon-separated fields where four are required.
    assertThrows(IllegalArgumentException.class,
        () -> EventAPI.configure(app, server.url(), "acme:shop:user1"));
    
    EventAPI.configure(app, server.url(), KEY);
    EventAPI.openSession(app);
    EventAPI.flushEvents();
    
    EventServer.Upload upload = server.next(10000);
    // acme and shop are the customer and app fields of KEY, which is "acme:shop:user1:secret".
    assertEquals("/acme/shop/append", upload.path());
    assertEquals(KEY, upload.headers().get("x-avalanche-api-key"));
    // configure logs an event of its own, and this flush carries it.
    assertNotNull(TestSupport.line(upload, "com.soldanor.client.event.configure"));
  }
}
