/*
 * Builds the ACS's answer to an Inform; the inherited writing code calls fillSOAPBody to add its
 * single body child.
 */
package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.ACSResponse;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;

/**
 * Corresponds to InformResponse message from TR-069 specification. The ACS answers an Inform with
 * it, accepting one envelope per HTTP post.
 * 
 */
public class InformResponse extends AbstractMessage implements ACSResponse {

  public InformResponse() {
    super("InformResponse");
  }

  @Override
  protected void fillSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // Always 1, and the name carries no prefix or namespace, so the element is written unprefixed.
    body.addChildElement(SOAP_FACTORY.createName("MaxEnvelopes")).setValue("1");
  }

}
