package nl.cyrofen.cea.logging;

/**
 *  A facade for 'the central' logger in a machine. Algorithmic code should
 * use a LogSink to log information normally, and MainLogger only for
 * startup and shutdown messaging.
 *  
 * @see nl.cyrofen.cea.logging.LogSink
 */
public final class MainLogger {

	private MainLogger() {}
	
    /** output location */
    private static LogSink s_out = new SimpleLogger(System.out);
    /**
     * Tells setTargetIfNotSet whether a target was chosen explicitly. The default System.out sink
     * does not count.
     */
    private static boolean s_isset = false;
    
    /**
     * Set the main log sink, replacing the former one.
     * @param target the new target.
     * @return the new target.
     */
    public static LogSink setTarget( LogSink target ) {
        s_out = target;
        s_isset = true;
        return target;
    }
    
    /**
     * If not already set, then set to the argument. Returns the current target.
     * @param target the new target, is ignored if there already is one
     * @return the current log sink target.
     */
    public static LogSink setTargetIfNotSet( LogSink target ) {
    	// Once a target is set, the existing one is returned and the argument is dropped.
    	return s_isset ? s_out : setTarget( target );
    }
    
    /**
     * Reset the target to System.out, which is the default when MainLogger
     * is used.
     */
    public static void resetDefaultTarget() {
        // A new sink is built, so it picks up whatever System.out is at the time of the call.
        s_out = new SimpleLogger(System.out);
        s_isset = false;
    }

    /**
     *  Log an info message. 
     */
    public static void message(String info) {
        s_out.message(info);
    }

    /**
     *  Log a warning message. 
     */
    public static void warning(String warn) {
        s_out.warning(warn);
    }

    /**
     *  Log a error message. 
     */
    public static void error(String error) {
        s_out.error(error);
    }

    /**
     *  Log a severe message. 
     */
    public static void severe(String s) {
        s_out.severe(s);
    }

    /**
     *  Log a fatal message. 
     */
    public static void fatal(String s) {
        s_out.fatal(s);
    }

    /**
     *  Print a stack trace. 
     */
    public static void  printStackTrace(Throwable t) {
    	s_out.printStackTrace(t);
    }	
}
