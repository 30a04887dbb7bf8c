package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.ServiceProgramCall;

import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Normally the Journal data will simply be transferred / written to a remote server.
 */
public class CollectAuditJournal extends Collect {

  /**
   * Negative markers: FIRSTNUMBER becomes FROMENT(*FIRST) and LASTNUMBER becomes TOENT(*LAST) in
   * the dump command.
   */
  private static final long FIRSTNUMBER = -1L;
  private static final long LASTNUMBER = -2L;

  //  the switch and delete arguments
  private static final String COLLECTDEL = "DEL";
  private static final String COLLECTSWITCH = "SWITCH";

  //  the user of the arguments
  private static final String COLLECTDELOTHER ="USER";
  private static final String COLLECTCONSUL ="TCIM";
  private static final String COLLECTSWITCHOTHER ="SYSTEM";


  private static final String TYPE4 = "TYPE4";
  private static final String TYPE5 = "TYPE5";

  private static final String DEFAULTTYPE = TYPE4;
  
  private String platformType = DEFAULTTYPE;

  //  for one day
  private static final long DAY = 86400000L;

  static {
    MODEVALUES.put(COLLECTDELOTHER, Boolean.FALSE);
    MODEVALUES.put(COLLECTCONSUL, Boolean.TRUE);
    MODEVALUES.put(COLLECTSWITCHOTHER, Boolean.FALSE);
  }

  public CollectAuditJournal(LogSink theLogger, String platFormType) {
    super(theLogger);
    
    setPlatformType(platFormType);
  }

  private void setPlatformType(String platFormType) {
    // endsWith allows a prefix such as "OS/400 TYPE4", in any case; null or any other value falls
    // back to TYPE4. The value becomes the outfile format *TYPE4 or *TYPE5.
    if (platFormType != null && platFormType.toUpperCase().endsWith(TYPE4)) {
      platformType = TYPE4;
      log.message( "Setting platformtype to " + platFormType );
    }
    else if (platFormType != null && platFormType.toUpperCase().endsWith(TYPE5)) {
      platformType = TYPE5;
      log.message( "Setting platformtype to " + platFormType );
    }
    else {
      platformType = DEFAULTTYPE;
      log.message( "Platformtype " +  platFormType + " not recognized, using the default (" + DEFAULTTYPE + ")");
    }
  }

  /**
   * This is the main method. It sets up the collector with necessary properties and
   * credentials and runs the collect.
   * @param args an array of arguments
   */
  public static void main(String[] args) {
    // Exactly six arguments are accepted; the last one is the properties file, and the platform
    // type comes from the PlatformType property, not from the arguments.
    if (args.length != 6) {
      showUsage();
      System.exit(1);
    }
    collectAuditJournal(args[0], args[1], args[2], args[3], args[4], args[args.length -1]);
  }

  private static void collectAuditJournal(String result, String user, String pass,
      String collectMode, String secureMode, String propFileName) {

    // replaceFirst takes a regular expression in which the dot matches any character; e.g.
    // "18.1.100.props" gives "18.1.100" as the log and debug name.
    String debugName = propFileName.replaceFirst(".props","");
    LogSink l = createLogSink(debugName);

    setTrustStore(l);

    Properties props = getProperties(propFileName,l);
    //  we do not need the start, middle and end dates, we will make up our own
    String systemName = props.getProperty("SystemName");
    String platFormType = props.getProperty("PlatformType", DEFAULTTYPE);
    long now = new Date().getTime();
    // Without a stored value, the window for the timezone properties starts one day before now.
    long lastCollect = Long.parseLong(props.getProperty("lastCollect",
        "" + (now - DAY)));
    if ( systemName == null) {
      l.fatal("The systemname is not defined in " + propFileName + ", so the " +
      "remote machine name is unknown");
      System.exit(3);
    }
    else {
      l.message("Starting collect from " + systemName + " as " + user + ".");
    }


    CollectAuditJournal cj = new CollectAuditJournal(l, platFormType);
    // Debug is enabled only by the exact value "true".
    cj.enableDebug("true".equals(props.getProperty("debug")));

    //  get and set the collectmode and the securemode
    cj.parseCollectMode(collectMode);
    cj.parseSecureMode(secureMode);

    boolean success;
    boolean connect = cj.createConnection( systemName, user, pass);
    try {
      success = connect  && cj.doCollect(result, debugName, l, cj, props, pass);
    }
    catch( Exception e) {
      success = false;
      l.printStackTrace(e);
    }

    // Receivers are deleted only after a successful collect; the receiver named by lastReceiver is
    // kept.
    if (success) {
      //  now all JournalReceivers before the last written one
      //  can be deleted
      AS400 system = cj.system;
      CommandCaller caller = new CommandCaller(system);
      cj.deleteReceivers(props.getProperty("lastReceiverLib"), props.getProperty("lastReceiver"), caller);
    }

    //  now lookup if there is a new TimeStamp Zone we have to handle.
    TimezoneInfo timezoneInfo = new TimezoneInfo(l, cj.system);
    ISeriesTimezone timezone = timezoneInfo.getISeriesTimezone();
    if ( timezone != null ) {
      // The timezone properties cover the span from the previous collect to now.
      props.putAll( timezone.getProperties( new Date(lastCollect), new Date(now)) );
    }

    //  store the new lastCollect time
    props.setProperty("lastCollect", "" + now);

    // The connection is closed only after the timezone lookup, which still uses it.
    cj.closeConnection();

    // Properties are stored only on success, so after a failure the saved receiver, record number
    // and lastCollect stay as they were and the next run starts from the same point.
    if (success) {
      storeProperties(propFileName, l, props);
    }

    int exitValue = success ? 0 : 2;
    System.exit(exitValue);
  }

  private static void showUsage() {
    String[] array = {"Invalid arguments","java CollectAuditJournal <tempfile> <userid> <password> <collectmode> <securemode> <platformtype> <properties>",
    "e.g. java CollectAuditJournal myResultFile QSECOFR myPassword "+
    "\"DEL:User Switch:System\" \"FTP:SSL COMMAND:SSL\" \"OS/400 TYPE4\" 18.1.100.props"};

    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new FileWriter("../log/iSeries-CollectAuditJournal.log"));
      for ( int i = 0; i < array.length; i++) {
        bw.write(array[i]);
      }
      bw.close();
    } catch (IOException e) {
      System.err.println(e.getMessage());
    }
    
    for ( int i = 0; i < array.length; i++) {
      System.err.println(array[i]);
    }
  }

  /**
   * Deleting and switching are off unless the collect mode turns them on.
   */
  protected void initModeSetting() {
    super.initModeSetting();
    modeSetting.put(COLLECTDEL, Boolean.FALSE);
    modeSetting.put(COLLECTSWITCH, Boolean.FALSE);
  }


  protected boolean isCollectDel() {
    return ( ((Boolean) modeSetting.get(COLLECTDEL)).booleanValue());
  }

  protected boolean isCollectSwitch() {
    return ( ((Boolean) modeSetting.get(COLLECTSWITCH)).booleanValue());
  }

  /**
   *  Dumps the audit journal entries since the previous collect (or the last
   *  24 hours) into the given file and remembers where to continue next time.
   */
  protected boolean dumpData( final QSYSObjectPathName objectName,
      Properties props,
      AS400 system) {

    // The current receiver is read after the switch, so that after a successful switch it names
    // the newly attached receiver and all older entries sit in the receivers before it.
    if ( isCollectSwitch()) { switchJournalReceiver(system); }
    String[] currentReceiver = getCurrentReceiver(system);
    JournalReceiverInfo current = new JournalReceiverInfo(log, system, currentReceiver[0], currentReceiver[1]);
    // Entries written after this number are left for the next collect, so this run's end point
    // stays fixed while the system goes on journaling.
    long currentNr = current.getLastSequenceNum();
    //  this first time around we have to determine the point
    //  in time to get the entries from.
    boolean success;
    String receiverName = props.getProperty("lastReceiver");
    String receiverlibName = props.getProperty("lastReceiverLib");
    String lastRecord = props.getProperty("lastRecordNumber");

    CommandCaller caller = new CommandCaller(system);


    // If any of the three stored values is missing, the collect falls back to the last 24 hours.
    if ( receiverName == null || receiverlibName == null ||
        lastRecord == null ) {
      log.message("Collecting data from the last 24 hours");
      Date lastCollect = getYesterday(system);

      JournalReceiverInfo first = current;

      // Walks back to a receiver attached no later than the cut-off, or to the first one in the
      // chain, so the cut-off falls inside the dumped range; FROMTIME then drops that receiver's
      // older entries.
      while (!first.isFirst() && first.getAttachedDate().compareTo(lastCollect) > 0) {
        first = first.getPrevious();
        first.getAttachedDate();
      }
      // With a date given, FIRSTNUMBER is not used and the dump starts at the cut-off time.
      success = dumpReceivers(objectName, caller, first, FIRSTNUMBER, lastCollect, current, currentNr);
    }
    else {
      JournalReceiverInfo first = new JournalReceiverInfo(log, system, receiverlibName, receiverName);
      // When the receiver of the previous collect is gone, the collect fails instead of skipping
      // entries; the stored position is left untouched, so later runs fail the same way while that
      // receiver is missing.
      if (!first.doesExist()) {
        log.fatal("The last journal receiver from the previous collect does not exist. Possible data loss.");
        return false;
      }

      success = dumpReceivers(objectName, caller, first, Long.parseLong(lastRecord), null, current, currentNr);
    }

    if (success) {
      //  everything went ok, so we can continue from here the next time
      props.setProperty("lastReceiver", current.getReceiverName());
      props.setProperty("lastReceiverLib", current.getReceiverLibName());
      // The dump ended at currentNr itself, so the next collect starts one entry later; e.g. a
      // currentNr of 5000 is stored as lastRecordNumber 5001.
      props.setProperty("lastRecordNumber", Long.toString(currentNr + 1));
    }

    return success;
  }

  private Date getYesterday(AS400 system) {
    Calendar yesterday = new GregorianCalendar();
    try {
      // The day is counted back from the sign-on date reported by the system, or from the local
      // clock if that cannot be read. One calendar day is subtracted, not a fixed 24 hours.
      yesterday = system.getSignonDate();
    }
    catch (Exception e) {
      log.printStackTrace(e);
    }

    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    return yesterday.getTime();
  }

  /**
   *  removes the obsolete journal receivers
   * @param lastReceiverLib library of the last collected receiver, which is kept
   * @param lastReceiverName name of the last collected receiver, which is kept
   * @param caller the command caller used to delete the receivers
   */
  private void deleteReceivers(String lastReceiverLib, String lastReceiverName, CommandCaller caller) {
    if (!isCollectDel()) {
      //  we do not need to delete anything
      log.message("Do not delete the old Journal Receivers.");
      return;
    }

    log.message("Deleting the old Journal Receivers.");
    //  ok, we have to remove the old ones
    JournalReceiverInfo first = new JournalReceiverInfo(log, system, lastReceiverLib, lastReceiverName);
    // Deletion starts at the very first receiver in the chain and works forward.
    while (!first.isFirst()) {
      first = first.getPrevious();
    }
    log.message("Starting from " + first.toString());

    while (!first.getReceiverLibName().equals(lastReceiverLib) ||
        !first.getReceiverName().equals(lastReceiverName) ) {
      //  ok, this is one of the older ones. So we can delete it.
      String jrName = first.getReceiverName().trim();
      String jrLib = first.getReceiverLibName().trim();

      //  now move to the next object. This is because we want to keep the
      //  last one
      first = first.getNext();

      log.message("Deleting journal receiver " + jrLib + "/" + jrName + ".");
      // DLTOPT(*IGNINQMSG) keeps the command from stopping on an inquiry message.
      String removeCommand = "DLTJRNRCV JRNRCV("+ jrLib + "/" + jrName + ") DLTOPT(*IGNINQMSG)";
      debug(removeCommand);
      // A failed delete is only logged; the loop goes on and the exit value is not affected.
      if (!caller.execute(removeCommand)) {
        log.error("Deleting of receiver failed.");
        // display all the messages
        String[] msgList = caller.getMessageList();
        for (int i = 0 ; i < msgList.length; i++) {
          log.error(msgList[i]);
        }
      }
    }
  }

  private String createDumpCommand(
      final QSYSObjectPathName objectName,
      String lastReceiverLib, String lastReceiverName,
      long start, String startString, long end) {

    // A start time, when given, takes the place of the start number; only the first receiver of a
    // 24-hour collect gets a time, so later receivers always start at *FIRST.
    String fromString = (startString == null ?
        "FROMENT(" + (start == FIRSTNUMBER ? "*FIRST" : String.valueOf(start)) + ")" :
        "FROMTIME(" + startString + ")"
    );

    String endString = (end == LASTNUMBER ?
        "*LAST" :
          String.valueOf(end)
    );

    // Both ends of RCVRNG name the same receiver, so each command reads exactly one receiver, and
    // OUTMBR(*FIRST *ADD) appends each command's output to the first member.
    String dumpCommand =
      "DSPJRN JRN(QSYS/QAUDJRN)" +
      " RCVRNG(" + lastReceiverLib.trim() + "/" + lastReceiverName.trim() +
      " " + lastReceiverLib.trim() + "/" + lastReceiverName.trim() + ") " +
      fromString +
      " TOENT(" +  endString + ")" +
      " OUTPUT(*OUTFILE) " +
      "OUTFILFMT(*" + platformType + ") " +
      "OUTFILE(" + objectName.getLibraryName() + "/" + objectName.getObjectName() + ") " +
      "OUTMBR(*FIRST *ADD) " +
      "ENTDTALEN(*VARLEN 16000 100)" +
      " NULLINDLEN(50)";
    return dumpCommand;
  }

  private boolean dumpReceivers(
      final QSYSObjectPathName objectName,
      CommandCaller caller,
      JournalReceiverInfo first,
      long startnumber, Date startDate, JournalReceiverInfo last, long endnumber) {

    boolean success = true;

    String sDate = null;

    Job job = caller.getJob();
    String dumpCommand = null;
    int count = 0;
    if (startDate != null) {
      DateFormat dateFormat = getDateFormat(job);
      sDate = dateFormat.format(startDate);
    }

    //  ok, now get started. first get the entries from the first receiver
    JournalReceiverInfo current = first;
    String jrLibName = current.getReceiverLibName();
    String jrName = current.getReceiverName();
    // JournalReceiverInfo.equals decides whether start and end are the same receiver.
    if (first.equals(last)) {
      //  only one to write
      log.message("Getting records only from " + jrLibName.trim() + "/" + jrName.trim());
      dumpCommand = createDumpCommand(objectName, jrLibName, jrName, startnumber, sDate, endnumber);
      success = caller.execute(dumpCommand);
      count++;
    }
    else {
      //  multiple to write
      dumpCommand = createDumpCommand(objectName, jrLibName, jrName, startnumber, sDate, LASTNUMBER);

      log.message("Getting remaining records from " + jrLibName.trim() + "/" + jrName.trim());
      success = caller.execute(dumpCommand);
      count++;
      current = first.getNext();

      // The loop stops at the first failed command, and dumpCommand then still holds that command
      // for the error log.
      while (success && !current.equals(last)) {
        //  get the whole lot
        jrLibName = current.getReceiverLibName();
        jrName = current.getReceiverName();

        log.message("Getting all records from " + jrLibName.trim() + "/" + jrName.trim());
        dumpCommand = createDumpCommand(objectName, jrLibName, jrName, FIRSTNUMBER, null, LASTNUMBER);
        success = caller.execute(dumpCommand);
        count++;
        //  on to the next one
        current = current.getNext();
      }

      if (success) {
        //  get the first records from the final receiver
        jrLibName = current.getReceiverLibName();
        jrName = current.getReceiverName();

        log.message("Getting first records from " + jrLibName.trim() + "/" + jrName.trim());
        dumpCommand = createDumpCommand(objectName, jrLibName, jrName, FIRSTNUMBER, null, endnumber);
        success = caller.execute(dumpCommand);
        count++;
      }

    }

    if (!success) {
      log.error("Dumping of receivers failed while running command:");
      log.error(dumpCommand);
      String[] texts = caller.getMessageList();
      for (int i = 0; i < texts.length; i++) {
        log.error(texts[i]);
      }
    }
    return success;
  }

  /**
   * Gets a properly initialized DateFormat class to use when completing
   * a CL command. The date is written as specified by the job's date
   * format, with the job's date separator between the day, month and year,
   * followed by the time as HHmmss.
   *
   * Example: with DMY and / the date value = '11/04/1992'.
   */
  private DateFormat getDateFormat(Job job) {
    // Get the job Separator and Date format
    String dateSep;
    String dateFormat;
    try
    {
      dateSep = job.getDateSeparator();
      dateFormat = job.getDateFormat();
    }
    catch (Exception e) {
      log.error(
      "Unable to retrieve date format, using DMY"
      );
      log.printStackTrace(e);          
      dateSep = "/";
      dateFormat = "YMD";
    }

    String callDateFormat;
    if (dateFormat.equals("*YMD")) {
      callDateFormat = "yyyy" + dateSep + "MM" + dateSep + "dd";
    }
    else if (dateFormat.equals("*MDY")) {
      //  MM/dd/yyyy
      callDateFormat = "MM" + dateSep + "dd" + dateSep + "yyyy";
    }
    else if (dateFormat.equals("*JUL")) {
      //  yyyy/DDD -> year and day of year
      callDateFormat = "yyyy" + dateSep + "DDD";
    }
    else {
      if (!dateFormat.equals("*DMY")) {
        log.error("Date format (" + dateFormat + ") not recognized, " +
        "using DMY");
      }
      //  dd/MM/yyyy -> day, month, year
      callDateFormat = "dd" + dateSep + "MM" + dateSep + "yyyy";
    }
    // Two single quotes in a SimpleDateFormat pattern give one literal quote, so the date is
    // quoted for FROMTIME and the time follows unquoted; e.g. DMY with "/" at 11 April 1992
    // 14:30:00 gives '11/04/1992' 143000.
    return new SimpleDateFormat("''" + callDateFormat + "'' HHmmss");
  }

  /**
   * Gets the current Journal Receiver.
   *
   * @return  The library and the name of the current journal receiver.
   **/
  private String[] getCurrentReceiver(AS400 system)
  { return getCurrentReceiver(this.log, system); }

  /**
   * Gets the current Journal Receiver.
   * 
   * @return  The name of the current journal receiver.  The first Position is the name of the
   * library and the last is the name itself.
   **/
  public static String[] getCurrentReceiver(LogSink log, AS400 system)
  {
    // UNKNOWN is returned for both parts whenever the call, the conversion or the API reports a
    // problem; callers get no other signal.
    String[] currentReceiver = new String[2];
    currentReceiver[0] = "UNKNOWN";
    currentReceiver[1] = "UNKNOWN";

    final int BUFF_SIZE = 512;

    // Setup the program parameters.
    ProgramParameter[] parameterList = new ProgramParameter[6];
    
    // This will be the returned receiver information
    parameterList[0] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, BUFF_SIZE);
    
    // This is the receiver information length
    AS400Bin4 lenConverter = new AS400Bin4();
    // The length passed must match the 512-byte buffer of the first parameter.
    parameterList[1] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, lenConverter.toBytes(BUFF_SIZE));
    
    // This is the journal name
    AS400Text nameConverter = new AS400Text(20, system);
    // The qualified journal name is 20 characters: the name, then the library, each padded to 10.
    parameterList[2] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, nameConverter.toBytes("QAUDJRN   QSYS      "));
    
    // This is the format name
    AS400Text formatConverter = new AS400Text(8, system);
    parameterList[3] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, formatConverter.toBytes("RJRN0100"));
    
    // This is the length of the information output
    parameterList[4] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, BUFF_SIZE);
    
    // This is the error code structure
    AS400Text errorConverter = new AS400Text(BUFF_SIZE*64);
    // The error code buffer is 32768 bytes (512 * 64) and is parsed as ERRC0100 after the call.
    parameterList[5] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, errorConverter.toBytes(""), BUFF_SIZE*64);

    // Set up the program call.
    ServiceProgramCall pgm = new ServiceProgramCall(system);

    try {
      // Initialize the name of the program to run.
      pgm.setProgram("/QSYS.LIB/QJOURNAL.SRVPGM", parameterList);

      // Set the procedure to call
      pgm.setProcedureName("QjoRetrieveJournalInformation");

      // Set return value format
      pgm.setReturnValueFormat(ServiceProgramCall.NO_RETURN_VALUE);

      // Set thread safe to false
      pgm.setThreadSafe(false);
    }
    catch (PropertyVetoException e) {
      log.printStackTrace(e);
    }


    // Run the program
    try
    {
      if (pgm.run())
      {
        // Read the receiver information.
        byte[] data = parameterList[0].getOutputData();
        CharConverter conv;
        try {
          conv = new CharConverter(system.getCcsid());
        }
        catch (UnsupportedEncodingException uE) {
          log.error("Encoding for CCSID " + system.getCcsid() + " is not supported " + uE.getMessage() + ".");
          return currentReceiver;
        }

        // The names are 10-character fields at fixed offsets of the RJRN0100 format; they keep
        // trailing blanks, which callers trim.
        String journalName = conv.byteArrayToString(data, 12, 10);
        String journalLib  = conv.byteArrayToString(data, 22, 10);
        String receiverName = conv.byteArrayToString(data, 40*5, 10);
        String receiverLib = conv.byteArrayToString(data,  40*5 +10, 10);

        data = parameterList[5].getOutputData();
        String errorMessage = parseErrorMessage(ERRC0100, data, system.getCcsid());
        // A null message means the API reported no error; only then are the receiver names
        // returned.
        if (errorMessage == null) {
          //  no message thus no error
          log.message("The current receiver on: /" + journalLib.trim() + "/" +
              journalName.trim() + "/ is /" + receiverLib.trim() + "/" + receiverName.trim() + "/");
          currentReceiver[0] = receiverLib;
          currentReceiver[1] = receiverName;
        }
        else {
          log.error("An error occured while getting the current receiver (" +
              errorMessage + ").");
        }
      }
      else
      {
        // Show the messages.
        AS400Message[] messageList = pgm.getMessageList();
        for (int i = 0; i < messageList.length; i++) {
          log.error("Method getCurrentReceiver failed because QjoRetrieveJournalInformation returned an error:");
          log.error(messageList[i].getText());
          // The message has to be loaded before its help text is available.
          messageList[i].load();
          log.error(messageList[i].getHelp());
        }
      }
    }
    catch (Exception e) {
      log.printStackTrace(e);
    }

    // Return to caller
    return currentReceiver;
  }

  private void switchJournalReceiver(AS400 system) {
    String[] currentReceiver = getCurrentReceiver(system);
    CommandCaller caller = new CommandCaller(system);
    // A receiver ending in 9999 cannot be switched with *GEN, so the next name is built here
    // instead.
    if (currentReceiver[1].trim().endsWith("9999")) {
      //  you cannot switch using *GEN
      //  so we are going to create our own
      log.warning(
          "Current receiver cannot be automatically switched, because " +
          "this is already done 10000 times, generating a new receiver."
      );
      String jrNewName = generateNextReceiverName(currentReceiver[1].trim());
      if (jrNewName == null) {
        log.error("Unable to generate a new receiver name, so unable to " +
            "switch previous name (previous name: " + currentReceiver[1] +
        "), switching failed."
        );
      }
      else {
        //  ok, we could create a new one
        setNewJournalReceiver(system, currentReceiver, caller, jrNewName);
      }
    }
    else {
      if (!caller.execute("CHGJRN JRN(QSYS/QAUDJRN) JRNRCV(*GEN)")) {
        //  now if anything this goes wrong. Then it would be good to know
        handleMessages(caller, "Switching the journal receiver failed.");
      }
      else {
        log.message("Switched the journal receiver successfully");
      }
    }
  }

  private void setNewJournalReceiver(AS400 system, String[] currentReceiver,
      CommandCaller caller, String jrNewName) {

    // The new receiver is created in the library of the current one.
    String jrLibName = currentReceiver[0].trim();
    String jrName = currentReceiver[1].trim();

    //  now we can create the new one
    if (caller.execute("CRTJRNRCV JRNRCV(" + jrLibName + "/" + jrNewName.trim() + ")" +
        " TEXT('Auditing Journal Receiver')" +
        " AUT(*EXCLUDE)")) {
      log.message("Created a new journal receiver " + jrLibName + "/" + jrNewName.trim() + ".");
    }
    else {
      handleMessages(caller,
          "Creating a new journal receiver " + jrLibName + "/" + jrNewName.trim() + " failed, switching failed."
      );
    }

    //  copy the authorities from the previous receiver
    if (caller.execute("GRTOBJAUT OBJ(" + jrLibName + "/" + jrNewName +
        ") OBJTYPE(*JRNRCV)" +
        " REFOBJ(" + jrLibName + "/" + jrName + ")")) {
      //  copied the authorities
      //  try to preserve the owner
      //  if we are QSECOFR then we can copy that too
      if (system.getUserId().toUpperCase().equals("QSECOFR")) {
        log.message("Copied authority from the previous authority.");
      }
      else {
        log.warning(
            "Copied the authorities from the previous receiver, however it is impossible " +
            "to change the owner to QSECOFR using the current user. This has to be done " +
            "manually."
        );
        log.warning("The commands for changing the ownership are: ");
        log.warning(
            "CHGOWN OBJ('/QSYS.LIB/" + jrLibName + ".LIB/" + jrNewName +
            ".JRNRCV') NEWOWN(QSECOFR) RVKOLDAUT(*YES)"
        );

        log.warning(
            "CHGAUT OBJ('/QSYS.LIB/" + jrLibName + ".LIB/" + jrNewName + ".JRNRCV') USER(" +
            system.getUserId() + ") DTAAUT(*RWX)" +
            " OBJAUT(*OBJMGT *OBJEXIST)"
        );
        log.warning(
            "All journal receivers that are created between now and executing the above " +
            "commands needs to be adjusted in the same way, because the " +
            "authorization is automatically copied while switching in the normal method."
        );        
      }
    }
    else {
      handleMessages(caller,
          "Copying authority from " + jrLibName + "/" + jrName +
          " to " + jrLibName + "/" + jrNewName + " failed, switching failed."
      );
    }

    // The new receiver is attached last, after it has been created and given the authorities of
    // the previous receiver.
    if (caller.execute("CHGJRN JRN(QSYS/QAUDJRN) JRNRCV(" +
        jrLibName + "/" + jrNewName + ")")) {
      log.message( 
          "Changed the audit journal receiver to " +
          jrLibName + "/" + jrNewName + "." );
    }    
    else {
      handleMessages(caller,
          "Changing the audit journal receiver to " + jrLibName + "/" + jrNewName + " failed, switching failed."
      );
    }    
  }
  
  /**
   * Generates the name following the given receiver name: the last four
   * characters are reset to zeroes and the characters before them are counted up.
   * @param name the name of the current receiver
   * @return the new name, or null if no name could be generated
   */
  String generateNextReceiverName(String name) {
    // At least seven characters are needed: four for the reset number and three that may be
    // counted up.
    if (name.length() < 7) {
      //  you cannot generate a new name
      log.error("Unable to generate a new receiver name (previous name: " + name + ".");
      return null;
    }
    
    //  ok,  got a length
    StringBuffer sb = new StringBuffer(name);
    int len = sb.length();
    
    //  first of all ... we are going to reset the last four to zeroes again
    //  they will be our new number
    for (int i = 0; i < 4; i++) {
      sb.setCharAt(len -1 -i ,'0');
    }
    
    //  next we are going to see if the first character in the normal numerator
    //  can be counted up. 
    boolean carry = true;
    // Up to three characters before the number are counted up from right to left, Z wrapping to A
    // and 9 to 0 with a carry; e.g. "AUD0019999" becomes "AUD0020000", and "ABC9999999" becomes
    // "ABC0000000".
    for (int  i = 0; i < 3 && carry; i++) {
      char current = sb.charAt( len -5 -i) ;
      char toChar;
      if ( current == 'Z' || current == '9' ) {
        toChar = current == 'Z' ? 'A' : '0';
        carry = true;
      }
      else {
        toChar = (char) (current + 1);
        carry = false;
      }
      sb.setCharAt(len -5 -i, toChar);
    }
    
    //  now done, we can return the resulting name
    return sb.toString();
  }

  protected boolean generateData(
      Collect collect,
      Properties savedTimeStamps,
      String reportKitPassword,
      String uniqueName,
      String userid,
      AS400File collectFile,
      AS400File tempFile) {
    boolean success = true;

    QSYSObjectPathName objectName =
      new QSYSObjectPathName(collectFile.getPath());

    if (success) {
      success = collect.dumpData(objectName, savedTimeStamps, collect.system);
    }

    return success;
  }

  protected int getFtpMode() {
    return FTP_UTF8;
  }

}
