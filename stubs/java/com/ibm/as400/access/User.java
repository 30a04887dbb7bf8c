package com.ibm.as400.access;

import java.io.IOException;
import java.util.Date;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a user
 * profile of the stand-in host.
 */
public class User {

    private final AS400 system;
    private final String name;

    public User(AS400 system, String name) {
        this.system = system;
        this.name = name;
    }

    public boolean exists() throws AS400SecurityException, IOException {
        return Boolean.TRUE.equals(((Object[]) system.send("user", name))[0]);
    }

    /** The date the password expires, or null when it does not. */
    public Date getPasswordExpireDate() {
        try {
            return (Date) ((Object[]) system.send("user", name))[1];
        } catch (AS400SecurityException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
