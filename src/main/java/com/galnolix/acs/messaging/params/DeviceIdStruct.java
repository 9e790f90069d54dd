/*
 * Holds the serial number read from an Inform's DeviceId, the only part of that identity the code
 * keeps.
 */
package com.galnolix.acs.messaging.params;

/**
 * Identifies the CPE that sent an Inform.
 */
public class DeviceIdStruct {

  private final String serialNumber;

  public DeviceIdStruct(final String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getSerialNumber() {
    return serialNumber;
  }
}
