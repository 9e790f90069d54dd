/*
 * Stand-in for a CPE device (a TR-069 router), for the tests and the example. It is not a real
 * device: it plays one against the ACS on 127.0.0.1, answering the ACS's requests from its own
 * table of parameters.
 */
package com.galnolix.acs.stubs;

import com.galnolix.acs.messaging.Fault;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class CPEStub {

    private static final String URN_CWMP = "urn:dslforum-org:cwmp-1-0";

    private final String serial;
    private final String acsUrl;
    private final String login;
    private final String password;
    private final Map<String, String> factoryValues = new LinkedHashMap<String, String>();
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final Map<String, Integer> notifications = new HashMap<String, Integer>();
    private final Map<String, List<String>> accessLists = new HashMap<String, List<String>>();
    private int informCount;
    private HttpServer connectionRequestServer;

    public CPEStub(String serial, String acsUrl, String login, String password) {
        this.serial = serial;
        this.acsUrl = acsUrl;
        this.login = login;
        this.password = password;
    }

    /**
     * Adds a parameter to the table and to the first table that FactoryReset restores.
     */
    public synchronized void addParameter(String name, String value, int notification, String... accessList) {
        factoryValues.put(name, value);
        values.put(name, value);
        notifications.put(name, notification);
        accessLists.put(name, Arrays.asList(accessList));
    }

    public synchronized void setValue(String name, String value) {
        values.put(name, value);
    }

    public synchronized String getValue(String name) {
        return values.get(name);
    }

    /**
     * Runs one CWMP session on a new connection: an Inform with the event code, an empty post, then
     * an answer to each request of the ACS. Returns the ACS's closing 204, or the first status that
     * is neither 200 nor 204.
     */
    public int runSession(String eventCode) throws Exception {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(login, password));
        CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials)
                .setDefaultCookieStore(new BasicCookieStore()).build();
        try {
            SOAPMessage message = inform(eventCode);
            while (true) {
                HttpPost post = new HttpPost(acsUrl);
                if (message != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    message.writeTo(out);
                    post.setEntity(new ByteArrayEntity(out.toByteArray(), ContentType.create("text/xml", "UTF-8")));
                    post.setHeader("SOAPAction", "");
                }
                CloseableHttpResponse response = client.execute(post);
                try {
                    int status = response.getStatusLine().getStatusCode();
                    if (status != 200) {
                        return status;
                    }
                    SOAPMessage request = MessageFactory.newInstance().createMessage(null, response.getEntity().getContent());
                    SOAPElement body = firstChild(request.getSOAPBody(), null);
                    message = "InformResponse".equals(body.getLocalName()) ? null : answer(request, body);
                } finally {
                    response.close();
                }
            }
        } finally {
            client.close();
        }
    }

    /**
     * Serves the connection-request URL on 127.0.0.1 at a free port, behind BASIC with the login and
     * password given. An accepted request answers 200 and opens a session on its own thread.
     */
    public synchronized String serveConnectionRequests(final String requestLogin, final String requestPassword) throws IOException {
        connectionRequestServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        connectionRequestServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runSession("6 CONNECTION REQUEST");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }).setAuthenticator(new BasicAuthenticator("cpe") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return requestLogin.equals(user) && requestPassword.equals(password);
            }
        });
        connectionRequestServer.start();
        return "http://127.0.0.1:" + connectionRequestServer.getAddress().getPort() + "/";
    }

    public synchronized void stopServingConnectionRequests() {
        if (connectionRequestServer != null) {
            connectionRequestServer.stop(0);
        }
    }

    private synchronized SOAPMessage inform(String eventCode) throws SOAPException {
        SOAPMessage message = newMessage(Integer.toString(++informCount));
        SOAPElement inform = message.getSOAPBody().addChildElement("Inform", "cwmp");
        // The Inform carries only a serial number in DeviceId and has no CurrentTime or
        // ParameterList, whereas a TR-069 device also sends Manufacturer, OUI and ProductClass,
        // along with its forwarded parameters.
        addElement(inform.addChildElement("DeviceId"), "SerialNumber", serial);
        SOAPElement event = inform.addChildElement("Event").addChildElement("EventStruct");
        addElement(event, "EventCode", eventCode);
        addElement(event, "CommandKey", "");
        addElement(inform, "MaxEnvelopes", "1");
        addElement(inform, "RetryCount", "0");
        return message;
    }

    private synchronized SOAPMessage answer(SOAPMessage request, SOAPElement body) throws SOAPException {
        SOAPMessage answer = newMessage(firstChild(request.getSOAPHeader(), "ID").getValue());
        String method = body.getLocalName();
        if (method.equals("GetParameterValues") || method.equals("GetParameterAttributes")) {
            List<String> names = new ArrayList<String>();
            for (Iterator<?> it = firstChild(body, "ParameterNames").getChildElements(); it.hasNext();) {
                Object node = it.next();
                if (node instanceof SOAPElement) {
                    names.add(((SOAPElement) node).getValue());
                }
            }
            for (String name : names) {
                // Only exact names in the table match, so a partial path ending in a dot gets the
                // invalid-name fault here, where TR-069 has a device answer with every parameter
                // beneath that path.
                if (!values.containsKey(name)) {
                    return fault(answer, Fault.INVALID_PARAMETER_NAME, "Invalid parameter name: " + name);
                }
            }
            SOAPElement list = answer.getSOAPBody().addChildElement(method + "Response", "cwmp").addChildElement("ParameterList");
            for (String name : names) {
                if (method.equals("GetParameterValues")) {
                    SOAPElement struct = list.addChildElement("ParameterValueStruct");
                    addElement(struct, "Name", name);
                    addElement(struct, "Value", values.get(name));
                } else {
                    SOAPElement struct = list.addChildElement("ParameterAttributeStruct");
                    addElement(struct, "Name", name);
                    addElement(struct, "Notification", notifications.get(name).toString());
                    SOAPElement accessList = struct.addChildElement("AccessList");
                    for (String entity : accessLists.get(name)) {
                        addElement(accessList, "string", entity);
                    }
                }
            }
            return answer;
        } else if (method.equals("FactoryReset")) {
            // FactoryReset here only restores the first table, whereas a TR-069 device also
            // reboots and opens a new session on its own.
            values.clear();
            values.putAll(factoryValues);
            answer.getSOAPBody().addChildElement("FactoryResetResponse", "cwmp");
            return answer;
        }
        // Every other RPC gets the unsupported-method fault, including SetParameterValues and
        // GetRPCMethods, which TR-069 requires every device to support.
        return fault(answer, Fault.UNSUPPORTED_METHOD, "Method not supported: " + method);
    }

    private static SOAPMessage fault(SOAPMessage answer, int code, String text) throws SOAPException {
        SOAPElement cwmpFault = answer.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Client"), "CWMP fault")
                .addDetail().addChildElement("Fault", "cwmp");
        addElement(cwmpFault, "FaultCode", Integer.toString(code));
        addElement(cwmpFault, "FaultString", text);
        return answer;
    }

    private static SOAPMessage newMessage(String id) throws SOAPException {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        message.getSOAPPart().getEnvelope().addNamespaceDeclaration("cwmp", URN_CWMP);
        message.getSOAPHeader().addChildElement("ID", "cwmp").setValue(id);
        return message;
    }

    private static SOAPElement addElement(SOAPElement parent, String name, String value) throws SOAPException {
        SOAPElement element = parent.addChildElement(name);
        element.setValue(value);
        return element;
    }

    /**
     * The first element child with the local name, or the first element child when the name is null.
     */
    private static SOAPElement firstChild(SOAPElement parent, String localName) throws SOAPException {
        for (Iterator<?> it = parent.getChildElements(); it.hasNext();) {
            Object node = it.next();
            if (node instanceof SOAPElement && (localName == null || localName.equals(((SOAPElement) node).getLocalName()))) {
                return (SOAPElement) node;
            }
        }
        throw new SOAPException("No element " + localName + " in " + parent.getLocalName());
    }
}
