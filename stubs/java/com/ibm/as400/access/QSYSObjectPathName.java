package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): the
 * IFS path of an object in the QSYS library system, such as
 * /QSYS.LIB/LIB.LIB/FILE.FILE/MEMBER.MBR; objects of QSYS itself are
 * /QSYS.LIB/NAME.TYPE.
 */
public class QSYSObjectPathName {

    private final String library;
    private final String object;
    private final String path;

    public QSYSObjectPathName(String library, String object, String type) {
        this.library = library.toUpperCase();
        this.object = object.toUpperCase();
        this.path = "/QSYS.LIB/" + ("QSYS".equals(this.library) ? "" : this.library + ".LIB/")
                + this.object + "." + type.toUpperCase();
    }

    public QSYSObjectPathName(String library, String object, String member, String type) {
        this.library = library.toUpperCase();
        this.object = object.toUpperCase();
        this.path = new QSYSObjectPathName(library, object, "FILE").getPath() + "/"
                + member.toUpperCase() + "." + type.toUpperCase();
    }

    public QSYSObjectPathName(String path) {
        String[] parts = path.toUpperCase().replaceFirst("^/QSYS\\.LIB/", "").split("/");
        boolean inLibrary = parts[0].endsWith(".LIB") && parts.length > 1;
        this.library = inLibrary ? parts[0].substring(0, parts[0].length() - 4) : "QSYS";
        String name = parts[inLibrary ? 1 : 0];
        this.object = name.substring(0, name.lastIndexOf('.'));
        this.path = path;
    }

    public String getLibraryName() {
        return library;
    }

    public String getObjectName() {
        return object;
    }

    public String getPath() {
        return path;
    }
}
