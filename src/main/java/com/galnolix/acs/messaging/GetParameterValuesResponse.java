/*
 * Reads a CPE's GetParameterValuesResponse body into an ordered list of name and value pairs. The
 * inherited parsing passes the body element to parseSOAPBody, which walks the ParameterValueStruct
 * children of ParameterList and keeps each pair in document order. The list is owned by the
 * message and handed out as is, so a caller holding it sees every later parse.
 */
package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.CPEResponse;
import com.galnolix.acs.messaging.params.ParameterValueStruct;
import com.galnolix.acs.util.exception.ACSRuntimeException;
import com.galnolix.acs.util.soap.SOAPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * Represents response message to the {@link GetParameterValues} message. The CPE answers with the
 * values of the parameters that were asked for.
 */
// @formatter:off
public class GetParameterValuesResponse extends AbstractMessage implements CPEResponse {

  /**
   * Refilled by each parse in envelope order, so for A.x followed by A.y, index 1 holds A.y.
   */
  private final List<ParameterValueStruct> parameterList = new ArrayList<ParameterValueStruct>();

  public GetParameterValuesResponse() {
    super("GetParameterValuesResponse");
  }

  /**
   * Holds the namespace-less Name objects, created once on first use; a SOAPException there
   * becomes an ACSRuntimeException and fails initialization of this holder class.
   */
  private static class Names {
    private static final Name Name;
    static {
      try {
        Name = SOAP_FACTORY.createName("Name");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name Value;
    static {
      try {
        Value = SOAP_FACTORY.createName("Value");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
  }

  @Override
  protected void parseSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // Cleared first so that parsing again replaces the entries instead of appending to them.
    parameterList.clear();
    // ParameterList is matched by local name in any namespace, but its ParameterValueStruct
    // children, like Name and Value below, match only with no namespace; a missing ParameterList
    // throws SOAPException.
    final Iterator< ? > paramListIt = SOAPUtils.getChildElement(body, "ParameterList").getChildElements(
      SOAP_FACTORY.createName("ParameterValueStruct"));
    while (paramListIt.hasNext()) {
      final SOAPElement prm = (SOAPElement) paramListIt.next();
      // A struct lacking Name or Value throws SOAPException and stops the parse, leaving the
      // entries read so far in the list.
      final String name = SOAPUtils.getChildElementValue(prm, Names.Name);
      final String value = SOAPUtils.getChildElementValue(prm, Names.Value);
      parameterList.add(new ParameterValueStruct(name, value));
    }
  }

  /**
   * Live list; it changes on every parse.
   */
  public List<ParameterValueStruct> getParameterList() {
    return parameterList;
  }
}
// @formatter:on
