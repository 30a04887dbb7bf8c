package com.ibm.as400.access;

import java.io.IOException;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * system value of the stand-in host, a String or, for list values, a String[]
 * of 10-character entries.
 */
public class SystemValue {

    private final AS400 system;
    private final String name;

    public SystemValue(AS400 system, String name) {
        this.system = system;
        this.name = name;
    }

    public Object getValue() throws AS400SecurityException, IOException {
        return system.send("sysval", name);
    }
}
