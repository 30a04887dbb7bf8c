package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * four byte big-endian integer.
 */
public class AS400Bin4 {

    public byte[] toBytes(int value) {
        return BinaryConverter.intToByteArray(value);
    }
}
