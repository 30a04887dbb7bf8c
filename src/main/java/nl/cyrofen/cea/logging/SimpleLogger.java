package nl.cyrofen.cea.logging;

import java.io.PrintStream;

/**
 * Simplest possible LogSink.
 */
public class SimpleLogger implements LogSink {

    final PrintStream d_out;
    /**
     * False by default: output then depends on the PrintStream's own buffering and autoflush.
     */
    boolean d_needflush = false;
 
    /**
     * Construct a new SimpleLogger around a PrintStream, 
     * delegating all logging to it. 
     *
     * @param out PrintStream for writing.
     */
    public SimpleLogger(PrintStream out) {
        d_out = out;
    }
    
    /**
     * Construct a new SimpleLogger around a PrintStream, 
     * delegating all logging to it. 
     *
     * @param out PrintStream for writing.
     * @param needflush If you need flushing after every message.
     */
    public SimpleLogger(PrintStream out, boolean needflush) {
    	this(out);
    	d_needflush = needflush;
    }
    
    /**
     * Called only after complete lines, never after fragments.
     */
    protected final void doFlush() {
    	if (d_needflush) d_out.flush();
    }

    /**
     * Returns this object.
     */
    public LogSink getLocalLogSink(Object locappl) {
        return this;
    }

    /**
     * Display a message immediately, without a line end.
     * Use with care, or else the log may get out of sync.
     */
    public void writeFragment(String message) {
        // Never flushed here, even with d_needflush set; the text shows once the next full message
        // flushes.
        d_out.print(message);
    }

    /**
     *  Log an info message. 
     */
    public void message(String info) {
        d_out.println(info);
        doFlush();
    }

    /**
     * Log a warning message. 
     */
    public void warning(String warn) {
        d_out.println(warn);
        doFlush();
    }

    /**
     * Log a error message. 
     */
    public void error(String error) {
        d_out.println(error);
        doFlush();
    }

    /**
     * Log a severe message. 
     */
    public void severe(String s) {
        d_out.println(s);
        doFlush();
    }

    /**
     * Log a fatal message. 
     */
    public void fatal(String s) {
        d_out.println(s);
        doFlush();
    }

    /**
     * Print a stack trace. 
     */
    public void printStackTrace(Throwable t) {
        t.printStackTrace(d_out);
    }
}
