/*
 * Checks SessionManager's session id. Opens and closes nest, so the id lasts until the last close.
 * Reopening keeps the old id under the default timeout, but gets a new id when the timeout is 0.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
  
  private final SessionManager sessions = new SessionManager();
  /**
   * Built with a timeout of 0, so reopening after a close must give a new id.
   */
  private final SessionManager noTimeout = new SessionManager(0);
  
  /** The last close flushes while automatic flushing is on, which needs a configured EventAPI. */
  @Before
  public void noAutomaticFlush() {
    EventAPI.disableAutomaticFlushing();
  }
  
  @Test
  public void theIdIsKeptWithinTheTimeoutOfTheLastCloseOnly() throws Exception {
    sessions.open();
    String id = sessions.getSessionId();
    sessions.close();
    sessions.open();
    assertEquals(id, sessions.getSessionId());
    
    noTimeout.open();
    id = noTimeout.getSessionId();
    noTimeout.close();
    // Lets 5 ms pass after the close, which is beyond a zero timeout.
    Thread.sleep(5);
    noTimeout.open();
    assertNotEquals(id, noTimeout.getSessionId());
  }
  
  @Test
  public void nestedOpensKeepTheSessionUntilTheLastClose() {
    sessions.open();
    sessions.open();
    sessions.close();
    assertNotNull(sessions.getSessionId());
    sessions.close();
    assertNull(sessions.getSessionId());
  }
}
