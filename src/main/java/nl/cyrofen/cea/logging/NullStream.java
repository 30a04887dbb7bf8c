package nl.cyrofen.cea.logging;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that throws away data.
 */
public class NullStream extends OutputStream {

    public void write(int b) throws IOException {
        // do nothing
    }

    /**
     * Overridden so that array writes skip OutputStream's default loop over write(int).
     */
    public void write(byte b[]) throws IOException {
        // do nothing
    }

    public void write(byte b[], int off, int len) throws IOException {
        // do nothing
    }

}
