package com.ibm.as400.access;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a text
 * field of a fixed length in the system's CCSID (37 without a system), padded
 * with blanks.
 */
public class AS400Text {

    private final int length;
    private final AS400 system;

    public AS400Text(int length) {
        this(length, null);
    }

    public AS400Text(int length, AS400 system) {
        this.length = length;
        this.system = system;
    }

    public byte[] toBytes(Object text) {
        try {
            CharConverter converter = new CharConverter(system == null ? 37 : system.getCcsid());
            byte[] blank = converter.stringToByteArray(" ");
            byte[] result = new byte[length];
            Arrays.fill(result, blank[0]);
            byte[] value = converter.stringToByteArray((String) text);
            System.arraycopy(value, 0, result, 0, Math.min(length, value.length));
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
