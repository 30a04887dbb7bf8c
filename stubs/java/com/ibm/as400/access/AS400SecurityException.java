package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * refused sign-on or a missing authority, as the stand-in host reports it.
 */
public class AS400SecurityException extends Exception {

    public AS400SecurityException(String message) {
        super(message);
    }
}
