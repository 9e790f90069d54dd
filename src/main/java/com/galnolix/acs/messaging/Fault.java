/*
 * Models a fault message carrying SOAP-level fault text, a CWMP fault code and string, and
 * optional per-parameter SetParameterValuesFault entries. Incoming faults arrive here when
 * getRequestName sees a body fault and returns "Fault": createMessageByName builds this class
 * through the no-arg constructor, and fromSOAP hands the first body element to parseSOAPBody.
 * Outgoing faults are built with a constructor or setters. toSOAP then calls fillSOAPBody to write
 * the same element layout the parser reads. The parameter-fault list is shared by parsing, writing
 * and the getters.
 */
package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.ACSResponse;
import com.galnolix.acs.messaging.api.CPEResponse;
import com.galnolix.acs.messaging.params.SetParameterValuesFault;
import com.galnolix.acs.util.exception.ACSRuntimeException;
import com.galnolix.acs.util.soap.SOAPUtils;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * Corresponds to Fault message from TR-069 specification. When either ACS or
 * the CPE encounters the situation in which an unusual processing event has
 * occurred an ability to interrupt the current session and reply with a fault
 * notification is needed. The SOAP fault element packaged as a SOAP response
 * message is the mechanism used to communicate that a problem has occurred.
 * 
 */
// @formatter:off
public class Fault extends AbstractMessage implements CPEResponse, ACSResponse {

  /**
   * Names are built once when the class first loads. Only Fault is bound to the cwmp prefix and
   * namespace; the rest are unqualified. If createName fails, class initialization stops with
   * ACSRuntimeException.
   */
  private static class Names {
    private static final Name faultcode;
    static {
      try {
        faultcode = SOAP_FACTORY.createName("faultcode");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name faultstring;
    static {
      try {
        faultstring = SOAP_FACTORY.createName("faultstring");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name detail;
    static {
      try {
        detail = SOAP_FACTORY.createName("detail");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name Fault;
    static {
      try {
        Fault = SOAP_FACTORY.createName("Fault", CWMP, URN_CWMP);
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name ParameterName;
    static {
      try {
        ParameterName = SOAP_FACTORY.createName("ParameterName");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name FaultCode;
    static {
      try {
        FaultCode = SOAP_FACTORY.createName("FaultCode");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name FaultString;
    static {
      try {
        FaultString = SOAP_FACTORY.createName("FaultString");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name SetParameterValuesFault;
    static {
      try {
        SetParameterValuesFault = SOAP_FACTORY.createName("SetParameterValuesFault");
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
  }

  /**
   * Named values for cwmpFaultCode, kept as plain ints so they fit both constructors.
   */
  public static final int NO_FAULT = 0;
  public static final int UNSUPPORTED_METHOD = 9000;
  public static final int REQUEST_DENIED = 9001;
  public static final int INTERNAL_ERROR = 9002;
  public static final int INVALID_ARGUMENTS = 9003;
  public static final int RESOURCES_EXCEEDED = 9004;
  public static final int INVALID_PARAMETER_NAME = 9005;
  public static final int INVALID_PARAMETER_TYPE = 9006;
  public static final int INVALID_PARAMETER_VALUE = 9007;
  public static final int READONLY_PARAMETER = 9008;
  public static final int NOTIFICATION_REQUEST_REJECTED = 9009;
  public static final int DOWNLOAD_FAILURE = 9010; 
  public static final int UPLOAD_FAILURE = 9011; 
  public static final int TRANSFER_AUTH_FAILURE = 9012; 
  public static final int TRANSFER_INVALID_PROTOCOL = 9013; 
  public static final int DOWNLOAD_UNABLE_TO_JOIN_MULTICAST_GROUP = 9014; 
  public static final int DOWNLOAD_UNABLE_TO_CONTACT_SERVER = 9015; 
  public static final int DOWNLOAD_UNABLE_TO_ACCESS_FILE = 9016; 
  public static final int DOWNLOAD_UNABLE_TO_COMPLETE_DOWNLOAD = 9017; 
  public static final int DOWNLOAD_FILE_CORRUPTED = 9018; 
  public static final int DOWNLOAD_FILE_AUTH_FAILURE = 9019; 
  
  
  public static final int SERVER_UNSUPPORTED_METHOD = 8000;
  public static final int SERVER_REQUEST_DENIED = 8001;
  public static final int SERVER_INTERNAL_ERROR = 8002;
  public static final int SERVER_INVALID_ARGUMENTS = 8003;
  public static final int SERVER_RESOURCES_EXCEEDED = 8004;
  public static final int SERVER_RETRY_REQUEST = 8005;

  /**
   * SOAP-level faultcode and faultstring text, read from and written as direct children of the
   * body element.
   */
  private String faultCode;
  private String faultString;

  /**
   * CWMP-level code and text under detail/cwmp:Fault. The code stays null after the no-arg
   * constructor until it is parsed or set.
   */
  private Integer cwmpFaultCode;
  private String cwmpFaultString;

  /**
   * Per-parameter faults in document order. parseSOAPBody appends to this list without clearing
   * it, and getParameterFaults hands out this same list.
   */
  private ArrayList<SetParameterValuesFault> parametersFault = new ArrayList<SetParameterValuesFault>();

  /**
   * Fills the SOAP-level pair with faultcode Server and faultstring CWMP fault, so callers supply
   * only the CWMP code and text.
   */
  public Fault(final int cwmpFaultCode, final String cwmpFaultString) {
    this("Server", "CWMP fault", cwmpFaultCode, cwmpFaultString);
  }

  /**
   * Chains to the no-arg constructor first, so the name is Fault and the base id and holdRequests
   * defaults exist before the fields are set.
   */
  public Fault(final String faultCode, final String faultString, final int cwmpFaultCode,
    final String cwmpFaultString) {
    this();
    this.faultCode = faultCode;
    this.faultString = faultString;

    this.cwmpFaultCode = cwmpFaultCode;
    this.cwmpFaultString = cwmpFaultString;
  }

  /**
   * Required by createMessageByName, which instantiates incoming faults reflectively before
   * fromSOAP fills them.
   */
  public Fault() {
    super("Fault");
  }

  @Override
  protected void parseSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // body is the first element child of the SOAP body, as chosen by fromSOAP.
    this.faultCode = SOAPUtils.getChildElementValue(body, Names.faultcode);
    this.faultString = SOAPUtils.getChildElementValue(body, Names.faultstring);

    final SOAPElement detail = SOAPUtils.getChildElement(body, Names.detail);
    final SOAPElement cwmpFault = SOAPUtils.getChildElement(detail, Names.Fault);
    // Integer.parseInt turns text such as 9005 into Integer 9005. Non-numeric text throws
    // NumberFormatException and ends parsing.
    this.cwmpFaultCode = Integer.parseInt(SOAPUtils.getChildElementValue(cwmpFault, Names.FaultCode));
    this.cwmpFaultString = SOAPUtils.getChildElementValue(cwmpFault, Names.FaultString);
    // Each SetParameterValuesFault child becomes one entry, so children for A and B add two
    // entries in that order.
    for (Iterator< ? > spvfIter = cwmpFault.getChildElements(
      Names.SetParameterValuesFault); spvfIter.hasNext();) {
      final SOAPElement spvf = (SOAPElement) spvfIter.next();
      final String parameterName = SOAPUtils.getChildElementValue(spvf, Names.ParameterName);
      final Integer faultCode = Integer.parseInt(SOAPUtils.getChildElementValue(spvf, Names.FaultCode));
      final String faultString = SOAPUtils.getChildElementValue(spvf, Names.FaultString);
      parametersFault.add(new SetParameterValuesFault(parameterName, faultCode, faultString));
    }
  }

  @Override
  protected void fillSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // body is the cwmp:Fault element that toSOAP adds, so faultcode, faultstring and
    // detail/cwmp:Fault nest under it.
    body.addChildElement(Names.faultcode).setValue(faultCode);
    body.addChildElement(Names.faultstring).setValue(faultString);

    final SOAPElement detail = body.addChildElement(Names.detail);
    final SOAPElement cwmpFault = detail.addChildElement(Names.Fault);

    // cwmpFaultCode must be set before toSOAP, since calling toString on null throws
    // NullPointerException. A null cwmpFaultString is written empty through firstNonNull.
    cwmpFault.addChildElement(Names.FaultCode).setValue(cwmpFaultCode.toString());
    cwmpFault.addChildElement(Names.FaultString)
      .setValue(Objects.firstNonNull(cwmpFaultString, ""));
    // Writes one element per stored entry with the three children the parser reads. Each entry's
    // fault code must be non-null.
    for (final SetParameterValuesFault parameterFault : parametersFault) {
      final SOAPElement element = cwmpFault.addChildElement(Names.SetParameterValuesFault);
      element.addChildElement(Names.ParameterName).setValue(parameterFault.getParameterName());
      element.addChildElement(Names.FaultCode).setValue(parameterFault.getFaultCode().toString());
      element.addChildElement(Names.FaultString).setValue(parameterFault.getFaultString());
    }
  }

  public String getFaultCode() {
    return faultCode;
  }

  public void setFaultCode(final String faultCode) {
    this.faultCode = faultCode;
  }

  public String getFaultString() {
    return faultString;
  }

  public void setFaultString(final String faultString) {
    this.faultString = faultString;
  }

  public Integer getCwmpFaultCode() {
    return cwmpFaultCode;
  }

  public void setCwmpFaultCode(final Integer cwmpFaultCode) {
    this.cwmpFaultCode = cwmpFaultCode;
  }

  public String getCwmpFaultString() {
    return cwmpFaultString;
  }

  public void setCwmpFaultString(final String cwmpFaultString) {
    this.cwmpFaultString = cwmpFaultString;
  }

  /**
   * Returns the live list, so entries added here before toSOAP are written out.
   */
  public ArrayList<SetParameterValuesFault> getParameterFaults() {
    return parametersFault;
  }

  /**
   * Performs a linear, null-safe match through Objects.equal. With entries A, B, A it returns the
   * first A; for an absent name it returns null.
   */
  public SetParameterValuesFault getParameterFault(final String parameterName) {
    for (final SetParameterValuesFault parameterFault : parametersFault) {
      if (Objects.equal(parameterFault.getParameterName(), parameterName)) {
        return parameterFault;
      }
    }
    return null;
  }
}
// @formatter:on
