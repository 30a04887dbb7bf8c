package nl.cyrofen.cea.logging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 *  Log Sink decorator that prefixes every message with a specially flagged
 * header in 'CRM' (syslog) format.
 */
public class CrmLogger implements LogSink {

    LogSink d_log;

    // Message class header fields
    static String s_ms = "S0:";
    /**
     * Level tags, one per level, written after the prefix. printStackTrace uses the severe tag.
     */
    static String s_ws = "S4:";
    static String s_es = "S8:";
    static String s_ss = "S16:";
    static String s_fs = "S32:";

    // Common bits
    static SimpleDateFormat s_formatter = 
    		new SimpleDateFormat("'<'yyyyMMdd HH:mm:ss 'utc>'");
    static {
    	// Times are formatted in GMT, so the "utc" label in the pattern holds whatever the default
    	// time zone is.
    	s_formatter.setTimeZone(TimeZone.getTimeZone("GMT"));    	
    }
    /**
     * The constructors replace this value. The protected constructor leaves it empty until
     * properties() is called.
     */
    private Properties d_properties = new Properties();

    /**
     *  Construct a new CrmLogger around another LogSink.
     *  
     *  @param target the LogSink to delegate work to
     *  @param props the Properties object that contains properties used by
     * the CRM formatter
     */
    public CrmLogger(LogSink target, Properties props) {
        d_log = target;
        // The caller's object is kept, not copied, so later changes to it appear in the prefixes.
        d_properties = props;

        // Report in
        this.message("Created CrmLogger object. "
                + "Product: "
                + props.getProperty("applicationname", "unknown.app")
                + " Version: "
                + props.getProperty("applicationversion", "X.X.X")
                + " Builddate: "
                + props.getProperty("builddate", "YYMMDD:HHMMSS")
                + " Local time: "
                + new java.util.Date().toString());
    }

    /**
     *  Construct a new CrmLogger around a PrintStream.
     *  
     *  @param target the PrintStream to write to
     *  @param props the Properties object that contains properties used by
     * the CRM formatter
     */
    public CrmLogger(PrintStream target, Properties props) {
        this(new SimpleLogger(target, true), props);
    }

    /**
     *  Construct a new CrmLogger around an OutputStream, delegating all
     * logging to it. Equivalent to:
     * 
     * <pre>
     *  new CrmLogger( new PrintStream( os ), props );
     *  </pre>
     *  
     *  @param os the OutputStream to wrap
     */
    public CrmLogger(OutputStream os, Properties props) {
        this(new PrintStream(os), props);
    }

    protected CrmLogger(LogSink target, String mode) {
        d_log = target;
    }

    protected String getTime() {
        // The formatter is static and SimpleDateFormat is not thread-safe, so calls are serialized
        // on it.
        synchronized (s_formatter) {
            return s_formatter.format(new Date());
        }
    }

    protected int getLineNumber(int framesdown) {
        // Frame 0 is this method. A depth of 2 from message() and the other level methods gives
        // the line of their caller.
        return (((new Throwable()).fillInStackTrace()).getStackTrace())[framesdown].getLineNumber();
    }

    protected String makePrefix(int linenumber) {
        String prefix = "";
        // Always start with a space.
        prefix += " P" + d_properties.getProperty("applicationid");
        prefix += "M" + d_properties.getProperty("id");
        prefix += "V" + d_properties.getProperty("version");
        prefix += "L" + linenumber;
        // Packaging for syslog
        prefix += "A7";        
        return prefix;
    }

    private LogSink properties(Properties props) {
         // The given props become defaults. Lookups fall through to them, so later changes to
         // props appear in the sub sink.
         d_properties = new Properties(props);
         return this;
     }

    /**
     * Get a subcomponent sink writing to the same target. If a Properties
     * object is passed, it replaces the properties of this logger; the
     * returned sink uses properties backed by the current ones.
     */
    public LogSink getLocalLogSink(Object locappl) {
        String mode;
        Properties properties;
         try {
             // Any non-Properties locappl throws ClassCastException, and its String.valueOf
             // becomes mode.
             properties = (Properties) locappl;
             d_properties = properties;
             mode = makePrefix(getLineNumber(1));
         }
         catch(ClassCastException ce) {
             mode = String.valueOf(locappl);
         }
         // The returned sink writes to the same target, with properties backed by the current
         // d_properties.
         return new CrmLogger(d_log, mode).properties( d_properties );
    }

    /**
     *  Log an info message. 
     */
    public void message(String info) {
    		// The header is written as a fragment, so it shares one line with the message the
    		// target writes next.
    		d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ms);
		d_log.message(info);
    }

    /**
     *  Log a warning message. 
     */
    public void warning(String warn) {
		d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ws);
		d_log.warning(warn);
    }

    /**
     *  Log a error message. 
     */
    public void error(String error) {
		d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_es);
		d_log.error(error);
    }

    /**
     *  Log a severe message. 
     */
    public void severe(String s) {
		d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ss);
		d_log.severe(s);
    }

    /**
     *  Log a fatal message. 
     */
    public void fatal(String s) {
		d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_fs);
		d_log.fatal(s);
    }

    /**
     *  Display message immediately, append it to the last line written.
     */
    public void writeFragment(String message) {
		d_log.writeFragment(message);
    }

    /**
     *  Print a stack trace. 
     */
    public void printStackTrace(Throwable t) {
		d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ss);
    	d_log.printStackTrace(t);
    }

}
