/*
 * Checks configure with a URL, credentials and an application id. An ftp URL, or an id with an
 * uppercase letter, is refused. After one call succeeds, a second call with other values changes
 * nothing, so the upload goes to /acme/shop/append with no API key header.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import android.app.Application;

import com.soldanor.stubs.EventServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigureWithUrlTest {
  
  @Test
  public void firstValidConfigureTakesEffect() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventServer server = new EventServer(0, 204);
    assertThrows(IllegalArgumentException.class,
        () -> EventAPI.configure(app, "ftp://127.0.0.1/", "user1", "secret", "acme/shop"));
    assertThrows(IllegalArgumentException.class,
        () -> EventAPI.configure(app, server.url(), "user1", "secret", "Acme/shop"));
    
    EventAPI.configure(app, server.url(), "user1", "secret", "acme/shop");
    // This call has no effect, because the earlier valid call holds.
    EventAPI.configure(app, server.url(), "user2", "other", "other/app");
    EventAPI.openSession(app);
    EventAPI.flushEvents();
    
    EventServer.Upload upload = server.next(10000);
    assertEquals("/acme/shop/append", upload.path());
    assertNull(upload.headers().get("x-avalanche-api-key"));
  }
}
