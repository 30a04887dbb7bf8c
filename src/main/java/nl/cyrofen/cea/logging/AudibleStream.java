package nl.cyrofen.cea.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTextArea;

/**
 * A ByteArrayOutputStream that echoes its data when it is flushed. For example,
 * to write all output data from System.out to a log file:
 * 
 * <pre>
 * AudibleStream audible = new AudibleStream( file );
 * System.setOut( new PrintStream( audible ) );
 * </pre>
 * 
 * Every flush() on the AudibleStream calls StreamListener.append() together with
 * the current contents of this byte array stream. The contents are cleared
 * after the call. This is like tee on UNIX.
 * 
 * Note that flush() is not regularly called on System.out or System.err. Thus,
 * in the above example listeners and their sinks usually will NOT receive all
 * output on System.out and System.err until flush() or close() on, for example,
 * the wrapping PrintStream is called.
 */
public class AudibleStream extends ByteArrayOutputStream {
    
    /**
     * A HashSet holds the listeners, so adding the same listener twice registers it once. The
     * order in which listeners are notified is not defined.
     */
    Set d_listeners = new HashSet();
    /**
     * This flag is only read when createStreamListener(OutputStream) builds a listener. Changing
     * it later does not affect listeners that already exist.
     */
    boolean d_closeStreams = true;
    
    /** The initial size in bytes of the buffer of this stream. */
    protected static final int BUFFER_SIZE = 255;

    /** Create a new byte array buffered output stream. */
    public AudibleStream() {
        // 255 is only the starting capacity. ByteArrayOutputStream grows the buffer, so long
        // output between flushes is kept whole.
        super(BUFFER_SIZE);
    }

    public AudibleStream(boolean closeStreams) {
        this();
        d_closeStreams = closeStreams;
    }

    public AudibleStream(StreamListener listener) {
        this();
        addStreamListener(listener);
    }

    public AudibleStream(OutputStream out) {
        this();
        // The listener is created after this() has run, so it takes the default d_closeStreams of
        // true. The given stream is closed when this stream is closed.
        addStreamListener(createStreamListener(out));
    }
    
    public AudibleStream(JTextArea area) {
        this();
        addStreamListener(createStreamListener(area));
    }

    public boolean isCloseStreams() {
        return d_closeStreams;
    }

    /**
     * Set whether OutputStreams wrapped by listeners created afterwards with
     * createStreamListener() are closed when this AudibleStream's close()
     * is called.
     */
    public void setCloseStreams(boolean closeStreams) {
        d_closeStreams = closeStreams;
    }
    
    public static class OutputStreamAsListener
        extends StreamListener.Null 
        implements StreamListener {
            
		final PrintStream d_out;
        final boolean d_close;
        
        public OutputStreamAsListener(OutputStream out, boolean close) {
            // Through the PrintStream, write errors on out are not thrown; they are only recorded
            // in the PrintStream's error flag.
            d_out = new PrintStream(out);
            d_close = close;
        }

        /**
         * Implementation of StreamListener.
         */
        public void append(AudibleStream stream, String text) {
            d_out.print(text);
            // Flushing on each append lets the sink see every chunk as soon as this stream is
            // flushed.
            d_out.flush();
        }

        /**
         * Implementation of StreamListener.
         */
        public void close(AudibleStream stream) {
            if (d_close) d_out.close();
        }
    }
    
    /**
     * StreamListener which appends all text to a JTextArea.
     */
    public static class JTextAreaAsListener 
        extends StreamListener.Null 
        implements StreamListener {
        final JTextArea d_area;
        
        public JTextAreaAsListener(JTextArea area) {
            d_area = area;
        }

        /**
         * Implementation of StreamListener.
         */
        public void append(AudibleStream stream, String text) {
            d_area.append(text);
        }

        /**
         * Implementation of StreamListener.
         */
        public void close(AudibleStream stream) {
            d_area.append("\n**END OF DATA**");
        }
    }
    
    /**
     * Flush this stream. All content is written to listening StreamListeners.
     * The contents is cleared.
     */
    public void flush() throws IOException {
        // An empty buffer notifies no one, so listeners never receive an empty string.
        if (size()>0) {
            for (Iterator i = d_listeners.iterator(); i.hasNext();) {
                StreamListener l = (StreamListener)i.next();
                // toString() decodes the buffer with the platform default charset, and every
                // listener gets the same text.
                l.append( this, toString() );
            }
            // The buffer is reset only after the loop. If a listener throws, the text stays
            // buffered and is delivered again on the next flush.
            reset();
        }
    }

    /**
     * Notify StreamListeners that the stream has been closed.
     */
    public void close() throws IOException {
        // Flush first so pending text reaches the listeners before they are told to close.
        flush();
        for (Iterator i = d_listeners.iterator(); i.hasNext();) {
            StreamListener l = (StreamListener)i.next();
            l.close(this);
        }
        // ByteArrayOutputStream.close() has no effect, so this stream can still be written and
        // flushed afterwards.
        super.close();
    }


    /**
     * Creates a StreamListener for an OutputStream.
     */
    public StreamListener createStreamListener(OutputStream out) {
        return new AudibleStream.OutputStreamAsListener(out, isCloseStreams());
    }


    /**
     * Creates a StreamListener for a JTextArea.
     */
    public StreamListener createStreamListener(JTextArea area) {
        return new AudibleStream.JTextAreaAsListener( area );
    }

    /**
     * Add a StreamListener to this AudibleStream.
     */
    public void addStreamListener(StreamListener l) {
        d_listeners.add(l);
    }

    /**
     * Remove a StreamListener from this AudibleStream.
     */
    public void removeStreamListener(StreamListener l) {
        d_listeners.remove(l);
    }

}
