/*
 * Checks that configure alone uploads when the store already holds an event more than a day old.
 * The upload must carry the flush reason FLUSH_CHECK and that event with its original timestamp.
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
public class FlushCheckTest {
  
  @Test
  public void configureFlushesAStoreWhoseOldestEventIsOverADayOld() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventDatabase database = new EventDatabase();
    database.open(app);
    Event old = new Event();
    old.setEventType("old");
    // 25 hours in milliseconds is 25*60*60*1000 = 90,000,000, past the one-day mark.
    old.setTimestamp(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
    database.insert(old);
    database.close();
    
    EventServer server = new EventServer(0, 204);
    EventAPI.configure(app, server.url(), KEY);
    
    EventServer.Upload upload = server.next(10000);
    assertEquals("FLUSH_CHECK", TestSupport.flushReason(upload));
    assertEquals(Long.toString(old.getTimestamp()), TestSupport.line(upload, "old")[2]);
  }
}
