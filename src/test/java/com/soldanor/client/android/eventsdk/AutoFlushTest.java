/*
 * Checks timed flushing. An event logged in an open session is uploaded only after the clock moves
 * 180 seconds, and the upload gives TIME as its flush reason. An event logged while automatic
 * flushing is disabled stays stored, and goes up once flushing is enabled again and another 180
 * seconds pass.
 */
package com.soldanor.client.android.eventsdk;

import static com.soldanor.client.android.eventsdk.TestSupport.KEY;
import static com.soldanor.client.android.eventsdk.TestSupport.line;
import static com.soldanor.client.android.eventsdk.TestSupport.settle;
import static org.junit.Assert.*;

import android.app.Application;

import com.soldanor.stubs.EventServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AutoFlushTest {
  
  @Test
  public void flushes180SecondsAfterTheFirstUnflushedEventWhileEnabled() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventServer server = new EventServer(0, 204);
    EventAPI.configure(app, server.url(), KEY);
    EventAPI.openSession(app);
    EventAPI.logEvent("tap", null);
    settle();
    // next(0) polls without waiting, so null here means nothing went up before the clock moved.
    assertNull(server.next(0));
    
    // Moves Robolectric's clock forward, so the delayed flush comes due without a real wait.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(180));
    EventServer.Upload upload = server.next(10000);
    assertEquals("TIME", TestSupport.flushReason(upload));
    assertNotNull(line(upload, "tap"));
    settle();
    
    EventAPI.disableAutomaticFlushing();
    EventAPI.logEvent("quiet", null);
    // While flushing is disabled, the same 180 seconds must produce no upload at all.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(180));
    settle();
    assertNull(server.next(0));
    
    EventAPI.enableAutomaticFlushing();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(180));
    upload = server.next(10000);
    assertEquals("TIME", TestSupport.flushReason(upload));
    assertNotNull(line(upload, "quiet"));
  }
}
