/*
 * Entry point of the validator. main creates a log sink, sets the JVM SSL trust store from a local
 * file when one exists, builds a tree of composite checks and hands it with the log to a worker. A
 * new GUI object receives that worker. The sink is a real logger only when a debug marker file is
 * present; otherwise messages are dropped. The trust store is set before any check is built, so
 * the property is in place before a secure connection is opened.
 */
package nl.cyrofen.iseries.validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;

public final class ISeriesValidator
{
    private static final String I_SERIES_TRUSTSTORE = "../run/iSeries.trustStore";
    private static final String I_SERIES_TRUSTSTORE_LOCAL = "iSeries.trustStore";
    
    private ISeriesValidator()
    {
	;
    }

    public static void main(String[] args)
    {
	LogSink log = createLogSink();

	setTrustStore(log);
	
        CompositeCheckAnd checks = new CompositeCheckAnd(new CompositeCheckOr(new CheckSecureRemoteCommand(), new CheckRemoteCommand()), new CheckCcsid());
        
        checks.add(new CheckOsLevel());
        checks.add(new CheckJournalManagement());
        checks.add(new CheckUser());
        // add on the FTP composite returns something that accepts another add, so all four FTP
        // variants chain into one entry of the top-level composite.
        checks.add(new CompositeCheckOr(new CheckFtpActive(), new CheckFtpPassive()).add(new CheckFtpSecureActive()).add(new CheckFtpSecurePassive()));
        checks.add(new CheckTimezone());
        checks.add(new CheckEsProperties());

        ISeriesValidatorWorker worker = new ISeriesValidatorWorker(checks, log);
    	new ISeriesValidatorGui(worker);
    }
    
    private static void setTrustStore(LogSink log)
    {
	// Relative paths resolve against the working directory. The ../run file wins over one in the
	// working directory, and with neither the trust store property is left unchanged.
	if(new File(I_SERIES_TRUSTSTORE).exists())
	{
	    System.setProperty("javax.net.ssl.trustStore", I_SERIES_TRUSTSTORE);
	    log.message("Using trustStore " + I_SERIES_TRUSTSTORE);
	}
	else if (new File(I_SERIES_TRUSTSTORE_LOCAL).exists())
	{
	    System.setProperty("javax.net.ssl.trustStore", I_SERIES_TRUSTSTORE_LOCAL);
	    log.message("Using trustStore " + I_SERIES_TRUSTSTORE_LOCAL);
	}
	else
	{
	    log.warning("The trustStore file ../run/iSeries.trustStore is not found. "
	    	+ "Assuming an externally defined trustStore is used, or no secure connection is needed.");	    
	}
    }
    
    private static LogSink createLogSink()
    {
	LogSink result = null;
	
        // Logging is active only when a file named iSeries.debug exists in the working directory;
        // otherwise a NullLogger is returned.
        if(new File("iSeries.debug").exists())
        {
    	    String fileName = "iSeries-validator.log";
    		    	    
    	    PrintStream printStream = System.out;
    	    
    	    try
    	    {
		// If the log file cannot be opened, printStream keeps its preset System.out, so logging
		// still works.
		printStream = new PrintStream(new FileOutputStream(fileName));
    	    }
    	    catch(FileNotFoundException fnfe)
    	    {
		System.err.println("Could not open logfile: " + fileName + "; using System.out");
    	    }
    	    
    	    result = new CrmLogger(printStream, CrmCat.getProperties());
    	    result.message("Debug enabled for the Validator");
        }
        else
        {
	    result = new NullLogger();
        }

	return result;
    }


}
