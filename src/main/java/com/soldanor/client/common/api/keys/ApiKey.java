package com.soldanor.client.common.api.keys;

/**
 * An API key: customer id, app id, username and password joined by ':', for example
 * "acme:shop:user1:secret".
 */
public final class ApiKey {
  
  private final String[] fields;
  
  private ApiKey(String[] fields) {
    this.fields = fields;
  }
  
  /**
   * @throws IllegalArgumentException if the key does not hold four non-empty fields.
   */
  public static ApiKey parse(String key) throws IllegalArgumentException {
    String[] fields = key == null ? new String[0] : key.split(":", -1);
    if (fields.length != 4) {
      throw new IllegalArgumentException("invalid key: four fields expected");
    }
    for (String field : fields) {
      if (field.length() == 0) {
        throw new IllegalArgumentException("invalid key: empty field");
      }
    }
    return new ApiKey(fields);
  }
  
  public String customerId() {
    return fields[0];
  }
  
  public String appId() {
    return fields[1];
  }
  
  public String username() {
    return fields[2];
  }
  
  public String password() {
    return fields[3];
  }
}
