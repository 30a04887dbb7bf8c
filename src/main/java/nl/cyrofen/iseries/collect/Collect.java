package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SecureAS400;
import com.ibm.as400.access.SequentialFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;

import org.ftp4che.FTPConnection;
import org.ftp4che.FTPConnectionFactory;
import org.ftp4che.commands.Command;
import org.ftp4che.exception.ConfigurationException;
import org.ftp4che.util.ftpfile.FTPFile;

/**
 * Main class from which the collects are managed.
 */
public abstract class Collect {

    // constants
    protected static final String TYPEMEMBER = "MBR";

    // size of receiving buffers
    public static final int RECEIVESIZE = 512;
    public static final int ERRORRECEIVESIZE = 32768;

    // format of error
    public static final int ERRC0100 = 0;
    public static final int ERRC0200 = 1;

    // constant for qualified job name : library or name
    public static final int LIBRARY = 0;
    public static final int NAME = 1;

    // ftp modes
    public static final int FTP_BINARY = 1;
    public static final int FTP_ASCII  = 0; 
    public static final int FTP_UTF8   = 666;
    
    static final int RESULTCCSID = 13488; // CCSID of the result data.

    // private constants
    private static final String SECUREFTP = "FTP";
    private static final String SECURECOMMAND = "COMMAND";
    private static final String FTPMODE = "MODE";
    private static final String SECUREYES = "SSL";
    private static final String SECURENO = "REGULAR";
    private static final String FTPACTIVE = "ACTIVE";
    private static final String FTPPASSIVE = "PASSIVE";

    // temporary file storage configuration
    protected static final String PREFIXQUERY     = "Q";
    protected static final String PREFIXQUERYDESC = "D";
    protected static final String PREFIXTARGET    = "T";
    protected static final String PREFIXTEMP      = "U";
    protected static final String TEMPLIB         = "QTEMP";

    // index into a split mode setting
    private static final int KEY = 0;
    private static final int VALUE = 1;

    // trust store file name
    private static final String I_SERIES_TRUSTSTORE = "iSeries.trustStore";

    protected LogSink log;
    protected Map modeSetting = new HashMap();
    protected AS400 system;
    protected static final Map MODEVALUES;
    protected static String br;
    protected boolean debug = false;

    static {
        // SSL and PASSIVE map to true, REGULAR and ACTIVE to false.
        MODEVALUES = new HashMap();
        MODEVALUES.put(SECUREYES, Boolean.TRUE);
        MODEVALUES.put(SECURENO, Boolean.FALSE);
        MODEVALUES.put(FTPPASSIVE, Boolean.TRUE);
        MODEVALUES.put(FTPACTIVE, Boolean.FALSE);

        // get the line.separator system property for use in this jvm,
        // falling back to a newline when it cannot be read.
        try {
            br = System.getProperty("line.separator");
        } catch (Exception anyException) {
            // Used when reading the property throws, for example under a security manager.
            br = "\n";
        }
    }

    public Collect(LogSink log) {
        this.log = log;
        initModeSetting();
    }

    protected abstract boolean dumpData(QSYSObjectPathName pathName,
                                        Properties properties,
                                        AS400 system);

    protected void enableDebug(boolean enabled) {
        this.debug = enabled;
    }

    /**
     * Sets the default modes:
     * <br> FTPMODE           = FTPPASSIVE
     * <br> SECUREFTP         = SECUREYES.
     * <br> SECURECOMMAND     = SECUREYES.
     */
    protected void initModeSetting() {
        // These keys are the only ones parseMode accepts; all default to true, meaning secure ftp,
        // secure command and passive ftp.
        modeSetting.put(SECUREFTP, Boolean.TRUE);
        modeSetting.put(SECURECOMMAND, Boolean.TRUE);
        modeSetting.put(FTPMODE, Boolean.TRUE);
    }

    /**
     * Factory to create a log sink.
     */
    protected static LogSink createLogSink(String catalog) {
        // The path is relative to the working directory.
        String logFileName = "../log/iSeries_" + catalog + ".log";

        try {
            return new CrmLogger(new BinLogger(new File(logFileName), 100000, 10), CrmCat
                    .getProperties());
        } catch (FileNotFoundException notFoundException) {
            System.err
                    .println("Could not open logfile: " + logFileName
                            + "; using System.out");
            // When the log file cannot be opened, logging goes to standard output instead of
            // failing.
            return new CrmLogger(System.out, CrmCat.getProperties());
        }
    }

    protected String getUniqueName(String iseriesLibrary) {
        // get the local hostname for use on this computer, and pick up to the
        // last 6 characters of the host name.
        String hostName;

        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException anyException) {
            log.warning("Unable to retrieve hostname; using 'localhost'");
            hostName = "localhost";
        }

        // change all non alpha-numeric to X, for example host names
        // could contain a period
        hostName = hostName.replaceAll("[^a-zA-Z0-9]", "X");

        // calculate the character bounds that will be used.
        int startIndex = hostName.length() > 6 ? hostName.length() - 6 : 0;
        int endIndex = hostName.length();
        // Takes characters 5 to 7 of the library name, so it must be at least 8 long or substring
        // throws. For example, library "ABCDEFGHIJ" and host "my.host-01" (which becomes
        // "myXhostX01") give "FGH" + "ostX01", upper-cased to "FGHOSTX01". The result is at most 9
        // characters, so a one-letter prefix keeps object names within the 10-character limit of
        // IBM i.
        return (iseriesLibrary.substring(5, 8) + hostName.substring(startIndex,
                endIndex)).toUpperCase();
    }

    /**
     * Stores the properties.
     * @param propertyFileName  name of the file to store the properties.
     * @param log              log to send exceptions
     * @param properties        the properties to store
     * @return true if the actions are successfull
     */
    protected static boolean storeProperties(String propertyFileName,
                                             LogSink log,
                                             Properties properties) {
        boolean success = true;

        // Overwrites any existing file; any failure is logged and returned as false, not thrown.
        try (FileOutputStream out = new FileOutputStream(propertyFileName)) {
            properties.store(out, null);
        } catch (Exception anyException) {
            success = false;
            log.printStackTrace(anyException);
        }
        return success;
    }

    /**
     * Gets the previously found properties.
     * @param propertyFileName  name of the file to load the properties.
     * @param log              log to send exceptions
     * @return properties        the loaded properties
     */
    protected static Properties getProperties(String propertyFileName,
                                              LogSink log) {
        Properties properties = new Properties();

        try (FileInputStream in = new FileInputStream(propertyFileName)) {
            properties.load(in);
        } catch (FileNotFoundException notFoundException) {
            // A missing file yields empty properties so the first collect starts from nothing;
            // other read errors are logged and whatever was loaded is returned.
            log.message(propertyFileName
                    + " not found, assuming first time collect");
        } catch (IOException ioException) {
            log.printStackTrace(ioException);
        }
        return properties;
    }

    protected boolean deleteFile(AS400File iseriesFile) {
        // This form logs a debug line when the file does not exist.
        return deleteFile(iseriesFile, true);
    }

    /**
     * Deletes the file specified.
     * @param iseriesFile   file to delete
     * @param logIfNotFound log a message if the file is not found
     * @return boolean with true value when the file is deleted successfully
     */
    protected boolean deleteFile(AS400File iseriesFile, boolean logIfNotFound) {
        IFSJavaFile fileToDelete = new IFSJavaFile(system, iseriesFile.getPath());

        if (fileToDelete.exists()) {
            try {
                debug("Deleting file " + iseriesFile.getPath());
                iseriesFile.delete();
            } catch (Exception anyException) {
                log.printStackTrace(anyException);
            }
        } else if (logIfNotFound) {
            debug("file " + iseriesFile.getPath() + " not deleted, because " +
                "it does not exist");
        }
        // Existence is checked again rather than trusting delete, whose exceptions are only
        // logged; a file that never existed also gives true.
        fileToDelete = new IFSJavaFile(system, iseriesFile.getPath());

        return !fileToDelete.exists();
    }

    /**
     * Closes the connection to the iSeries system
     **/
    protected void closeConnection() {
        if (system.isConnected()) {
            system.disconnectAllServices();
            // Connection state is checked again after disconnecting to report the outcome; with no
            // connection only a warning is logged.
            if (!system.isConnected()) {
                log
                        .message("Successfully closed connection with "
                                + system.getSystemName());
            } else {
                log.warning("Unable to close the connection with "
                        + system.getSystemName());
            }
        } else {
            log
                    .warning("Unable to close the connection with "
                            + system.getSystemName()
                            + " because there was no connection");
        }
    }

    /**
     * Creates a connection to the iSeries system
     **/
    protected boolean createConnection(String iseriesName, String userid,
                                       String password) {
        String errorMessage = "";

        // Reads the secure-command setting, so parseSecureMode must run before this to take
        // effect.
        if (isSecureCommand()) {
            system = new SecureAS400(iseriesName, userid, password);
        } else {
            system = new AS400(iseriesName, userid, password);
        }
        try {
            // Disable GUI prompts and connect to the command service.
            system.setGuiAvailable(false);
            system.connectService(AS400.COMMAND);
        } catch (Exception connectServiceException) {
            errorMessage = connectServiceException.getMessage();
        }
        // The result follows isConnected, not the exception; errorMessage stays empty when nothing
        // was thrown.
        if (system.isConnected()) {
            String encoding = "unknown";
            try {
                // Failing to read the code page only logs a warning; the connection still counts
                // as made.
                encoding = system.getJobCCSIDEncoding();
            } catch (Exception anyException) {
                log
                        .warning("Unable to get the code page: "
                                + anyException.getMessage());
            }
            log.message("Successfully connected to " + iseriesName + " as "
                    + userid + " using codepage " + encoding);
            return true;
        } else {
            log.error("Unable to connect to " + iseriesName + " as " + userid
                    + " (" + errorMessage + ")");
            return false;
        }
    }

    private void parseMode(String settings, String where) {
        // Split on single spaces; an empty string or repeated spaces give empty parts, which are
        // reported as unrecognized settings.
        String[] parts = settings.trim().split(" ");

        for (int counter = 0; counter < parts.length; counter++) {
            String[] modeSplitted = parts[counter].split("[=:]");

            // Each part is "key=value" or "key:value", case-insensitive; only keys put by
            // initModeSetting are accepted, and pieces after the value are ignored.
            if (modeSplitted.length > VALUE && modeSetting.containsKey(modeSplitted[KEY].toUpperCase())) {
                // MODEVALUES is shared by all keys, so SSL, REGULAR, PASSIVE or ACTIVE is accepted
                // for any key; "MODE=SSL" sets passive and "FTP=ACTIVE" turns secure ftp off.
                Boolean value = (Boolean) MODEVALUES.get(modeSplitted[VALUE]
                        .toUpperCase());

                if (value != null) {
                    modeSetting
                            .put(modeSplitted[KEY].toUpperCase(), value);
                } else {
                    // An unrecognized value leaves the current setting unchanged; only the warning
                    // text differs per caller.
                    String defaultValue = "Unknown default";

                    if (where.equals("Secure")) {
                        if (FTPMODE.equals(modeSplitted[KEY].toUpperCase())) {
                            defaultValue = "using passive mode";
                        } else {
                            defaultValue = "using secure mode";
                        }
                    } else if (where.equals("Collect")) {
                        defaultValue = "will not touch";
                    }
                    log.warning("Parse "
                            + where
                            + " Mode: value: "
                            + modeSplitted[VALUE]
                            + " is not recognized for key: "
                            + modeSplitted[KEY] + "; " + defaultValue);
                }
            } else {
                log.warning("Unrecognized " + where + " Mode setting: "
                        + parts[counter]);
            }
        }
    }

    void parseSecureMode(String settings) {
        parseMode(settings, "Secure");
    }

    void parseCollectMode(String settings) {
        parseMode(settings, "Collect");
    }

    protected FTPConnection createFtpConnection(String password)
            throws IOException, ConfigurationException {
        // connection type 4 for secure ftp, 1 for plain ftp
        return FTPConnectionFactory.getInstance(system.getSystemName(), 21,
                system.getUserId(), password, isSecureFtp() ? FTPConnection.AUTH_TLS_FTP_CONNECTION : FTPConnection.FTP_CONNECTION, isPassive());
    }

    /**
     * Gets a file using ftp from the server
     * @param fullName      String the name of the file to retrieve, starting with
     *                      qsys.lib
     * @param localFileName Name of the file to create for this
     * @param mode          Indicates the ftp mode
     * @param password      password to access the server
     * @return              true if the file is succesful collected to the computer
     * @throws IOException
     */
    protected boolean ftpFromFolder(String fullName, String localFileName, int mode, String password)
                throws IOException {
            boolean result;
            FTPConnection connection = null;

            try {
                FTPConnection opened = createFtpConnection(password);
                opened.connect();
                // Assigned only after connect succeeds, so the finally block disconnects only an
                // opened connection.
                connection = opened;
                if (mode == FTP_UTF8) {                    // utf-8 encoding
                    // UTF-8 transfer uses an explicit TYPE command with CCSID 1208 instead of
                    // setTransferType; the reply is dumped, not checked.
                    connection.sendCommand(new Command("type c 1208")).dumpReply();
                    connection.sendSiteCommand("trim 1");
                } else {
                    // Any mode other than FTP_BINARY gives an ASCII transfer.
                    connection.setTransferType(mode == FTP_BINARY);
                }
                FTPFile remoteFile = new FTPFile(fullName, false);
                debug("Retrieving " + fullName + " to "
                        + localFileName);
                connection.downloadFile(remoteFile, new FTPFile(new File(
                        localFileName)));
                debug("Ftped (" + system.getSystemName() + ") "
                        + fullName + " to (localhost) "
                        + localFileName);
                result = true;
            } catch (Exception anyException) {
                log.printStackTrace(anyException);
                result = false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

    /**
    * Sends a local file to the server using ftp
    * @param localFileName  Name of the local file to send
    * @param fullName       String the name of the file to create, starting with
    *                       qsys.lib
    * @param mode           integer with FTP_BINARY or FTP_ASCII 
    * @param password       password to access the server
    * @return               true if the file is succesful send to the computer
    * @throws IOException
    */
    protected boolean ftpToFolder(String localFileName,
                                          String fullName,
                                          int mode, String password)
        throws IOException {
    boolean result;
    FTPConnection connection = null;

    try {

        FTPConnection opened = createFtpConnection(password);
        opened.connect();
        connection = opened;
        // Only FTP_BINARY selects binary; FTP_ASCII and FTP_UTF8 both send as ASCII here.
        connection.setTransferType(mode == FTP_BINARY);

        FTPFile localFile = new FTPFile(new File(localFileName));

        debug("Sending (localhost) " + localFileName
                + " to (" +
                system.getSystemName() + ")" + fullName);
        connection.uploadFile(localFile, new FTPFile(fullName, false));
        debug("Ftped (localhost) " + localFileName
                + " to (" + system.getSystemName() +
                ") " + fullName);
        result = true;
    } catch (Exception anyException) {
        log.printStackTrace(anyException);
        result = false;
    } finally {
        if (connection != null) {
            connection.disconnect();
        }
    }
        return result;
    }

    /**
     * Format the error message from its correct format
     * @param format        format of raw data, supported is error code (ERRC0100)
     * @param errorData     byte array with the raw data
     * @param ccsid         ccsid of the data
     * @return String representation of the error message
     */
    public static String parseErrorMessage(int format, byte[] errorData,
                                           int ccsid) {
        String message = null;
        switch (format) {
        case ERRC0100:
            message = parseErrorC0100(errorData, ccsid);
            break;
        // ERRC0200 is recognized but not parsed; a text saying so is returned.
        case ERRC0200:
            message = "Error format: " + format + " is not suported.";
            break;
        default:
            message = "Error format: " + format + " is unknown.";
            break;
        }
        return message;
    }

    /**
     * Format the error message from its correct format
     * @param errorData     byte array with the raw data
     * @param ccsid         ccsid of the data
     * @return String representation of the error message
     */
    private static String parseErrorC0100(byte[] errorData, int ccsid) {
        String message = null;
        CharConverter converter;

        try {
            converter = new CharConverter(ccsid);
        } catch (UnsupportedEncodingException e) {
            return "Encoding for CCSID " + ccsid
                    + " is not supported " + e.getMessage()
                    + ", unable to parse error message.";
        }
        // ERRC0100 layout as read here: a 4-byte count at offset 4, a 7-character message id at
        // offset 8, and exception data from offset 16.
        int bytesExceptionData = BinaryConverter
                .byteArrayToInt(errorData, 4);
        String msgid = converter.byteArrayToString(errorData, 8,
                7);

        // With a zero count only a non-blank message id is returned; an all-blank id leaves the
        // result null.
        if (bytesExceptionData == 0) {
            if (!msgid.equals("       ")) {
                message = msgid;
            }
        } else {
            // Clamps the count to the buffer so the conversion cannot read past the array.
            if (bytesExceptionData > errorData.length) {
                bytesExceptionData = errorData.length;
            }
            String exceptionData = converter.byteArrayToString(errorData,
                    16, bytesExceptionData - 16);

            message = msgid + " occured with Exception data: <"
                    + exceptionData.trim()
                    + ">";
        }
        return message;
    }

    /**
     * Prints all messages and throws an exception
     * @param command       uses to retrieve messages
     * @param message       message of the thrown exception
     */
    protected void handleMessages(CommandCaller command, String message) {
        String [] messages = command.getMessageList();
        if (messages != null) {
            for (int counter = 0; counter < messages.length; counter++) {
                System.out.println(messages[counter]);
            }
        }
        // Always throws, even when there are no messages; the messages go to standard output, not
        // the log.
        throw new CommandException(message);
    }

    protected boolean isSecureCommand() {
        return ((Boolean) modeSetting.get(SECURECOMMAND)).booleanValue();
    }

    protected boolean isPassive() {
        return ((Boolean) modeSetting.get(FTPMODE)).booleanValue();
    }

    protected boolean isSecureFtp() {
        return ((Boolean) modeSetting.get(SECUREFTP)).booleanValue();
    }

    /**
     * This method is the central collection. It handles cleanup of files etc.
     * @param reportKitFolder   local file to where the result is collected
     * @param iseriesLibrary    name used to build the unique file names
     * @param log               log where all (exception) message are logged 
     * @param collect           instance that will retrieve the data
     * @param savedTimeStamps   properties telling when the files are collected previously
     * @param reportKitPassword password to access the iseries machine 
     * @return                  true if the collect succeeded
     * @throws                  IOException when non standard errors are thrown
     */
    boolean doCollect(String reportKitFolder, String iseriesLibrary,
                              LogSink log, Collect collect,
                              Properties savedTimeStamps, String reportKitPassword) throws IOException {
            log.message("Starting the collect");

            // The unique name, user and file paths come from the collect argument's connection.
            String uniqueName = collect.getUniqueName(iseriesLibrary);
            String userid = collect.system.getUserId();
            // The target file lives in the library named after the connecting user, with file and
            // member both named by prefix plus unique name.
            QSYSObjectPathName collectPathName =
                new QSYSObjectPathName(userid, PREFIXTARGET + uniqueName, 
                        PREFIXTARGET + uniqueName, TYPEMEMBER);
            AS400File collectFile =
                new SequentialFile(collect.system, collectPathName.getPath());

            QSYSObjectPathName tempPathName =
                new QSYSObjectPathName(TEMPLIB, PREFIXTEMP + uniqueName, 
                    PREFIXTEMP + uniqueName, TYPEMEMBER);
            SequentialFile tempFile = 
                    new SequentialFile(collect.system, tempPathName.getPath());

            boolean success = true;

            // clean up files from previous run
            success = success && cleanupCollectFiles(log, collectFile, tempFile);

            // generate data on the iseries
            success = success && generateData(collect, savedTimeStamps, reportKitPassword, 
                    uniqueName, userid, collectFile, tempFile);

            if (success) {
                log.message("Retrieving data from the iseries machine");
                // Uses the collect instance's FTP mode; reportKitFolder is the local file name the
                // result is written to.
                success = collect.ftpFromFolder(collectFile.getPath(),
                        reportKitFolder, collect.getFtpMode(), reportKitPassword);
                if (success) {
                        // if ftp success
                        log.message("Collected file from the iseries machine successfully");
                } else {
                        // if ftp error occured
                        log.error("Collecting file from the iseries machine failed");
                }
            }
        // Runs whether or not generation or the transfer succeeded, so the result file is removed
        // after every attempt; its outcome does not change the returned value.
        if (collect.deleteFile(collectFile)) {
                // if delete succeeded
                log.message("Deleted result on the iseries machine successfully");
        } else {
                // if delete failed
                log.error("Deleting result on the iseries machine failed");
        }
        return success;
    }

    private boolean cleanupCollectFiles(LogSink log, AS400File collectFile, AS400File tempFile) {

        // Missing files count as cleaned up and are not logged; the target is deleted only once
        // the temporary file is gone.
        boolean success = deleteFile(tempFile, false);
        if (!success) {
            log.error("Unable to clean up the temp file "
                    + tempFile.getPath() + " before collecting.");
        }        
        if (success) {
            success = deleteFile(collectFile, false);            
            if (!success) {
                log.error("Unable to clean up the target file "
                        + collectFile.getPath() + " before collecting.");                
            }            
        }
        return success;
    }

    /**
     * Gives the FTP type to be used
     */
    protected int getFtpMode() {
        // Subclasses override this to change the transfer type doCollect uses.
        return FTP_BINARY;
    }

    /**
     * Generates the data to collect on the iseries.
     * @param collect           instance from which this method is called.
     * @param savedTimeStamps   properties telling when the files are collected previously
     * @param reportKitPassword password to access the iseries
     * @param uniqueName        unique string to have uniques for all files during the run.
     * @param userid            user id of the connection
     * @param collectFile       target file receiving the result
     * @param tempFile          temporary file used during generation
     * @return                  true if the data is generated successfully
     */
    abstract boolean generateData(Collect collect, Properties savedTimeStamps, 
            String reportKitPassword, String uniqueName, 
            String userid, AS400File collectFile, AS400File tempFile);
    
    /**
     * Logs a debug message, only if the debug variable is set.
     * @param message   to log using the logger.
     */
    protected void debug(String message) {
        if (debug) {
            log.message("DEBUG> " + message);
        }
    }

    /**
     * Truststore needed for secure connections.
     * @param log   used to log messages.
     */
    protected static void setTrustStore(LogSink log) {
        File trustStoreFile = new File(I_SERIES_TRUSTSTORE);

        if (trustStoreFile.exists()) {
            // Sets the JVM-wide trust store, relative to the working directory, so this must run
            // before any secure connection; when the file is absent the existing setting stays.
            System.setProperty("javax.net.ssl.trustStore", I_SERIES_TRUSTSTORE);
            log.message("Using trustStore " + I_SERIES_TRUSTSTORE);
        } else {
            log.warning("The trustStore file " + I_SERIES_TRUSTSTORE
                    + " is not found. " +
                "Assuming an externally defined trustStore is used, or no secure " +
                "connection is needed.");
        }
    }

    /**
     * Fills the String to be exactly as long, either by cutting or
     * padding it.
     * @param input  the String to be converted
     * @param length the length required
     * @return       the String converted
     */
    static String makeCorrectLength(String input, int length) {
        String result = null;
        if (input.length() > length) {
            // Truncates or pads with spaces to exactly length: ("AB", 4) gives "AB  ", ("ABCDEF",
            // 4) gives "ABCD".
            result = input.substring(0, length);
        } else {
            StringBuffer object = new StringBuffer(input);
            while (object.length() < length) {
                object.append(" ");
            }
            result = object.toString();
        }
        return result;
    }
}
