/*
 * Checks sessions through EventAPI. Logging before openSession throws IllegalStateException.
 * Events in a session carry its UUID-shaped id in column 4, and closeSession, being the last
 * close, uploads with flush reason LAST_SCLOSE.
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
public class SessionTest {
  
  @Test
  public void eventsCarryTheSessionAndTheLastCloseFlushes() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventServer server = new EventServer(0, 204);
    EventAPI.configure(app, server.url(), KEY);
    assertThrows(IllegalStateException.class, () -> EventAPI.logEvent("tap", null));
    
    EventAPI.openSession(app);
    EventAPI.logEvent("tap", null);
    EventAPI.closeSession(app);
    
    EventServer.Upload upload = server.next(10000);
    assertEquals("LAST_SCLOSE", TestSupport.flushReason(upload));
    String session = TestSupport.line(upload, "tap")[4];
    // The id is quoted and is 36 characters of lowercase hex digits and hyphens.
    assertTrue(session.matches("\"[0-9a-f-]{36}\""));
    assertEquals(session, TestSupport.line(upload, "com.soldanor.client.event.closeSession")[4]);
    // configure was logged before any session was open, so its session column is empty.
    assertEquals("", TestSupport.line(upload, "com.soldanor.client.event.configure")[4]);
  }
}
