package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code):
 * big-endian four byte integers.
 */
public class BinaryConverter {

    public static int byteArrayToInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static byte[] intToByteArray(int value) {
        byte[] result = new byte[4];
        intToByteArray(value, result, 0);
        return result;
    }

    public static void intToByteArray(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
