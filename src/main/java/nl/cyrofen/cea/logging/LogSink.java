package nl.cyrofen.cea.logging;

/**
 *  A sink for logged information.
 *  
 * @see nl.cyrofen.cea.logging.MainLogger
 */
public interface LogSink {

	/**
	 * Obtain an appropriate local log sink.
	 * @param locappl an object that identifies the source of log messages;
	 * its meaning depends on the implementation.
	 */
	public LogSink getLocalLogSink( Object locappl );
	
    /**
     *  Log an info message. 
     */
    public void message(String info);

    /**
     *  Log a warning message. 
     */
    public void warning(String warn);

    /**
     *  Log a error message. 
     */
    public void error(String error);

    /**
     *  Log a severe message. 
     */
    public void severe(String s);

    /**
     *  Log a fatal message. 
     */
    public void fatal(String s);

    /**
     *  Display message immediately.
     */
    public void writeFragment(String message);

    /**
     *  Print a stack trace.
     */
    public void printStackTrace(Throwable t);
    
}
