package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): the
 * host job of a connection, with the date format it reported at sign-on.
 */
public class Job {

    private final AS400 system;

    Job(AS400 system) {
        this.system = system;
    }

    public AS400 getSystem() {
        return system;
    }

    public String getDateFormat() {
        return (String) system.information("dateFormat");
    }

    public String getDateSeparator() {
        return (String) system.information("dateSeparator");
    }
}
