package com.ibm.as400.access;

import java.io.IOException;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * physical file of the stand-in host, named by the IFS path of its member.
 */
public abstract class AS400File {

    final AS400 system;
    private final String path;

    AS400File(AS400 system, String path) {
        this.system = system;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Deletes the file with all its members. */
    public void delete() throws AS400Exception, AS400SecurityException, InterruptedException, IOException {
        send("deletefile");
    }

    Object send(String operation, Object... arguments)
            throws AS400Exception, AS400SecurityException, InterruptedException, IOException {
        Object[] request = new Object[arguments.length + 2];
        request[0] = operation;
        request[1] = path;
        System.arraycopy(arguments, 0, request, 2, arguments.length);
        Object reply = system.send(request);
        if (reply instanceof AS400Exception) {
            throw (AS400Exception) reply;
        }
        return reply;
    }
}
