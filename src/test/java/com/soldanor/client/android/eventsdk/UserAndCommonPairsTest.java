/*
 * Checks the user id, partner id and common pairs. setPartnerId before configure throws
 * IllegalStateException. The user id lands escaped in column 3. The event's own pair comes before
 * the common pairs, and the partner id travels Base64-encoded in a header.
 */
package com.soldanor.client.android.eventsdk;

import static com.soldanor.client.android.eventsdk.TestSupport.KEY;
import static org.junit.Assert.*;

import android.app.Application;
import android.util.Base64;

import com.soldanor.stubs.EventServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAndCommonPairsTest {
  
  @Test
  public void userPartnerAndCommonPairsAreSent() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EventServer server = new EventServer(0, 204);
    assertThrows(IllegalStateException.class, () -> EventAPI.setPartnerId("p1"));
    
    EventAPI.configure(app, server.url(), KEY);
    EventAPI.setUserId("u\t1");
    EventAPI.setPartnerId("p1");
    EventAPI.setCommonKeyValuePair("c", "1");
    EventAPI.setCommonKeyValuePair("d", "2");
    // A null value is kept as an empty one, while removing "d" drops that pair, leaving "c" and
    // "e".
    EventAPI.setCommonKeyValuePair("e", null);
    EventAPI.removeCommonKeyValuePair("d");
    EventAPI.openSession(app);
    EventAPI.logEvent("tap", Collections.singletonMap("k", "v"));
    EventAPI.flushEvents();
    
    EventServer.Upload upload = server.next(10000);
    String[] tap = TestSupport.line(upload, "tap");
    assertEquals("\"u\\t1\"", tap[3]);
    // The own pair k=v comes first, then the common pairs in the order they were set, with null
    // shown as "e=".
    assertEquals(Arrays.asList("\"k=v\"", "\"c=1\"", "\"e=\""),
        Arrays.asList(tap).subList(7, tap.length));
    // The x-avalanche-field-partner_id header must decode from Base64 to p1.
    String partner = upload.headers().get("x-avalanche-field-partner_id");
    assertEquals("p1", new String(Base64.decode(partner, Base64.DEFAULT)));
  }
}
