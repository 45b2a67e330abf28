package com.soldanor.client.android.eventsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldanor.stubs.EventServer;

import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests: waits for the SDK's own threads, and picks lines out of an upload. */
final class TestSupport {
  
  static final String KEY = "acme:shop:user1:secret";
  
  private TestSupport() {
  }
  
  /** Runs what is due on every looper, in rounds enough for a flush to reach the server. */
  static void settle() {
    for (int round = 0; round < 5; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
  }
  
  /** The columns of the upload's line of the given event type, or null when it has none. */
  static String[] line(EventServer.Upload upload, String type) {
    for (String line : upload.lines()) {
      if (line.startsWith('"' + type + '"')) {
        return line.split("\t", -1);
      }
    }
    return null;
  }
  
  /** The flush reason that the upload's flushEvents line carries. */
  static String flushReason(EventServer.Upload upload) {
    for (String column : line(upload, "com.soldanor.client.event.flushEvents")) {
      if (column.startsWith("\"f=")) {
        return column.substring(3, column.length() - 1);
      }
    }
    return null;
  }
}
