package com.soldanor.io.coded;

import java.io.IOException;
import java.io.InputStream;

import com.google.protobuf.CodedInputStream;

/**
 * Reads tagged fields (protobuf's wire format) from a stream; readTag returns 0 at the end.
 */
public final class FieldReader {
  
  private final CodedInputStream in;
  
  private FieldReader(CodedInputStream in) {
    this.in = in;
  }
  
  public static FieldReader newInstance(InputStream input) {
    return new FieldReader(CodedInputStream.newInstance(input));
  }
  
  public int readTag() throws IOException {
    return in.readTag();
  }
  
  public String readString() throws IOException {
    return in.readString();
  }
  
  public double readDouble() throws IOException {
    return in.readDouble();
  }
  
  public boolean skipField(int tag) throws IOException {
    return in.skipField(tag);
  }
}
