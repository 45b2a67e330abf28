/*
 * Checks logEvent. A valid name returns true and is uploaded with its pair escaped and a timestamp
 * taken during the call. An empty name, a 65-character name or a name starting with a digit
 * returns false and stores nothing.
 */
package com.soldanor.client.android.eventsdk;

import static com.soldanor.client.android.eventsdk.TestSupport.KEY;
import static org.junit.Assert.*;

import android.app.Application;

import com.soldanor.stubs.EventServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogEventTest {
  
  @Test
  public void validEventArrivesEscapedAndInvalidNamesStoreNothing() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventServer server = new EventServer(0, 204);
    EventAPI.configure(app, server.url(), KEY);
    EventAPI.openSession(app);
    
    long before = System.currentTimeMillis();
    assertTrue(EventAPI.logEvent("Tap.one_2-x", Collections.singletonMap("a=b", "c\td")));
    long after = System.currentTimeMillis();
    assertFalse(EventAPI.logEvent("", null));
    assertFalse(EventAPI.logEvent("t".repeat(65), null));
    assertFalse(EventAPI.logEvent("1tap", null));
    EventAPI.flushEvents();
    
    EventServer.Upload upload = server.next(10000);
    String[] tap = TestSupport.line(upload, "Tap.one_2-x");
    // Column 7 is the first pair. The '=' in the key and the tab in the value are each
    // backslash-escaped.
    assertEquals("\"a\\=b=c\\td\"", tap[7]);
    long timestamp = Long.parseLong(tap[2]);
    // before and after bracket the logEvent call, so the stamp must be taken while logging.
    assertTrue(before <= timestamp && timestamp <= after);
    // configure, openSession, the event and flushEvents
    assertEquals(4, upload.lines().size());
  }
}
