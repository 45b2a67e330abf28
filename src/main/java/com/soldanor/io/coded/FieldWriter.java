package com.soldanor.io.coded;

import java.io.IOException;
import java.io.OutputStream;

import com.google.protobuf.CodedOutputStream;

/**
 * Writes tagged fields (protobuf's wire format) to a stream.
 */
public final class FieldWriter {
  
  private final CodedOutputStream out;
  
  private FieldWriter(CodedOutputStream out) {
    this.out = out;
  }
  
  public static FieldWriter newInstance(OutputStream output, int bufferSize) {
    return new FieldWriter(CodedOutputStream.newInstance(output, bufferSize));
  }
  
  public void writeString(int fieldNumber, String value) throws IOException {
    out.writeString(fieldNumber, value);
  }
  
  public void writeStringNoTag(String value) throws IOException {
    out.writeStringNoTag(value);
  }
  
  public void writeDouble(int fieldNumber, double value) throws IOException {
    out.writeDouble(fieldNumber, value);
  }
  
  public void flush() throws IOException {
    out.flush();
  }
}
