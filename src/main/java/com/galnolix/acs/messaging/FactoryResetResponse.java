/*
 * Represents the CPE's empty reply to FactoryReset; nothing is read from its body.
 */
package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.CPEResponse;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;

/**
 * Corresponds to FactoryResetResponse message from TR-069 specification.
 * 
 */
public class FactoryResetResponse extends AbstractMessage implements CPEResponse {

  public FactoryResetResponse() {
    super("FactoryResetResponse");
  }

  /**
   * Overrides the base parseSOAPBody, which throws UnsupportedOperationException, so fromSOAP
   * succeeds on this empty body.
   */
  @Override
  protected void parseSOAPBody(final SOAPBodyElement body) throws SOAPException {
  }

}
