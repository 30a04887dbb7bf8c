package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a path
 * in the integrated file system of the stand-in host (/QSYS.LIB/... included).
 */
public class IFSJavaFile {

    private final AS400 system;
    private final String path;

    public IFSJavaFile(AS400 system, String path) {
        this.system = system;
        this.path = path;
    }

    public boolean exists() {
        try {
            return new IFSFile(system, path).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean delete() {
        try {
            return Boolean.TRUE.equals(system.send("delete", path));
        } catch (Exception e) {
            return false;
        }
    }

    public String getAbsolutePath() {
        return path;
    }
}
