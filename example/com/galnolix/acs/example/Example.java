/*
 * Example: starts the ACS on 127.0.0.1 (port from the first argument, else 8080), lets the CPE
 * stand-in from stubs/ open a session, reads two parameter values through that session, prints
 * them, completes the session and stops.
 */
package com.galnolix.acs.example;

import com.galnolix.acs.messaging.GetParameterValues;
import com.galnolix.acs.messaging.GetParameterValuesResponse;
import com.galnolix.acs.messaging.api.helping.ACSMessage;
import com.galnolix.acs.messaging.params.ParameterValueStruct;
import com.galnolix.acs.server.ACSImpl;
import com.galnolix.acs.server.api.ACS;
import com.galnolix.acs.server.api.ACSConfig;
import com.galnolix.acs.server.api.Device;
import com.galnolix.acs.server.api.Session;
import com.galnolix.acs.stubs.CPEStub;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Runs both ends of one session in one process: the stub CPE posts from its own thread while main
 * plays the ACS caller, so the two sides must take turns in the order below, or one waits until a
 * 30-second await fails.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ACSConfig config = new ACSConfig();
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setCwmpPostfix("/cwmp");
        config.setAuthType("BASIC");
        // A fresh temporary directory on each run; nothing here deletes it.
        config.setFileServingDirectory(Files.createTempDirectory("acs-files").toFile());
        config.setFileServingPostfix("/files");

        ACS acs = new ACSImpl();
        acs.start(config);
        try {
            // The serial and credentials must match the stub's below, or the CPE's posts are
            // refused.
            Device device = acs.registerDevice("EXAMPLE-1", "cpe", "cpe-secret");
            final CPEStub cpe = new CPEStub("EXAMPLE-1", "http://127.0.0.1:" + port + "/cwmp", "cpe", "cpe-secret");
            cpe.addParameter("Device.DeviceInfo.SoftwareVersion", "1.0.3", 0);
            cpe.addParameter("Device.ManagementServer.PeriodicInformInterval", "3600", 1);
            // runSession blocks until the CPE's side of the session ends, so it runs on its own
            // thread; a failure there is only printed, and main then waits out its awaits.
            Thread cpeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cpe.runSession("1 BOOT");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            cpeThread.start();

            // The session opens with the CPE's Inform; the ACS answers it, then the CPE posts empty.
            Session session = device.awaitSession(30, TimeUnit.SECONDS);
            session.awaitCPEMessage(30, TimeUnit.SECONDS);
            // The response is built from the received Inform, so it carries the same message id.
            session.sendACSMessage((ACSMessage) session.getInform().createResponseMessage());
            // This await returns the CPE's empty post, after which the ACS may send its own
            // requests.
            session.awaitCPEMessage(30, TimeUnit.SECONDS);

            GetParameterValues request = new GetParameterValues();
            request.addParameter("Device.DeviceInfo.SoftwareVersion");
            request.addParameter("Device.ManagementServer.PeriodicInformInterval");
            // The response lists the parameters in the order they were added here.
            session.sendACSMessage(request);
            // The result type is inferred from the assignment, so any other CPE answer, such as a
            // Fault, fails here with ClassCastException.
            GetParameterValuesResponse response = session.awaitCPEMessage(30, TimeUnit.SECONDS);
            for (ParameterValueStruct parameter : response.getParameterList()) {
                System.out.println(parameter.getName() + " = " + parameter.getValue());
            }

            // Answers what remains until the session ends; only then can the CPE thread finish and
            // be joined.
            session.completeSession();
            cpeThread.join();
        } finally {
            // Runs on every path, so a failed await still frees the port.
            acs.stop();
        }
    }
}
