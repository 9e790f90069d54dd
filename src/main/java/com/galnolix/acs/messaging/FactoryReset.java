package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.ACSRequest;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;

/**
 * Corresponds to FactoryReset message from TR-069 specification. Instructs the CPE to reset its
 * factory settings.
 * 
 */
public class FactoryReset extends AbstractMessage implements ACSRequest {

  public FactoryReset() {
    super("FactoryReset");
  }

  /**
   * FactoryReset takes no arguments, so the body element stays empty. Overriding avoids the base
   * UnsupportedOperationException.
   */
  @Override
  protected void fillSOAPBody(final SOAPBodyElement body) throws SOAPException {
  }

}
