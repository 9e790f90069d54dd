package com.galnolix.acs.messaging;

import com.galnolix.acs.messaging.api.Message;
import com.galnolix.acs.messaging.util.DataTypes;
import com.galnolix.acs.util.exception.ACSRuntimeException;
import com.galnolix.acs.util.soap.SOAPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

/**
 * Common parent of all communication messages. Provides basic methods for
 * conversion to/from SOAP formats and other common things. For request messages
 * overrides fillSOAPBody method. For response messages overrides parseSOAPBody
 * method.
 * 
 */
public abstract class AbstractMessage implements Message {

  // @formatter:off
  private static class Names {
    /**
     * Held in a nested class so these names are built on first use, after the outer class has
     * created SOAP_FACTORY. A failure here is thrown from a static initializer, so it surfaces as
     * an ExceptionInInitializerError.
     */
    private static final Name HoldRequests;
    static {
      try {
        HoldRequests = SOAP_FACTORY.createName("HoldRequests", CWMP, URN_CWMP);
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
    private static final Name ID;
    static {
      try {
        ID = SOAP_FACTORY.createName("ID", CWMP, URN_CWMP);
      } catch (SOAPException e) {
        throw new ACSRuntimeException("SOAP initialization failed.", e);
      }
    }
  }

  /**
   * Every CWMP element is written in this namespace under the CWMP prefix, and MESSAGE_SKELETON
   * binds the two together.
   */
  protected static final String URN_CWMP = "urn:dslforum-org:cwmp-1-0";
  protected static final String CWMP = "cwmp";
  protected static final String SOAP_ENC = "soapenc";
  /**
   * Every outgoing message is parsed from this template. Header and body start empty and are
   * filled by fillSOAPHeader and fillSOAPBody.
   */
  public static final String MESSAGE_SKELETON = "<soap:Envelope" +
    " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
    " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"" +
    " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
    " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
    " xmlns:" + CWMP + "=\"" + URN_CWMP + "\"" +
    " soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
    "<soap:Header>\r\n</soap:Header>\r\n" +
    "<soap:Body>\r\n</soap:Body>\r\n" +
    "</soap:Envelope>";
  // @formatter:on

  protected static final SOAPFactory SOAP_FACTORY;

  protected static final MessageFactory MESSAGE_FACTORY;

  static {
    // A failure here aborts class initialization, so no message class can load without a working
    // SAAJ implementation.
    try {
      SOAP_FACTORY = SOAPFactory.newInstance();
      MESSAGE_FACTORY = MessageFactory.newInstance();
    } catch (SOAPException e) {
      throw new ACSRuntimeException("Failed to initialize SOAP factory for messages.", e);
    }
  }

  /**
   * Returns "Fault" for any body carrying a fault. Otherwise it returns the local name of the
   * body's element child; if there are several, the last one wins.
   */
  public static String getRequestName(final SOAPMessage msg) throws SOAPException {
    if (msg.getSOAPBody().hasFault()) {
      return "Fault";
    }

    SOAPBodyElement sbe = null;
    for (Iterator< ? > iter = msg.getSOAPBody().getChildElements(); iter.hasNext();) {
      Node n = (Node) iter.next();
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        sbe = (SOAPBodyElement) n;
      }
    }
    // The local name drops whatever prefix the CWMP namespace is bound to, e.g.
    // "cwmp:GetParameterValues" becomes "GetParameterValues". The result must match a class name
    // in this package for createMessageByName.
    return sbe.getLocalName();
  }

  /**
   * A null soapMessage yields an empty instance that keeps its freshly generated id.
   */
  public static AbstractMessage createMessage(final String messageName,
    final SOAPMessage soapMessage) throws SOAPException {
    final AbstractMessage message = createMessageByName(messageName);
    if (soapMessage != null) {
      message.fromSOAP(soapMessage);
    }
    return message;
  }

  public static AbstractMessage createMessageByContent(final String messageContent)
    throws IOException {
    // Null or empty content returns null instead of throwing.
    if (messageContent == null || messageContent.isEmpty()) {
      return null;
    }
    try {
      SOAPMessage soapMessage = MESSAGE_FACTORY.createMessage();
      SOAPPart soapPart = soapMessage.getSOAPPart();

      StreamSource preppedMsgSrc = new StreamSource(new StringReader(messageContent));
      soapPart.setContent(preppedMsgSrc);

      return createMessageByContent(soapMessage);
    } catch (SOAPException e) {
      throw new ACSRuntimeException("Failed to create message from: %s", messageContent, e);
    }
  }

  public static AbstractMessage createMessageByContent(final SOAPMessage messageContent)
    throws IOException, SOAPException {
    String messageName = getRequestName(messageContent);
    return createMessage(messageName, messageContent);
  }

  /**
   * Resolves the name to a class in this package and needs a public no-arg constructor. Any
   * failure, including a class that is not an AbstractMessage, becomes an ACSRuntimeException.
   */
  public static AbstractMessage createMessageByName(final String messageName) {
    String packageName = AbstractMessage.class.getPackage().getName();
    try {
      Class< ? > messageClass = Class.forName(packageName + "." + messageName);
      return (AbstractMessage) messageClass.newInstance();
    } catch (Exception ex) {
      throw new ACSRuntimeException("Failed to create message %s", messageName, ex);
    }
  }

  /**
   * Each new message gets a random id. parseSOAPHeader or setId replaces it.
   */
  private String id = UUID.randomUUID().toString();
  /**
   * Kept as text; isHoldRequests treats null as false.
   */
  private String holdRequests = "false";
  private final String name;
  /**
   * Last SOAP form built or parsed; toString prints it.
   */
  private SOAPMessage cachedSOAP;

  public AbstractMessage(final String name) {
    this.name = name;
  }

  @Override
  public AbstractMessage createResponseMessage() {
    // Responses and faults have no response of their own. The copied id pairs the reply with its
    // request, e.g. "GetParameterValues" becomes "GetParameterValuesResponse".
    if (!name.endsWith("Response") && !name.equals("Fault")) {
      AbstractMessage response = createMessageByName(name + "Response");
      response.setId(id);
      return response;
    }
    return null;
  }

  /**
   * Returns the first element child of the SOAP body.
   */
  private SOAPBodyElement getSOAPRequestBody(final SOAPBody soapBody) throws SOAPException {
    for (Iterator< ? > it = soapBody.getChildElements(); it.hasNext();) {
      Node node = (Node) it.next();
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        return (SOAPBodyElement) node;
      }
    }
    throw new SOAPException("No request body was found.");
  }

  /**
   * Parses provided SOAP message into the message structure.
   */
  public void fromSOAP(final SOAPMessage soapMessage) throws SOAPException {
    // Cached before parsing, so toString shows the received form even if parsing throws.
    cachedSOAP = soapMessage;
    parseSOAPHeader(soapMessage.getSOAPHeader());
    // Only the first element child of the body is handed to parseSOAPBody.
    parseSOAPBody(getSOAPRequestBody(soapMessage.getSOAPBody()));
  }

  /**
   * Option for messages that need to parse their body.
   */
  protected void parseSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // Parsing is rejected by default; messages read from SOAP override this.
    throw new UnsupportedOperationException();
  }

  private void parseSOAPHeader(final SOAPHeader header) {
    if (header == null) {
      return;
    }
    try {
      // Each field is reset to null first, so a missing or unreadable header element leaves null
      // instead of the old value. Lookup failures are ignored.
      id = null;
      id = SOAPUtils.getChildElementValue(header, Names.ID);
    } catch (Exception ignore) {
    }
    try {
      holdRequests = null;
      holdRequests = SOAPUtils.getChildElementValue(header, Names.HoldRequests);
    } catch (Exception ignore) {
    }
  }

  /**
   * Creates Soap message
   * 
   * @throws SOAPException
   */
  public SOAPMessage toSOAP() throws SOAPException {
    // Each call builds a fresh message from the skeleton and replaces the cached form.
    final SOAPMessage soapMessage = createSOAPMessage();

    fillSOAPHeader(soapMessage.getSOAPHeader());

    // The body element is the message name in the cwmp namespace, e.g. cwmp:FactoryReset.
    final Name messageName = SOAP_FACTORY.createName(getName(), CWMP, URN_CWMP);
    fillSOAPBody(soapMessage.getSOAPBody().addBodyElement(messageName));

    cachedSOAP = soapMessage;
    return soapMessage;
  }

  /**
   * Option for messages that need to fill their soapBody.
   */
  protected void fillSOAPBody(final SOAPBodyElement body) throws SOAPException {
    // Building is rejected by default; messages sent as SOAP override this.
    throw new UnsupportedOperationException();
  }

  private SOAPMessage createSOAPMessage() throws SOAPException {
    // The skeleton is plain ASCII, so the default charset of getBytes does not change the bytes.
    final ByteArrayInputStream in = new ByteArrayInputStream(MESSAGE_SKELETON.getBytes());
    try {
      return MESSAGE_FACTORY.createMessage(null, in);
    } catch (IOException e) {
      throw new ACSRuntimeException("I/O failure while working with ByteArrayInputStream :-/", e);
    }
  }

  private void fillSOAPHeader(final SOAPHeader header) throws SOAPException {
    // Both headers carry mustUnderstand="1". HoldRequests goes through isHoldRequests, so a null
    // value is written as false.
    final SOAPHeaderElement idHeader = header.addHeaderElement(Names.ID);
    idHeader.setValue(id);
    idHeader.setAttribute("mustUnderstand", "1");

    final SOAPHeaderElement holdRequestsHeader = header.addHeaderElement(Names.HoldRequests);
    holdRequestsHeader.setValue(DataTypes.formatBoolean(isHoldRequests()));
    holdRequestsHeader.setAttribute("mustUnderstand", "1");
  }

  /**
   * This method ensures that the output String has only valid XML unicode
   * characters as specified by the XML 1.0 standard. For reference, please see
   * <a href="http://www.w3.org/TR/2000/REC-xml-20001006#NT-Char">the standard.</a>. This method will
   * return an empty String if the input is empty.
   * 
   * @param s The String whose non-valid characters we want to remove.
   * @return The input String, stripped of non-valid characters.
   */
  public static String removeInvalidXMLCharacters(final String s) {
    final StringBuilder out = new StringBuilder();
    int curr;
    for (int i = 0; i < s.length(); i += Character.charCount(curr)) {
      curr = s.codePointAt(i);
      if (curr == 0x9 ||
        curr == 0xA ||
        curr == 0xD ||
        curr >= 0x20 && curr <= 0xD7FF ||
        curr >= 0xE000 && curr <= 0xFFFD ||
        curr >= 0x10000 && curr <= 0x10FFFF) {
        out.append(Character.toChars(curr));
      }
    }
    return out.toString();
  }

  @Override
  public void setHoldRequests(final String holdRequests) {
    this.holdRequests = holdRequests;
  }

  @Override
  public void setHoldRequests(final boolean holdRequests) {
    this.holdRequests = DataTypes.formatBoolean(holdRequests);
  }

  @Override
  public String getHoldRequests() {
    return holdRequests;
  }

  @Override
  public boolean isHoldRequests() {
    // Null, as for a header without HoldRequests, counts as not holding requests.
    return holdRequests == null ? false : DataTypes.parseBoolean(holdRequests);
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns the message as XML text. Uses the saved SOAP form if present or
   * creates new.
   */
  @Override
  public String toString() {
    // Builds and caches the SOAP form if none exists. Bytes are decoded with the platform charset,
    // and any failure falls back to Object.toString.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      if (cachedSOAP == null) {
        toSOAP();
      }
      cachedSOAP.writeTo(baos);
      return new String(baos.toByteArray());
    } catch (Exception ignore) {
    }
    return super.toString();
  }

}
