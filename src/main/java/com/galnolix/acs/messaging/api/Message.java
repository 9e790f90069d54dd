/*
 * Common contract of every CWMP message: the id header, the HoldRequests header in text and
 * boolean form, the message name and conversion to a SAAJ SOAPMessage.
 */
package com.galnolix.acs.messaging.api;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * A CWMP message exchanged between the ACS and a CPE. The id pairs a response with its request.
 */
public interface Message {

  /**
   * Gives the matching answer with the same id, or null for messages that end an exchange, such as
   * InformResponse and Fault.
   */
  Message createResponseMessage();

  String getId();

  void setId(String id);

  String getName();

  /**
   * Null when the header is absent; isHoldRequests then reports false.
   */
  String getHoldRequests();

  void setHoldRequests(String holdRequests);

  void setHoldRequests(boolean holdRequests);

  boolean isHoldRequests();

  SOAPMessage toSOAP() throws SOAPException;
}
