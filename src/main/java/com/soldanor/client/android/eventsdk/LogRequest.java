/*
 * Bundles one request for the logging worker: the request type, its event or list of events to
 * remove, the collection count and the callback. Each request carries the Context it was made
 * with.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a request made to logging API
 * 
 */
class LogRequest {
  
  /**
   * Indicates type of request depending on action
   * 
   * @see #LOG_ENTRY
   * @see #COLLECT_LOG_ENTRIES
   * @see #REMOVE_LOG_ENTRIES
   * @see #FLUSH_CHECK
   */
  public static enum RequestType {
    LOG_ENTRY, COLLECT_LOG_ENTRIES, REMOVE_LOG_ENTRIES, FLUSH_CHECK
  }
  
  private final Context context;
  private final RequestType type;
  private final Event entry;
  private final EntryCallback callback;
  private final int count;
  /**
   * This list is never null; the constructor copies the caller's list into it, so later changes to
   * the caller's list do not affect the request.
   */
  private final List<Event> removeEntries = new ArrayList<Event>();
  
  LogRequest(Context context, RequestType type, Event entry,
      List<Event> entries, EntryCallback callback, int count) {
    
    // A Context is required for every request type, so log, removeEntries and the others throw
    // when given null.
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    this.context = context;
    
    this.type = type;
    this.entry = entry;
    if (entries != null) {
      this.removeEntries.addAll(entries);
    }
    this.callback = callback;
    // count is the collection limit for COLLECT_LOG_ENTRIES, 1 for FLUSH_CHECK and 0 otherwise.
    this.count = count;
  }
  
  Context getContext() {
    return context;
  }
  
  RequestType getType() {
    return type;
  }
  
  Event getEntry() {
    return entry;
  }
  
  List<Event> getRemoveEntries() {
    return removeEntries;
  }
  
  int getCount() {
    return count;
  }
  
  /**
   * Forwards the collected batch to the callback; requests made without a callback ignore it.
   */
  void deliver(final List<Event> entries, final long logsInDb) {
    if (this.callback != null) {
      this.callback.onEntriesCollected(entries, logsInDb);
    }
  }
  
  @Override
  public String toString() {
    
    StringBuilder builder = new StringBuilder();
    builder.append("LoggingRequest [");
    builder.append("m_type=");
    builder.append(this.type);
    if (this.entry != null) {
      builder.append(", m_logEntry=");
      builder.append(this.entry.getTimestamp());
    }
    builder.append(", m_cb=");
    builder.append(this.callback);
    // This is always true because the list is created at construction, so the size is always
    // printed.
    if (this.removeEntries != null) {
      builder.append(", m_removeLogEntries=");
      builder.append(this.removeEntries.size());
    }
    builder.append("]");
    return builder.toString();
  }
  
}
