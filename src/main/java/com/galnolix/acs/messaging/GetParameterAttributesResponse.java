/*
 * Parses a CPE's reply listing parameter attributes into ParameterAttributeStruct objects that
 * callers read through getParameterList. fromSOAP passes the response body element to
 * parseSOAPBody. parseSOAPBody walks the ParameterAttributeStruct children of ParameterList and
 * reads each entry's Name, numeric Notification and AccessList strings.
 */
package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.CPEResponse;
import com.galnolix.acs.messaging.params.Notification;
import com.galnolix.acs.messaging.params.ParameterAttributeStruct;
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
 * Represents response message to the {@link GetParameterAttributes} message. The ACS accepts this message 
 * when querying CPEs about their parameters and their attributes.
 */
// @formatter:off
public class GetParameterAttributesResponse extends AbstractMessage implements CPEResponse {

  /**
   * Filled only by parseSOAPBody and returned live by getParameterList.
   */
  private final List<ParameterAttributeStruct> parameterList = new ArrayList<ParameterAttributeStruct>();

  public GetParameterAttributesResponse() {
    super("GetParameterAttributesResponse");
  }

  private static class Names {
    private static final Name Name;
    static {
      try {
        Name = SOAP_FACTORY.createName("Name");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name Notification;
    static {
      try {
        Notification = SOAP_FACTORY.createName("Notification");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
  }

  @Override
  protected void parseSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // Clearing first means parsing a second message replaces the earlier entries instead of adding
    // to them.
    parameterList.clear();
    final Iterator< ? > paramListIt = SOAPUtils.getChildElement(body, "ParameterList").getChildElements(
      SOAP_FACTORY.createName("ParameterAttributeStruct"));
    while (paramListIt.hasNext()) {
      final SOAPElement prm = (SOAPElement) paramListIt.next();
      // Extract the details.
      final String name = SOAPUtils.getChildElementValue(prm, Names.Name);
      // Notification text goes through Integer.parseInt, so non-numeric text throws
      // NumberFormatException. The resulting int is then mapped through Notification.byCode.
      final Integer notificationCode = Integer.parseInt(SOAPUtils.getChildElementValue(prm, Names.Notification));
      final Notification notification = Notification.byCode(notificationCode);
      final ArrayList<String> accessList = new ArrayList<String>();
      // Extract the access list.
      final SOAPElement accessListElement = SOAPUtils.getChildElement(prm, "AccessList");
      // Every string child of AccessList is kept in document order. An AccessList with no children
      // gives an empty list.
      for (Iterator< ? > accessIt = accessListElement.getChildElements(SOAP_FACTORY.createName("string")); accessIt.hasNext(); ) {
        final SOAPElement acc = (SOAPElement) accessIt.next();
        accessList.add(acc.getValue());
      }
      parameterList.add(new ParameterAttributeStruct(name, notification, accessList));
    }
  }

  public List<ParameterAttributeStruct> getParameterList() {
    return parameterList;
  }
}
// @formatter:on
