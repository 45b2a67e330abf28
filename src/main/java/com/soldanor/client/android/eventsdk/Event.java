/*
 * Holds one event and converts it between a tagged binary record and a tab-separated text line.
 * writeTo and readFrom share the field numbers 1 type, 2 user id, 3 session, 4 attribute key
 * followed by an untagged value, 5 latitude and 6 longitude. Timestamp and sequence are not in
 * that record and are set through setters. A NaN coordinate means unset and is left out of both
 * forms. A failed read leaves the DESERIALIZE_ERROR marker as the type.
 */
package com.soldanor.client.android.eventsdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

/**
 * Class representing an event entry.
 * 
 */
class Event {
  
  private static final boolean debugEnabled = Log.isLoggable("Event",
      Log.DEBUG);
  
  /**
   * Reserved event type strings. toString returns the marker text, and that text is what gets
   * stored in eventType.
   */
  public static enum EntryMarker {
    
    // used to denote null value
    NULL_VALUE("com.soldanor.client.event.val.null"),
    // used if entry deserialization fails
    DESERIALIZE_ERROR("com.soldanor.client.event.err.des"),
    CRC_ERROR("com.soldanor.client.event.err.crc");
    
    private final String v;
    
    EntryMarker(String s) {
      v = s;
    }
    
    @Override
    public String toString() {
      return v;
    }
  }
  
  /**
   * The database row id, by which uploaded rows are deleted; not part of the record or the line.
   */
  private long id;
  private long timestamp;
  private long sequence;
  private String sessionId;
  
  private String eventType;
  private String userId;
  
  /**
   * Insertion order is kept, so attributes are written and printed in the order they were added.
   */
  private final LinkedHashMap<String, String> attributes;
  
  /**
   * NaN marks an unset coordinate; the constructor and readFrom start both coordinates as NaN.
   */
  private double latitude;
  private double longitude;
  
  // constructor
  
  Event() {
    this.timestamp = 0;
    this.sequence = 0;
    // The type starts as the NULL_VALUE marker, so every event has a type in both forms.
    this.eventType = EntryMarker.NULL_VALUE.toString();
    this.latitude = Double.NaN;
    this.longitude = Double.NaN;
    this.attributes = new LinkedHashMap<String, String>();
    resetTo(EntryMarker.NULL_VALUE, false);
  }
  
  // setters
  
  void setId(long id) {
    this.id = id;
  }
  
  void setTimestamp(long t) {
    this.timestamp = t;
  }
  
  void setSequence(long s) {
    this.sequence = s;
  }
  
  void setSessionId(String id) {
    this.sessionId = id;
  }
  
  // getters
  
  long getId() {
    return id;
  }
  
  long getTimestamp() {
    return timestamp;
  }
  
  long getSequence() {
    return sequence;
  }
  
  // entry data
  
  void setEventType(String eventType) {
    // A null type stores the NULL_VALUE marker and leaves the other data untouched, because
    // clearData is false.
    if (eventType == null)
      resetTo(EntryMarker.NULL_VALUE, false);
    else
      this.eventType = eventType;
  }
  
  void setUserId(String userId) {
    this.userId = userId;
  }
  
  void replaceAttributes(Map<String, String> attributes) {
    // The map is cleared first, so the 255-pair cap in addAttributes counts only the new pairs.
    this.attributes.clear();
    addAttributes(attributes);
  }
  
  void addAttributes(Map<String, String> entries) {
    
    if (entries == null)
      return;
    
    Set<String> keys = entries.keySet();
    // The count starts from the pairs already held, so the cap covers all calls together.
    int pairs = this.attributes.size();
    
    for (String key : keys) {
      
      // Example: with 250 pairs held and a 10-key map, only 5 are added. A key that is already
      // present is overwritten but still counts, so the loop can stop before 255 distinct keys are
      // reached.
      if (pairs >= 255) {
        break;
      }
      
      // Null keys are skipped and not counted; null values are stored as "".
      if (key != null) {
        String v = entries.get(key);
        if (v == null) {
          v = "";
        }
        this.attributes.put(key, v);
        ++pairs;
      }
    }
  }
  
  /**
   * Serialize this entry to output stream and flush it.
   * 
   * @param output OutputStream output stream (ignored if null)
   * @throws java.io.IOException if something goes wrong
   */
  void writeTo(OutputStream output) throws IOException {
    if (output != null) {
      
      CodedOutputStream out = CodedOutputStream.newInstance(output, 256);
      
      if (eventType != null)
        out.writeString(1, eventType);
      if (userId != null)
        out.writeString(2, userId);
      if (sessionId != null)
        out.writeString(3, sessionId);
      if (!Double.isNaN(latitude))
        out.writeDouble(5, latitude);
      if (!Double.isNaN(longitude))
        out.writeDouble(6, longitude);
      
      final Set<String> keys = attributes.keySet();
      
      for (String key : keys) {
        final String value = attributes.get(key);
        if (value != null && key != null) {
          // The key carries tag 4 and the value follows with no tag; readFrom depends on this and
          // reads two strings after tag 4.
          out.writeString(4, key);
          out.writeStringNoTag(value);
        }
      }
      
      // Both the coded stream and the underlying stream are flushed, so the record is fully
      // written when the method returns.
      out.flush();
      output.flush();
    }
  }
  
  /**
   * Set the type of this entry to the given marker, optionally clearing all
   * other entry data.
   * 
   * @param eventType EntryMarker
   * @param clearData boolean (true = also clear user id, session, attributes
   *          and location)
   */
  void resetTo(EntryMarker eventType, boolean clearData) {
    this.eventType = eventType.toString();
    // With true, all other data is cleared. The coordinates become 0, not NaN, so toString then
    // prints "0.0" instead of an empty column.
    if (clearData) {
      this.userId = "";
      this.sessionId = "";
      this.attributes.clear();
      this.latitude = 0;
      this.longitude = 0;
    }
  }
  
  /**
   * Read this entry from input stream. If read failed DESERIALIZE_ERROR type
   * will be set and IOException will be thrown.
   * 
   * @param input InputStream input stream
   * @throws java.io.IOException when read fails
   */
  void readFrom(InputStream input) throws IOException {
    
    if (input != null) {
      
      try {
        
        // Every field returns to its unset state, so values from an earlier read do not survive
        // when the record lacks them.
        resetTo(EntryMarker.NULL_VALUE, false);
        
        this.userId = null;
        this.sessionId = null;
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.attributes.clear();
        
        int tag = 0;
        final CodedInputStream in = CodedInputStream.newInstance(input);
        
        do {
          tag = in.readTag();
          
          // end of data
          if (tag == 0) {
            // Tag 0 marks the end of the record, and the read ends normally.
            return;
          }
          
          switch (WireFormat.getTagFieldNumber(tag)) {
            case 1:
              this.eventType = in.readString();
              break;
            case 2:
              this.userId = in.readString();
              break;
            case 3:
              this.sessionId = in.readString();
              break;
            case 4:
              String k = in.readString();
              String v = in.readString();
              this.attributes.put(k, v);
              break;
            case 5:
              this.latitude = in.readDouble();
              break;
            case 6:
              this.longitude = in.readDouble();
              break;
            default:
              // Unknown field numbers are skipped, so records with extra fields can still be read.
              in.skipField(tag);
              break;
          }
          
        } while (tag != 0);
        
      } catch (Exception e) {
        // On any failure the type becomes DESERIALIZE_ERROR, the other data is cleared, and only
        // the cause's text is kept in the IOException.
        resetTo(EntryMarker.DESERIALIZE_ERROR, true);
        throw new IOException(e.toString());
      }
    }
  }
  
  private void appendQuoted(StringBuilder sb, String str) {
    if (str != null) {
      // A null string adds nothing, which leaves an empty column between the tabs.
      sb.append('"').append(Checksum.escape(str)).append('"');
    }
  }
  
  @Override
  public String toString() {
    
    // Column order is type, sequence, timestamp, user id, session, latitude, longitude, then the
    // pairs. Example: type "tap", sequence 5, timestamp 9, with no user id, session or location
    // and one pair k=v, gives "tap" quoted, 5, 9, then five tabs and "k=v" quoted.
    final StringBuilder sb = new StringBuilder();
    
    appendQuoted(sb, this.eventType);
    sb.append('\t');
    sb.append(this.sequence);
    sb.append('\t');
    sb.append(this.timestamp);
    sb.append('\t');
    
    appendQuoted(sb, this.userId);
    
    sb.append('\t');
    appendQuoted(sb, this.sessionId);
    sb.append('\t');
    
    // latitude and longitude
    
    if (!Double.isNaN(this.latitude)) {
      sb.append(this.latitude);
    } else {
      sb.append("");
    }
    
    sb.append('\t');
    
    if (!Double.isNaN(this.longitude)) {
      sb.append(this.longitude);
    } else {
      sb.append("");
    }
    
    sb.append('\t');
    
    // add key=value pairs
    
    final Set<String> keys = this.attributes.keySet();
    boolean pairWritten = false;
    
    for (String key : keys) {
      
      if (pairWritten)
        sb.append('\t'); // delimiter
      
      // Key and value are escaped separately, so an '=' inside either becomes \= and the bare '='
      // between them remains the separator.
      sb.append('"').append(Checksum.escape(key)).append('=')
          .append(Checksum.escape(this.attributes.get(key))).append('"');
      
      pairWritten = true;
    }
    
    return sb.toString();
  }
  
  /**
   * Set location (latitude and longitude) for this entry. The location data
   * will be rounded to the nearest tenth of a degree.
   * 
   * @param lat double latitude
   * @param lon double longitude
   */
  void setLocation(double lat, double lon) {
    // Rounds to one decimal place. For example, 37.7749 becomes round(377.749)/10 = 37.8, and
    // -122.4194 becomes round(-1224.194)/10 = -122.4.
    this.latitude = Math.round(lat * 10) / 10d;
    this.longitude = Math.round(lon * 10) / 10d;
  }
  
}
