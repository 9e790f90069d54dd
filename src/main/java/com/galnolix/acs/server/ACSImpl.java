/*
 * Runs the ACS. start builds the access rules, the CWMP and file-serving servlets and the web
 * server, and the device methods keep an in-memory serial-to-device map in step with logins and
 * path roles in the security manager. start must run first, because the device and download
 * methods use the config, security manager and file servlet it sets up.
 */
package com.galnolix.acs.server;

import com.galnolix.acs.server.api.ACS;
import com.galnolix.acs.server.api.ACSConfig;
import com.galnolix.acs.server.api.Device;
import com.galnolix.acs.server.api.FileDownloadData;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;

public class ACSImpl implements ACS {

    @Override
    public void start(ACSConfig config) {
        this.config = config;


        initializeSecurityManager();

        Map<HttpServlet, String> servlets = createServlets();

        webServer = new WebServer(config.getHost(), config.getPort());
        webServer.setupSecurityManager(securityManager);
        webServer.start(servlets);
    }

    private void initializeSecurityManager() {
        securityManager = new ACSSecurityManager(config.getAuthType());
        // The admin role may reach both the CWMP path and the file-serving path, in addition to
        // the per-device and per-download roles added later.
        securityManager.allowPathForRole(config.getCwmpPostfix(), "admin");
        securityManager.allowPathForRole(config.getFileServingPathSpec(), "admin");
    }

    private Map<HttpServlet, String> createServlets() {
        fileServingServlet = new FileServingServlet(config.getFileServingDirectory());
        cwmpServlet = new CWMPServlet(this);

        Map<HttpServlet, String> servletToPathSpec = new HashMap<HttpServlet, String>();
        servletToPathSpec.put(cwmpServlet, config.getCwmpPostfix());
        servletToPathSpec.put(fileServingServlet, config.getFileServingPathSpec());
        return servletToPathSpec;
    }

    @Override
    public void stop() {
        webServer.stop();
    }

    @Override
    public DeviceImpl registerDevice(String deviceSerial, String acsLogin, String acsPassword) {
        // The device object is built before the duplicate check, which compares its serial. A
        // repeated serial throws IllegalStateException and leaves the existing device and its
        // login untouched.
        DeviceImpl newDevice = new DeviceImpl(deviceSerial, acsLogin, acsPassword);
        if (serialToDevice.containsKey(newDevice.getSerial())) {
            throw new IllegalStateException("Device with such serial already exists: " + newDevice.getSerial());
        }
        serialToDevice.put(newDevice.getSerial(), newDevice);
        // The device's serial is its role, and CWMPServlet.handleNewHttpSession requires this role
        // on the request before it binds an Inform to the device.
        securityManager.addUser(newDevice.getACSLogin(), newDevice.getACSPassword(), newDevice.getSerial());
        securityManager.allowPathForRole(config.getCwmpPostfix(), newDevice.getSerial());
        return newDevice;
    }

    @Override
    public void setDeviceCredentials(Device device, String acsLogin, String acsPassword) {
        // The old login is removed first so the previous credentials stop working, and the role
        // stays the serial.
        securityManager.removeUser(device.getACSLogin());
        DeviceImpl realDevice = serialToDevice.get(device.getSerial());
        realDevice.setACSLogin(acsLogin);
        realDevice.setACSPassword(acsPassword);
        securityManager.addUser(realDevice.getACSLogin(), realDevice.getACSPassword(), realDevice.getSerial());
    }

    @Override
    public DeviceImpl getDevice(String deviceSerial) {
        return serialToDevice.get(deviceSerial);
    }

    @Override
    public void unregisterDevice(Device device) {
        // Reverses registerDevice by dropping the map entry, the serial's role on the CWMP path
        // and the login.
        serialToDevice.remove(device.getSerial());
        securityManager.forbidPathForRole(config.getCwmpPostfix(), device.getSerial());
        securityManager.removeUser(device.getACSLogin());
    }

    @Override
    public FileDownloadData exposeFileForDownload(File realFile, String memberPath) throws IOException {
        fileServingServlet.exposeFile(realFile, memberPath);

        // The URL is built from the file-serving postfix without its trailing slashes, as the path
        // spec is. The access rule uses only its path part from url.getFile().
        URL url = new URL("http", config.getHost(), config.getPort(), config.getFileServingPostfix().replaceFirst("/*$", "") + memberPath);
        // Each call creates a one-off user with a random UUID login and password. Its only role,
        // "download:" plus the member path, is allowed on just that file's URL path; for example,
        // postfix "/files/" and member "/fw.bin" give the path "/files/fw.bin".
        String role = "download:" + memberPath;
        String login = UUID.randomUUID().toString();
        String password = UUID.randomUUID().toString();
        securityManager.allowPathForRole(url.getFile(), role);
        securityManager.addUser(login, password, role);
        return new FileDownloadData(url, login, password);
    }

    private final Map<String, DeviceImpl> serialToDevice = new HashMap<String, DeviceImpl>();
    private ACSConfig config;
    private ACSSecurityManager securityManager;
    private WebServer webServer;
    private FileServingServlet fileServingServlet;
    private CWMPServlet cwmpServlet;

}
