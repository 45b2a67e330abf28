/*
 * Exercises EventDatabase directly on Robolectric's SQLite. The three events have timestamps out
 * of insertion order, so the tests can tell read order (insertion) apart from delete order (oldest
 * timestamp). One test alters a row's checksum by hand and expects an error-marker event in that
 * row's place.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {
  
  private final Application app = RuntimeEnvironment.getApplication();
  private final EventDatabase store = new EventDatabase();
  private final List<Event> inserted = new ArrayList<>();
  
  /** Inserts events "b", "a" and "c", stamped 200, 100 and 300. */
  @Before
  public void insertThreeEvents() {
    store.open(app);
    String[] types = { "b", "a", "c" };
    for (int i = 0; i < types.length; i++) {
      Event event = new Event();
      event.setEventType(types[i]);
      event.setTimestamp(new long[] { 200, 100, 300 }[i]);
      store.insert(event);
      inserted.add(event);
    }
  }
  
  /**
   * Reads up to max events and keeps the first tab-separated column of each line, which is the
   * quoted event type. With -1 all three come back and with 0 none do.
   */
  private List<String> types(int max) {
    List<String> types = new ArrayList<>();
    for (Event event : store.readEvents(max)) {
      types.add(event.toString().split("\t")[0]);
    }
    return types;
  }
  
  @Test
  public void readsInInsertionOrderUpToTheLimit() {
    assertEquals(Arrays.asList("\"b\"", "\"a\"", "\"c\""), types(-1));
    assertEquals(Arrays.asList("\"b\"", "\"a\""), types(2));
    assertEquals(Arrays.asList(), types(0));
  }
  
  @Test
  public void removesByIdAndDropsTheOldestByTimestamp() {
    // Removes "c" by its id. Of the two left, "a" has the oldest timestamp (100), so
    // deleteOldestEvents(1) drops it and only "b" remains.
    store.removeEvents(new long[] { inserted.get(2).getId() });
    assertEquals(2, store.getSize());
    store.deleteOldestEvents(1);
    assertEquals(Arrays.asList("\"b\""), types(-1));
    assertEquals(1, store.getSize());
  }
  
  @Test
  public void aChecksumMismatchGivesTheCrcErrorMarker() {
    // The store is closed, the row's tchecksum is raised by one through a separate connection to
    // the same database file, and then the store is reopened.
    store.close();
    SQLiteDatabase db = SQLiteDatabase.openDatabase(
        app.getDatabasePath("cmcalClientLoggingDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    db.execSQL("update EVENTSTORE set tchecksum = tchecksum + 1 where _id = ?",
        new Object[] { inserted.get(1).getId() });
    db.close();
    store.open(app);
    
    assertEquals(Arrays.asList("\"b\"", "\"com.soldanor.client.event.err.crc\"", "\"c\""), types(-1));
  }
}
