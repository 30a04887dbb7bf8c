/*
 * Collects every logged line in memory through a PrintWriter over a StringWriter; toString returns
 * all text written so far and reset empties it. Every level writes the text plus '\n', so levels
 * are not told apart.
 */
package nl.cyrofen.cea.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * LogSink which appends all text to a StringBuffer. Local LogSinks
 * are not created but this LogSink is returned.
 */
public class StringLogger implements LogSink {

    private StringWriter d_sw = new StringWriter();
    private PrintWriter d_pw = new PrintWriter( d_sw );
    
    public void reset() {
        StringBuffer b = d_sw.getBuffer();
        // Deleting up to capacity rather than length still works: StringBuffer.delete clamps an
        // end past the length to the length, so all text is removed.
        b.delete( 0, b.capacity() );
    }
    
    public String toString() {
        return d_sw.toString();
    }
    
    public LogSink getLocalLogSink( Object locappl ) {
        return this;
    }

    public void message(String info) {
        d_pw.write(info);
        d_pw.write('\n');
    }

    public void warning(String warn) {
        d_pw.write(warn);
        d_pw.write('\n');
    }

    public void error(String error) {
        d_pw.write(error);
        d_pw.write('\n');
    }

    public void severe(String s) {
        d_pw.write(s);
        d_pw.write('\n');
    }

    public void fatal(String s) {
        d_pw.write(s);
        d_pw.write('\n');
    }

    public void writeFragment(String message) {
        d_pw.write(message);
    }

    public void printStackTrace(Throwable t) {
        t.printStackTrace( d_pw );
    }
}
