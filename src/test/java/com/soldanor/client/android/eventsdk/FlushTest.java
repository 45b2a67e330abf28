/*
 * Checks that sent events leave the store only on a 2xx answer. After a 204, "first" is not sent
 * again. An event refused with 500, and one logged while the server is down, stay stored and go up
 * together to a server restarted on the same port.
 */
package com.soldanor.client.android.eventsdk;

import static com.soldanor.client.android.eventsdk.TestSupport.KEY;
import static com.soldanor.client.android.eventsdk.TestSupport.line;
import static com.soldanor.client.android.eventsdk.TestSupport.settle;
import static org.junit.Assert.*;

import android.app.Application;

import com.soldanor.stubs.EventServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlushTest {
  
  @Test
  public void onlyA2xxAnswerRemovesTheSentEvents() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventServer server = new EventServer(0, 204);
    EventAPI.configure(app, server.url(), KEY);
    EventAPI.openSession(app);
    
    EventAPI.logEvent("first", null);
    EventAPI.flushEvents();
    assertNotNull(line(server.next(10000), "first"));
    settle();
    EventAPI.logEvent("second", null);
    EventAPI.flushEvents();
    EventServer.Upload upload = server.next(10000);
    assertNull(line(upload, "first"));
    assertNotNull(line(upload, "second"));
    settle();
    
    // status is volatile, so the server's handler thread answers the next request with 500.
    server.status = 500;
    EventAPI.logEvent("refused", null);
    EventAPI.flushEvents();
    assertNotNull(line(server.next(10000), "refused"));
    settle();
    // With the server stopped, this flush cannot connect, and settle lets the failed attempt run
    // out.
    server.stop();
    EventAPI.logEvent("offline", null);
    EventAPI.flushEvents();
    settle();
    
    // Takes the port after the last ':' of the base URL, so the new server listens where the SDK
    // is already configured to send.
    int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
    EventServer again = new EventServer(port, 204);
    EventAPI.flushEvents();
    upload = again.next(10000);
    assertNotNull(line(upload, "refused"));
    assertNotNull(line(upload, "offline"));
    assertNull(line(upload, "second"));
  }
}
