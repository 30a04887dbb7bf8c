/*
 * Fans each log call out to every registered LogSink, and also acts as a StreamListener for its
 * own AudibleStream: text printed to d_out is buffered there and, on each flush, handed to every
 * sink as a fragment. Both paths use the same sink set, which is a HashSet, so adding a sink twice
 * keeps one copy and the order in which sinks receive a call is not defined.
 */
package nl.cyrofen.cea.logging;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * LogSink which forwards to multiple LogSinks. Local LogSinks are not pushed further.
 * 
 * The MultiLogger also implements the StreamListener interface, so text written
 * to an AudibleStream it listens to is forwarded as fragments to all its LogSinks.
 */
public class MultiLogger 
	implements 
		LogSink,
		StreamListener {

	/**
	 * Passing this during field initialisation registers the logger as the stream's listener
	 * before any constructor body runs; d_out must come after this field because it wraps it.
	 */
	final AudibleStream d_audible = new AudibleStream(this);
    /**
     * Nothing reaches the sinks until d_out is flushed or closed, since AudibleStream passes text
     * on only at flush.
     */
    final PrintStream d_out = new PrintStream( d_audible );
    final Collection d_sinks = new HashSet();
    
    public void addLogSink( LogSink sink ) {
        d_sinks.add( sink );
    }
    
    public void removeLogSink( LogSink sink ) {
        d_sinks.remove( sink );
    }
    
    /**
     * Returns this sink.
     */
    public LogSink getLocalLogSink( Object locappl ) {
        return this;
    }

    public void message(String info) {
        for( Iterator i = d_sinks.iterator(); i.hasNext(); ) {
            LogSink sink = (LogSink)i.next();
            sink.message( info );
        }
    }

    public void warning(String warn) {
        for( Iterator i = d_sinks.iterator(); i.hasNext(); ) {
            LogSink sink = (LogSink)i.next();
            sink.warning( warn );
        }
    }

    public void error(String error) {
        for( Iterator i = d_sinks.iterator(); i.hasNext(); ) {
            LogSink sink = (LogSink)i.next();
            sink.error( error );
        }
    }

    public void severe(String s) {
        for( Iterator i = d_sinks.iterator(); i.hasNext(); ) {
            LogSink sink = (LogSink)i.next();
            sink.severe( s );
        }
    }

    public void fatal(String s) {
        for( Iterator i = d_sinks.iterator(); i.hasNext(); ) {
            LogSink sink = (LogSink)i.next();
            sink.fatal( s );
        }
    }

    public void append( AudibleStream stream, String text) {
        for( Iterator i = d_sinks.iterator(); i.hasNext(); ) {
            LogSink sink = (LogSink)i.next();
            sink.writeFragment( text );
        }
    }

    public void close( AudibleStream stream) {
        // do nothing
    }

    /**
     * Throws instead of forwarding, so fragments reach the sinks only through the d_out stream
     * path in append.
     */
    public void writeFragment(String message) {
        throw new UnsupportedOperationException(
            "writeFragment() can not be used outside the logging category" );
    }
    
    public void printStackTrace( Throwable t) {
        for( Iterator i = d_sinks.iterator(); i.hasNext(); ) {
            LogSink sink = (LogSink)i.next();
            sink.printStackTrace( t );
        }
    }
}
