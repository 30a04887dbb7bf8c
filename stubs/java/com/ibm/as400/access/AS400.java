package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Map;

import standin.ibmi.HostClient;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): the
 * members the project calls, as a thin client of the IBM i stand-in host
 * (stubs/java/standin/ibmi). It signs on when first needed.
 */
public class AS400 {

    /** The remote command service. */
    public static final int COMMAND = 2;

    private String systemName;
    private String userId;
    private String password;
    private HostClient client;
    private Map info;

    public AS400() {
    }

    public AS400(String systemName, String userId, String password) {
        this.systemName = systemName;
        this.userId = userId.toUpperCase();
        this.password = password;
    }

    boolean isSecure() {
        return false;
    }

    /**
     * The argument is ignored and nothing is ever prompted for, whereas in the Toolbox a true
     * value lets a sign-on dialog ask for a missing system name, user or password.
     */
    public void setGuiAvailable(boolean available) throws PropertyVetoException {
        // there is no GUI to prompt with
    }

    /**
     * The service number is ignored: any value only signs on, where the Toolbox connects the
     * service that is named.
     */
    public void connectService(int service) throws AS400SecurityException, IOException {
        signon();
    }

    public boolean validateSignon() throws AS400SecurityException, IOException {
        signon();
        return true;
    }

    public boolean isConnected() {
        return client != null;
    }

    public void disconnectAllServices() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public String getSystemName() {
        return systemName;
    }

    public String getUserId() {
        return userId;
    }

    String getPassword() {
        return password;
    }

    public int getCcsid() {
        return ((Integer) information("ccsid")).intValue();
    }

    public String getJobCCSIDEncoding() throws AS400SecurityException, IOException {
        return new CharConverter(getCcsid()).getEncoding();
    }

    public int getVersion() throws AS400SecurityException, IOException {
        signon();
        return ((Integer) info.get("version")).intValue();
    }

    public int getRelease() throws AS400SecurityException, IOException {
        signon();
        return ((Integer) info.get("release")).intValue();
    }

    public int getModification() throws AS400SecurityException, IOException {
        signon();
        return ((Integer) info.get("modification")).intValue();
    }

    public GregorianCalendar getSignonDate() throws AS400SecurityException, IOException {
        signon();
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(((Long) info.get("signonDate")).longValue());
        return date;
    }

    /** A value of the sign-on reply; signs on first when needed. */
    Object information(String key) {
        try {
            signon();
        } catch (Exception e) {
            throw new IllegalStateException("Not signed on to " + systemName + ": " + e.getMessage(), e);
        }
        return info.get(key);
    }

    private synchronized void signon() throws AS400SecurityException, IOException {
        if (client != null) {
            return;
        }
        HostClient newClient = new HostClient(systemName, isSecure());
        Object reply = newClient.call("signon", userId, password);
        if (reply instanceof AS400SecurityException) {
            newClient.close();
            throw (AS400SecurityException) reply;
        }
        info = (Map) reply;
        client = newClient;
    }

    /** Sends a request to the host, rethrowing the exception that it answers with. */
    Object send(Object... request) throws AS400SecurityException, IOException {
        signon();
        Object reply = client.call(request);
        if (reply instanceof AS400SecurityException) {
            throw (AS400SecurityException) reply;
        } else if (reply instanceof IOException) {
            throw (IOException) reply;
        } else if (reply instanceof RuntimeException) {
            throw (RuntimeException) reply;
        }
        return reply;
    }
}
