package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.ACSRequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * Corresponds to GetParameterValues message from TR-069 specification. This is
 * an active method invoked by the ACS to determine the values of specified CPE
 * parameters.
 * 
 */
// @formatter:off
public class GetParameterValues extends AbstractMessage implements ACSRequest {
  
  private final List<String> parameterNames = new ArrayList<String>();

  public GetParameterValues() {
    super("GetParameterValues");
  }

  @Override
  protected void fillSOAPBody(final SOAPBodyElement body) throws SOAPException {
    final SOAPElement pNames = body.addChildElement(SOAP_FACTORY.createName("ParameterNames"));
    // The declared count must equal the number of string children, e.g. two names give
    // "xsd:string[2]". It is taken when the body is filled.
    pNames.setAttribute(SOAP_ENC + ":arrayType", "xsd:string" + "[" + parameterNames.size() + "]");
    for (final String name : parameterNames){
      pNames.addChildElement("string").setValue(name);
    }
  }

  /**
   * Duplicates are ignored and insertion order is kept.
   */
  public void addParameter(final String parameter) {
    if (!parameterNames.contains(parameter)){
      parameterNames.add(parameter);
    }
  }

  /**
   * Live list; adding to it directly bypasses the duplicate check.
   */
  public List<String> getParameterNames() {
    return parameterNames;
  }
}
// @formatter:on
