package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.SystemValue;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Information about the time and date of an iSeries.
 */
public class TimezoneInfo {
    private LogSink log;
    private AS400 system;

    /**
     * Constructs a new TimezoneInfo, that retrieves information from
     * the iSeries using the given system and logs to the given sink.
     * 
     * @param log the sink to log to
     * @param system the system to retrieve information from.
     */
    public TimezoneInfo(LogSink log, AS400 system) {
        this.log = log;
        this.system = system;
    }

    /**
     * Retrieves the iSeries timezone for the system timezone. If the
     * timezone cannot be retrieved <tt>null</tt> is returned.
     * @return the timezone of the iSeries.
     */
    public ISeriesTimezone getISeriesTimezone() {
        String currentTimezone = getCurrentTimezoneString();

        // A null here means QTIMZON could not be read; the warning has already been logged.
        if (currentTimezone == null)
            return null;
        else
            return getISeriesTimezone(currentTimezone);
    }

    /**
     * Retrieves the iSeries timezone for the given timezone. If the
     * timezone cannot be retrieved <tt>null</tt> is returned.
     * @return the timezone of the iSeries.
     */
    public ISeriesTimezone getISeriesTimezone(String currentTimezone) {
        ISeriesTimezone[] timezones = getISeriesTimezoneArray(currentTimezone);

        // Only the first entry is used. A failed call and an empty list both give null.
        if (timezones != null && timezones.length > 0)
            return timezones[0];
        else
            return null;
    }

    /**
     * Reads the QTIMZON system value. On any failure it logs a warning and returns null.
     */
    private String getCurrentTimezoneString() {
        String systemTimezone = null;
        SystemValue systemValue = new SystemValue(system, "QTIMZON");

        try {
            systemTimezone = systemValue.getValue().toString();
        }
        catch (Exception e) {
            log.warning("Unable to get the system value: QTIMZON (" + e.getMessage() + ").");
        }

        return systemTimezone;
    }

    /**
     * Calls QWCRTVTZ with format RTMZ0100 for one timezone name. On any failure it logs and
     * returns null, never an empty array.
     */
    private ISeriesTimezone[] getISeriesTimezoneArray(String timezone) {
        CharConverter converter;
        String failedMsg = "Method retrieveTimezone (RTMZ0100) failed because QWCRTVTZ returned an error:";

        // Check whether the desired encoding is supported
        try {
            // The converter for the system CCSID encodes the format and name parameters and is
            // also handed to ISeriesTimezone for decoding. If it cannot be built, no program call
            // is made.
            converter = new CharConverter(system.getCcsid());
        }
        catch (UnsupportedEncodingException e) {
            log.error("Encoding for CCSID " + system.getCcsid() + " is not supported " + e.getMessage() + ".");
            return null;
        }

        // Parameter 1: Output parameter containing timezone information 
        // Parameter 2: Length of output parameter
        // Parameter 3: Format name
        // Parameter 4: Name of the Timezone
        // Parameter 5: Error Code
        ProgramParameter parameters[] = new ProgramParameter[5];

        parameters[0] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, Collect.RECEIVESIZE); // Output parameter containing

        // timezone information
        parameters[1] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, BinaryConverter.intToByteArray(Collect.RECEIVESIZE)); // Length of output parameter
        parameters[2] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, converter.stringToByteArray("RTMZ0100")); // Format name
        parameters[3] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, converter.stringToByteArray(Collect.makeCorrectLength(timezone, 10))); // Name of the Timezone 
        // The error code parameter is both input and output. A run() that returns true can still
        // have failed, which is why this buffer is parsed after the call.
        parameters[4] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, new AS400Text(Collect.ERRORRECEIVESIZE).toBytes(""), Collect.ERRORRECEIVESIZE);

        ProgramCall program = new ProgramCall(system);

        // Set the program to call and the parameter list.
        try {
            program.setProgram("/QSYS.LIB/QWCRTVTZ.PGM", parameters);
            // Not thread-safe, so the program is not run on the host server job's own thread.
            program.setThreadSafe(false);
        }
        catch (PropertyVetoException pve) {
            // A vetoed property is only logged, and run() is still attempted.
            log.printStackTrace(pve);
        }

        // Run the program.
        try {
            if (program.run() != true) {
                // Report failure.
                AS400Message[] messageList = program.getMessageList();

                for (int i = 0; i < messageList.length; ++i) {
                    // Show each message.
                    log.error(failedMsg);

                    log.error(messageList[i].getText());

                    // getHelp only has text after load() has fetched the message details.
                    messageList[i].load();
                    log.error(messageList[i].getHelp());
                }
            }
            else {
                byte[] data = parameters[0].getOutputData(); // Output parameter containing timezone information    
                String message = Collect.parseErrorMessage(Collect.ERRC0100, parameters[4].getOutputData(), system.getCcsid());

                if (message != null) {
                    log.error(failedMsg + message);
                }
                else { // parse the data
                    // Header fields are a count at byte 8, the offset of the first entry at 12 and
                    // the distance between entries at 16. For example, count 3, first 40 and next
                    // 100 put entries at 40, 140 and 240.
                    int numberTimezones = BinaryConverter.byteArrayToInt(data, 8);
                    int offSetFirstTimezone = BinaryConverter.byteArrayToInt(data, 12);
                    int offSetNextTimezone = BinaryConverter.byteArrayToInt(data, 16);

                    // A count of 0 gives an empty array, which getISeriesTimezone turns into null.
                    ISeriesTimezone[] time = new ISeriesTimezone[numberTimezones];
                    int offset = offSetFirstTimezone;
                    for (int i = 0; i < numberTimezones; i++) {
                        time[i] = new ISeriesTimezone(data, converter, offset);
                        offset += offSetNextTimezone;
                    }
                    return time;
                }
            }
        }
        catch (Exception e) {
            // Any exception while running or parsing, including output too short for the header,
            // ends in a null result.
            log.error(failedMsg);
            log.printStackTrace(e);
        }
        return null;
    }
}
