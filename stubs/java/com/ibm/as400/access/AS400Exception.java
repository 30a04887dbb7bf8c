package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * request that the stand-in host answered with an escape message.
 */
public class AS400Exception extends Exception {

    public AS400Exception(String message) {
        super(message);
    }
}
