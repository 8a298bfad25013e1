package com.evbenex.tcc.setup;

import com.evbenex.tcc.tfcloud.Ccm.TypedValue;

/**
 * A configuration key and its new value, as sent by the admin setup (JSON body) or by the cloud (TccInfo).
 */
public class TfConfigProperty {

  private String key;
  private String value;

  public TfConfigProperty() {
  }

  public TfConfigProperty(String key, TypedValue value) {
    this.key = key;
    switch (value.getType()) {
      case INT:
        this.value = String.valueOf(value.getIntValue());
        break;
      case BOOL:
        this.value = String.valueOf(value.getBoolValue());
        break;
      default:
        this.value = value.getStringValue();
    }
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
