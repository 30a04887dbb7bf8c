package com.ibm.as400.access;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): hands
 * on to the JDK's EBCDIC charsets (CCSID 37 as Cp037, 273 as Cp273, ...).
 */
public class CharConverter {

    private final Charset charset;

    public CharConverter(int ccsid) throws UnsupportedEncodingException {
        String name = "Cp" + (ccsid < 100 ? String.format("%03d", ccsid) : String.valueOf(ccsid));
        if (!Charset.isSupported(name)) {
            throw new UnsupportedEncodingException("no character set for CCSID " + ccsid);
        }
        charset = Charset.forName(name);
    }

    String getEncoding() {
        return charset.name();
    }

    public String byteArrayToString(byte[] data, int offset, int length) {
        return new String(data, offset, length, charset);
    }

    public byte[] stringToByteArray(String text) {
        return text.getBytes(charset);
    }
}
