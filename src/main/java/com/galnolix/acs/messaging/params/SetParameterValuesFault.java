/*
 * Holds one per-parameter entry of a CWMP Fault, so a caller can tell which parameter failed and
 * why, apart from the fault's overall code.
 */
package com.galnolix.acs.messaging.params;

/**
 * One parameter's entry in a Fault: the parameter's name and its own fault code and string.
 */
public class SetParameterValuesFault {

  private final String parameterName;
  /**
   * Boxed, so an entry built without a code holds null.
   */
  private final Integer faultCode;
  private final String faultString;

  public SetParameterValuesFault(final String parameterName, final Integer faultCode,
    final String faultString) {
    this.parameterName = parameterName;
    this.faultCode = faultCode;
    this.faultString = faultString;
  }

  public String getParameterName() {
    return parameterName;
  }

  public Integer getFaultCode() {
    return faultCode;
  }

  public String getFaultString() {
    return faultString;
  }
}
