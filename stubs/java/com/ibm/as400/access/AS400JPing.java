package com.ibm.as400.access;

import standin.ibmi.HostClient;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): pings
 * the remote command service of the stand-in host with a real connection, and
 * a TLS handshake for the secure port.
 */
public class AS400JPing {

    private final String systemName;
    private final boolean secure;

    public AS400JPing(String systemName, int service, boolean secure) {
        this.systemName = systemName;
        this.secure = secure;
    }

    public boolean ping() {
        try {
            HostClient client = new HostClient(systemName, secure);
            try {
                return "pong".equals(client.call("ping"));
            } finally {
                client.close();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
