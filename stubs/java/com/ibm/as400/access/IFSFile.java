package com.ibm.as400.access;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a path
 * in the integrated file system of the stand-in host.
 */
public class IFSFile {

    private final AS400 system;
    private final String path;

    public IFSFile(AS400 system, String path) {
        this.system = system;
        this.path = path;
    }

    public boolean exists() throws IOException {
        return Boolean.TRUE.equals(request("exists"));
    }

    /** The files in this folder. */
    public Enumeration enumerateFiles() throws IOException {
        Vector files = new Vector();
        String[] names = (String[]) request("list");
        for (int i = 0; i < names.length; i++) {
            files.add(new IFSFile(system, path + "/" + names[i]));
        }
        return files.elements();
    }

    private Object request(String operation) throws IOException {
        try {
            return system.send(operation, path);
        } catch (AS400SecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
