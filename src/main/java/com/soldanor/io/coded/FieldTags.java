package com.soldanor.io.coded;

import com.google.protobuf.WireFormat;

/**
 * Splits a field tag into its parts.
 */
public final class FieldTags {
  
  private FieldTags() {
  }
  
  public static int getFieldNumber(int tag) {
    return WireFormat.getTagFieldNumber(tag);
  }
}
