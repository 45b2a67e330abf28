/*
 * Tests EventSender on its own. It checks which application ids the constructor accepts. It also
 * checks that the count passed to onEntriesCollected decides whether a second upload follows, one
 * that fetches the events still held in the store.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import android.app.Application;

import com.soldanor.stubs.EventServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {
  
  private final Application app = RuntimeEnvironment.getApplication();
  private final EventStore store = new EventStore();
  
  @Test
  public void applicationIdIsTwoLowercaseSegmentsOfUpTo32() {
    // Accepted: segments of lowercase letters that may hold dots, digits and hyphens after the
    // first letter.
    new EventSender("http://127.0.0.1/", null, null, "my.app/prod-2", app, store);
    // Each of these is refused: an uppercase letter, three segments, an empty first segment, a
    // segment starting with a digit, and a 33-character segment.
    for (String id : new String[] { "MyApp/prod", "a/b/c", "/app", "a/2b",
        "a".repeat(33) + "/b" }) {
      assertThrows(id, IllegalArgumentException.class,
          () -> new EventSender("http://127.0.0.1/", null, null, id, app, store));
    }
  }
  
  @Test
  public void moreThan20EventsLeftAskForAnotherFlush() throws Exception {
    EventServer server = new EventServer(0, 204);
    EventSender sender = new EventSender(server.url(), null, null, "acme/shop", app, store);
    Event stored = new Event();
    stored.setEventType("stored");
    store.open();
    store.log(app, stored);
    store.close();
    Event sent = new Event();
    sent.setEventType("sent");
    
    // With 21 as the count, only the given batch is uploaded and nothing follows it.
    sender.onEntriesCollected(Collections.singletonList(sent), 21);
    assertNotNull(TestSupport.line(server.next(10000), "sent"));
    TestSupport.settle();
    assertNull(server.next(0));
    
    // With 22, a second upload follows, and it carries the event logged into the store.
    sender.onEntriesCollected(Collections.singletonList(sent), 22);
    assertNotNull(TestSupport.line(server.next(10000), "sent"));
    assertNotNull(TestSupport.line(server.next(10000), "stored"));
  }
}
