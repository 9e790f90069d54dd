/*
 * Holds one parameter's name and value as plain text, with no conversion to the parameter's type.
 */
package com.galnolix.acs.messaging.params;

/**
 * A parameter's name with its value as text.
 */
public class ParameterValueStruct {

  private final String name;
  private final String value;

  public ParameterValueStruct(final String name, final String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
