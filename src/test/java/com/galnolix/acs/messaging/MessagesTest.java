package com.galnolix.acs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnolix.acs.messaging.params.Notification;
import com.galnolix.acs.messaging.params.ParameterAttributeStruct;
import com.galnolix.acs.util.exception.ACSRuntimeException;

import java.util.Arrays;

import org.junit.Test;

public class MessagesTest {

  private static final String HEADER = "<soap:Header><cwmp:ID soap:mustUnderstand=\"1\">id-7</cwmp:ID>"
    + "<cwmp:HoldRequests soap:mustUnderstand=\"1\">0</cwmp:HoldRequests></soap:Header>";

  private static String envelope(final String header, final String body) {
    return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
      + " xmlns:cwmp=\"urn:dslforum-org:cwmp-1-0\">" + header + "<soap:Body>" + body
      + "</soap:Body></soap:Envelope>";
  }

  private static AbstractMessage read(final String body) throws Exception {
    return AbstractMessage.createMessageByContent(envelope(HEADER, body));
  }

  @Test
  public void readsInformWithItsHeaders() throws Exception {
    final String body = "<cwmp:Inform><DeviceId><Manufacturer>M</Manufacturer>"
      + "<SerialNumber>SN-1</SerialNumber></DeviceId></cwmp:Inform>";
    final Inform inform = (Inform) read(body);
    assertEquals("SN-1", inform.getDeviceId().getSerialNumber());
    assertEquals("id-7", inform.getId());
    assertFalse(inform.isHoldRequests());
    // Any prefix bound to the CWMP namespace reads the same.
    final Inform prefixed = (Inform) AbstractMessage.createMessageByContent(
      envelope(HEADER, body).replace("cwmp:", "c:").replace("xmlns:cwmp", "xmlns:c"));
    assertEquals("SN-1", prefixed.getDeviceId().getSerialNumber());
    assertEquals("id-7", prefixed.getId());
  }

  @Test
  public void readsParameterValuesAndAttributes() throws Exception {
    final GetParameterValuesResponse values = (GetParameterValuesResponse) read(
      "<cwmp:GetParameterValuesResponse><ParameterList>"
        + "<ParameterValueStruct><Name>A.x</Name><Value>1</Value></ParameterValueStruct>"
        + "<ParameterValueStruct><Name>A.y</Name><Value>two</Value></ParameterValueStruct>"
        + "</ParameterList></cwmp:GetParameterValuesResponse>");
    assertEquals(2, values.getParameterList().size());
    assertEquals("A.y", values.getParameterList().get(1).getName());
    assertEquals("two", values.getParameterList().get(1).getValue());

    final GetParameterAttributesResponse attributes = (GetParameterAttributesResponse) read(
      "<cwmp:GetParameterAttributesResponse><ParameterList>"
        + "<ParameterAttributeStruct><Name>A.x</Name><Notification>2</Notification>"
        + "<AccessList><string>Subscriber</string></AccessList></ParameterAttributeStruct>"
        + "<ParameterAttributeStruct><Name>A.y</Name><Notification>0</Notification>"
        + "<AccessList/></ParameterAttributeStruct>"
        + "</ParameterList></cwmp:GetParameterAttributesResponse>");
    final ParameterAttributeStruct first = attributes.getParameterList().get(0);
    assertEquals("A.x", first.getName());
    assertEquals(Notification.ACTIVE, first.getNotification());
    assertEquals(Arrays.asList("Subscriber"), first.getAccessList());
    assertEquals(Notification.OFF, attributes.getParameterList().get(1).getNotification());
    assertTrue(attributes.getParameterList().get(1).getAccessList().isEmpty());
  }

  @Test
  public void readsFactoryResetResponseAndFault() throws Exception {
    assertTrue(read("<cwmp:FactoryResetResponse/>") instanceof FactoryResetResponse);

    final Fault fault = (Fault) read("<soap:Fault><faultcode>Client</faultcode>"
      + "<faultstring>CWMP fault</faultstring><detail><cwmp:Fault><FaultCode>9003</FaultCode>"
      + "<FaultString>Invalid arguments</FaultString>"
      + "<SetParameterValuesFault><ParameterName>A.x</ParameterName><FaultCode>9007</FaultCode>"
      + "<FaultString>bad value</FaultString></SetParameterValuesFault>"
      + "<SetParameterValuesFault><ParameterName>A.y</ParameterName><FaultCode>9008</FaultCode>"
      + "<FaultString>read only</FaultString></SetParameterValuesFault>"
      + "</cwmp:Fault></detail></soap:Fault>");
    assertEquals("Client", fault.getFaultCode());
    assertEquals(Integer.valueOf(Fault.INVALID_ARGUMENTS), fault.getCwmpFaultCode());
    assertEquals("Invalid arguments", fault.getCwmpFaultString());
    assertEquals(2, fault.getParameterFaults().size());
    assertEquals(Integer.valueOf(Fault.READONLY_PARAMETER), fault.getParameterFault("A.y").getFaultCode());
    assertEquals("bad value", fault.getParameterFault("A.x").getFaultString());
    assertNull(fault.getParameterFault("A.z"));
  }

  @Test
  public void writesACSMessages() throws Exception {
    final GetParameterValues values = new GetParameterValues();
    values.addParameter("A.x");
    values.addParameter("A.y");
    values.addParameter("A.x");
    values.setId("v-1");
    final String valuesText = values.toString();
    assertTrue(valuesText, valuesText.contains("<cwmp:GetParameterValues>"));
    assertTrue(valuesText, valuesText.contains("soapenc:arrayType=\"xsd:string[2]\""));
    assertTrue(valuesText, valuesText.contains("<string>A.x</string><string>A.y</string>"));
    assertTrue(valuesText, valuesText.contains("<cwmp:ID mustUnderstand=\"1\">v-1</cwmp:ID>"));
    assertTrue(valuesText, valuesText.contains("<cwmp:HoldRequests mustUnderstand=\"1\">0</cwmp:HoldRequests>"));

    final GetParameterAttributes attributes = new GetParameterAttributes();
    attributes.addParameter("A.");
    assertTrue(attributes.toString().contains("arrayType=\"xsd:string[1]\"><string>A.</string>"));

    assertTrue(new FactoryReset().toString().contains("<cwmp:FactoryReset/>"));

    final String informResponse = new InformResponse().toString();
    assertTrue(informResponse, informResponse.contains("<MaxEnvelopes>1</MaxEnvelopes>"));

    final Fault fault = new Fault(Fault.SERVER_RETRY_REQUEST, null);
    fault.setHoldRequests(true);
    final String faultText = fault.toString();
    assertTrue(faultText, faultText.contains("<faultcode>Server</faultcode>"));
    assertTrue(faultText, faultText.contains("<FaultCode>8005</FaultCode><FaultString/>"));
    assertTrue(faultText, faultText.contains(">1</cwmp:HoldRequests>"));
  }

  @Test
  public void responsesArePairedByIdAndEndWithResponsesAndFaults() throws Exception {
    final AbstractMessage inform = read("<cwmp:Inform><DeviceId><SerialNumber>S</SerialNumber>"
      + "</DeviceId></cwmp:Inform>");
    final AbstractMessage response = inform.createResponseMessage();
    assertTrue(response instanceof InformResponse);
    assertEquals("id-7", response.getId());

    assertTrue(new GetParameterValues().createResponseMessage() instanceof GetParameterValuesResponse);
    assertNull(new InformResponse().createResponseMessage());
    assertNull(new Fault(Fault.INTERNAL_ERROR, "x").createResponseMessage());
  }

  @Test
  public void unknownMessageNameIsRejected() throws Exception {
    try {
      read("<cwmp:Reboot/>");
      fail();
    } catch (ACSRuntimeException e) {
      assertEquals("Failed to create message Reboot", e.getMessage());
    }
    assertNull(AbstractMessage.createMessageByContent(""));
  }

  @Test
  public void missingHeadersLeaveNullIdAndHoldRequests() throws Exception {
    final AbstractMessage message = AbstractMessage.createMessageByContent(
      envelope("<soap:Header/>", "<cwmp:FactoryResetResponse/>"));
    assertNull(message.getId());
    assertNull(message.getHoldRequests());
    assertFalse(message.isHoldRequests());
  }

  @Test
  public void removesInvalidXMLCharacters() {
    assertEquals("a\tb\nc\uE000\uD83D\uDE00", AbstractMessage.removeInvalidXMLCharacters(
      "a\u0000\tb\u0001\nc\uFFFE\uE000\uD83D\uDE00"));
    assertEquals("", AbstractMessage.removeInvalidXMLCharacters(""));
  }
}
