package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): an
 * AS400 that reaches the stand-in host over TLS (port 9475).
 */
public class SecureAS400 extends AS400 {

    public SecureAS400(String systemName, String userId, String password) {
        super(systemName, userId, password);
    }

    boolean isSecure() {
        return true;
    }
}
