/*
 * Receives a batch of stored events together with the store's total count.
 */
package com.soldanor.client.android.eventsdk;

import java.util.List;

interface EntryCallback {
  
  public void onEntriesCollected(List<Event> entries, long logsInDb);
}
