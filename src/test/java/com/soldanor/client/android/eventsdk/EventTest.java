/*
 * Checks Event's binary record and its tab-separated text line. writeTo and readFrom round-trip
 * the fields. Quotes, tabs and '=' are escaped in the line, coordinates show one decimal, and
 * attributes stop at 255 pairs. Unknown protobuf fields are skipped when reading, and a truncated
 * record turns the event into an error marker.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
  
  private static Event read(byte[] record) throws IOException {
    Event event = new Event();
    event.readFrom(new ByteArrayInputStream(record));
    return event;
  }
  
  private static byte[] write(Event event) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    event.writeTo(out);
    return out.toByteArray();
  }
  
  @Test
  public void recordRoundTripAndTextLine() throws Exception {
    Event event = new Event();
    event.setEventType("tap\"x");
    event.setUserId("u1");
    event.setSessionId("s\t1");
    Map<String, String> pairs = new LinkedHashMap<>();
    pairs.put("k", "v=w");
    pairs.put("n", null);
    event.replaceAttributes(pairs);
    event.setTimestamp(9);
    // The columns are: quoted type, 0, timestamp 9, user, session, two empty location columns,
    // then key=value pairs. A '"', a tab or an '=' inside a string gets a backslash, and a null
    // value prints as empty.
    String line = "\"tap\\\"x\"\t0\t9\t\"u1\"\t\"s\\t1\"\t\t\t\"k=v\\=w\"\t\"n=\"";
    assertEquals(line, event.toString());
    
    Event copy = read(write(event));
    // The copy's timestamp is set again before the two lines are compared.
    copy.setTimestamp(9);
    assertEquals(line, copy.toString());
    
    // 37.7749 and -122.4194 come back as 37.8 and -122.4, rounded to one decimal.
    event.setLocation(37.7749, -122.4194);
    assertTrue(read(write(event)).toString().contains("\t37.8\t-122.4\t"));
  }
  
  @Test
  public void attributesStopAt255PairsAcrossCalls() {
    Map<String, String> own = new HashMap<>();
    Map<String, String> common = new HashMap<>();
    for (int i = 0; i < 250; i++) {
      own.put("o" + i, "");
      common.put("c" + i, "");
    }
    Event event = new Event();
    event.replaceAttributes(own);
    event.addAttributes(common);
    // There are 250 own and 250 common pairs. Seven fixed columns come before the pairs, and the
    // line holds only 255 pairs in total.
    assertEquals(255, event.toString().split("\t").length - 7);
  }
  
  @Test
  public void unknownFieldsAreSkipped() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CodedOutputStream coded = CodedOutputStream.newInstance(out);
    // Fields 9 and 7 leave no trace in the line, while fields 1 and 3 fill the type and session
    // columns.
    coded.writeString(9, "extra");
    coded.writeString(1, "tap");
    coded.writeDouble(7, 1.5);
    coded.writeString(3, "s1");
    coded.flush();
    
    assertEquals("\"tap\"\t0\t0\t\t\"s1\"\t\t\t", read(out.toByteArray()).toString());
  }
  
  @Test
  public void aBrokenRecordGivesTheDeserializeErrorMarker() throws Exception {
    byte[] record = write(new Event());
    // With its last three bytes cut off, the record makes readFrom throw IOException. The event
    // then reports the deserialize error type.
    byte[] broken = java.util.Arrays.copyOf(record, record.length - 3);
    Event event = new Event();
    
    assertThrows(IOException.class, () -> event.readFrom(new ByteArrayInputStream(broken)));
    assertTrue(event.toString().startsWith("\"com.soldanor.client.event.err.des\"\t"));
  }
}
