/*
 * Reads the CPE's Inform body and keeps only the serial number of its DeviceId, so a null
 * getDeviceId marks an Inform that named no device.
 */
package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.CPERequest;
import com.galnolix.acs.messaging.params.DeviceIdStruct;
import com.galnolix.acs.util.soap.SOAPUtils;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;

/**
 * Corresponds to Inform message from TR-069 specification. A CPE opens every session with it,
 * identifying itself by its DeviceId.
 * 
 */
public class Inform extends AbstractMessage implements CPERequest {

  /**
   * Null until a parse finds a DeviceId.
   */
  private DeviceIdStruct deviceId;

  public Inform() {
    super("Inform");
  }

  @Override
  protected void parseSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // Without a DeviceId, getDeviceId() stays null and the servlet answers 400.
    if (body.getElementsByTagNameNS("*", "DeviceId").getLength() == 0) {
      return;
    }
    // The check above searches descendants at any depth, but these lookups read direct children
    // only, so a DeviceId nested deeper, or one with no SerialNumber, throws SOAPException here.
    final String serialNumber = SOAPUtils.getChildElement(
      SOAPUtils.getChildElement(body, "DeviceId"), "SerialNumber").getValue();
    deviceId = new DeviceIdStruct(serialNumber);
  }

  public DeviceIdStruct getDeviceId() {
    return deviceId;
  }
}
