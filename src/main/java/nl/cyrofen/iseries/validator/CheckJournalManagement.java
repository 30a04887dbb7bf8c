package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.SystemValue;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.cyrofen.iseries.collect.Collect;
import nl.cyrofen.iseries.collect.ServiceProgramCaller;

/**
 * Test journal management, a journal on the system should be available and active.
 * Currently the audit level setting also are retrieved, these must contain the
 * *AUTFAIL, *DELETE, *SECURITY and *JOBDTA setting for the audit level (QAUDLVL)
 * and *AUDLVL and *OBJAUD for the audit control (QAUDCTL)
 *
 */
public class CheckJournalManagement extends CheckISeries {
	// These constants store the correct values that should be within the
	// audit settings for a special system value
	static final Map MINIMALAUDITSETTINGS = new HashMap();

	static {
		// Every value is padded with spaces to ten characters, and the retrieved entries are
		// matched as whole strings in a HashSet, so an unpadded value would never match.
		MINIMALAUDITSETTINGS.put("QAUDLVL", new String[] { "*AUTFAIL  ", "*DELETE   ", "*SECURITY ", "*JOBDTA   " });
		MINIMALAUDITSETTINGS.put("QAUDCTL", new String[] { "*AUDLVL   ", "*OBJAUD   " });
	}

	// System value codes, these are retrieved from the system value and should minimal be a superset of the above rules
	private static final String QAUDLVL = "QAUDLVL";
	private static final String QAUDCTL = "QAUDCTL";

	// The possible states of a Journal, in order to display a proper message
	public static final Map JOURNALSTATES = new HashMap();

	static {
		// Keys are the one-character journal state read at offset 67 of the RJRN0100 receiver; a
		// state not listed shows up as null in the result message.
		JOURNALSTATES.put("0", "*INACTIVE");
		JOURNALSTATES.put("1", "*ACTIVE");
		JOURNALSTATES.put("2", "*FAILED");
		JOURNALSTATES.put("4", "*INACTPEND");
		JOURNALSTATES.put("5", "*STANDBY");
	}

	private ConnectionProperties conProp;
	/**
	 * Set only when checkAudit falls back to an administrator connection after seeing *NOTAVL.
	 */
	private AS400 rootconnection = null;

	public CheckJournalManagement() {
		super("Check Journal Management", "Checks whether auditing is turned on, and the system itself does not delete the receivers.", true, CheckISeries.SECURESHOULDBEUSED);
	}

	/**
	 * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(java.lang.String, java.lang.String, char[], nl.cyrofen.iseries.validator.ConnectionProperties)
	 */
	public void doCheck(String hostname, String userId, char[] password, ConnectionProperties conProp) {
		this.conProp = conProp;

		boolean checkPassed = true;

		AS400 connection = conProp.connection(hostname, userId, password, getSslLevel() == CheckISeries.SECURESHOULDBEUSED);

		if (connection == null) {
			setCheckPassed(false);
			setResultMessage("Unable to determine the Journal Management state of " + hostname + " due to " + conProp.getErrorMsg());
			setDidRun(true);
			return;
		}

		// Without the audit journal object there is nothing for the later calls to query.
		if (!new IFSJavaFile(connection, "/QSYS.LIB/QAUDJRN.JRN").exists()) {
			// Pointless to do the other checks
			setCheckPassed(false);
			setResultMessage("The journal QSYS/QAUDJRN does not exists");
			setDidRun(true);
			return;
		}

		// The && short-circuits, so after the first failure the later steps are skipped and the
		// failing step's message stays.
		checkPassed = checkPassed && checkActiveAndNoDelete(hostname, connection);
		checkPassed = checkPassed && checkAudit(connection, QAUDLVL, "audit level");
		checkPassed = checkPassed && checkAudit(connection, QAUDCTL, "audit control");

		// The administrator connection exists only if checkAudit needed it; it is disabled once
		// all steps are done.
		if (rootconnection != null) {
			conProp.disableConnection(rootconnection.getSystemName(), rootconnection.getUserId());
		}

		// On failure the failing step has already set the message.
		if (checkPassed) {
			setResultMessage("The Journal Management is configured correctly");
		}
		setDidRun(true);
		setCheckPassed(checkPassed);
	}

	/**
	 * Retrieve the values for the particular audit setting and check whether
	 * the set contains the minimal required values.
	 *
	 * @param connection the current connection to use
	 * @param settingName the system value to retrieve
	 * @param settingNameDescription short description to display in case of errors
	 * @return true if the audit setting was okay else false
	 */
	private boolean checkAudit(AS400 connection, String settingName, String settingNameDescription) {
		String[] auditLevels;
		SystemValue auditSysValue = new SystemValue(connection, settingName);
		boolean checkPassed = true;
		Set auditSet = null;

		// Get the system value
		try {
			auditLevels = (String[]) auditSysValue.getValue();
		} catch (Exception e) {
			debug("Unable to get the system value: " + settingName);
			debug(e.getStackTrace());
			setCheckPassed(false);
			setResultMessage("Unable to check the " + settingNameDescription + " (" + settingName + ")" + e.getMessage() + ".");
			return false;
		}

		// Put the values in a Set for easier retrieval
		auditSet = new HashSet(Arrays.asList(auditLevels));

		// When the user does not have the correct authority (for instance QSECOFR), the existing settings cannot be retrieved correctly
		// They are set to *NOTAVL in that case, in order to display a meaningful message it must be checked explicitly
		if (auditSet.contains("*NOTAVL   ")) {
			// Retry the same setting over the administrator connection.
			rootconnection = conProp.getRootConnection(connection.getSystemName(), "To check the audit settings an administrator account is needed.");
			if (rootconnection != null) {
				return checkAudit(rootconnection, settingName, settingNameDescription);
			}

			setCheckPassed(false);
			setResultMessage("The current user is not allowed to view the " + settingNameDescription + " (" + settingName + ") and the unable to connect as administrator due to " + conProp.getErrorMsg() + ".");
			return false;
		}

		StringBuffer sb = new StringBuffer();
		// Every setting name passed in must have an entry in MINIMALAUDITSETTINGS, otherwise
		// minimal is null.
		String[] minimal = (String[]) MINIMALAUDITSETTINGS.get(settingName);

		// Collects every missing value so one message lists them all, e.g. "*DELETE   , *JOBDTA
		// ".
		for (int i = 0; i < minimal.length; i++) {
			if (!auditSet.contains(minimal[i])) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(minimal[i]);
				checkPassed = false;
			}
		}

		if (!checkPassed) {
			setCheckPassed(false);
			setResultMessage("The " + settingNameDescription + " (" + settingName + ") misses the following setting(s): " + sb.toString());
		}
		return checkPassed;
	}

	/**
	 * Retrieve the journal information of the QAUDJRN file and check
	 * whether the status is ACTIVE and the system will not delete the
	 * associated journal receiver.
	 *
	 * @param hostname the hostname for displaying in messages
	 * @param connection the current connection to check the audit settings from
	 * @return true if the journal is correctly kept else false
	 */
	private boolean checkActiveAndNoDelete(String hostname, AS400 connection) {
		ServiceProgramCaller spCaller = new ServiceProgramCaller(connection);
		boolean checkPassed = true;
		byte[] journalInformation = null;

		// Get the CCSID
		int ccsid = connection.getCcsid();
		// Parameter order follows QjoRetrieveJournalInformation: receiver, its length, qualified
		// journal name (10-character name then 10-character library), format, and at index 5 the
		// error code that is read after the call.
		ProgramParameter[] parmList = new ProgramParameter[] {
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, Collect.RECEIVESIZE), // receiver variable
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, new AS400Bin4().toBytes(Collect.RECEIVESIZE)), // bin4 length
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, new AS400Text(20, connection).toBytes("QAUDJRN   QSYS      ")), // qualified journal name
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, new AS400Text(8, connection).toBytes("RJRN0100")), // format
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, 32768),
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, new AS400Text(Collect.ERRORRECEIVESIZE).toBytes(""), Collect.ERRORRECEIVESIZE), // error code
		};

		debug("Running the service program for retrieving the Journal Information.");

		checkPassed = spCaller.execute("/QSYS.LIB/QJOURNAL.SRVPGM", "QjoRetrieveJournalInformation", parmList);
		if (checkPassed) {
			// The call itself can succeed while the API still reports an error in the error code
			// parameter.
			String error = Collect.parseErrorMessage(Collect.ERRC0100, parmList[5].getOutputData(), connection.getCcsid());
			if (error != null) {
				setResultMessage("Unable to determine Journal Management state due to problems with running the call " + error + ".");
				checkPassed = false;
			} else {
				CharConverter converter = null;

				try {
					// Converts the receiver bytes with the job CCSID of the connection.
					converter = new CharConverter(ccsid);
				} catch (UnsupportedEncodingException e) {
					setResultMessage("Unable to determine Journal Management state due to an unsupported CCSID " + ccsid + " (" + e.getMessage() + ").");
					return false;
				}

				journalInformation = parmList[0].getOutputData();
				// The journal state (offset 67) and the receiver management option (offset 57) are
				// each one converted character of the RJRN0100 receiver.
				String journalState = converter.byteArrayToString(journalInformation, 67, 1);
				if (!journalState.equals("1")) {
					checkPassed = false;
					setResultMessage("Journal Management is not configured correctly, the Journal State should be *ACTIVE while it is currently " + JOURNALSTATES.get(journalState));
				} else {
					debug("The Journal Management is currently *ACTIVE, as expected");
				}

				// Only checked while the journal is active, so the message reports the first
				// problem found.
				if (checkPassed) {
					// Receiver management option, tells whether the system deletes detached receivers
					String managementOption = converter.byteArrayToString(journalInformation, 57, 1);
					if (!managementOption.equals("0")) {// 0 = keep
						checkPassed = false;
						setResultMessage(hostname + " does delete the detached journal receivers itself, this makes it impossible to guarantee a complete collect");
					} else {
						debug(hostname + " does not delete the detached journal receivers itself, this is the right configuration.");
					}
				}
			}
		} else {
			StringBuffer msgBuffer = new StringBuffer();
			String[] messageList = spCaller.getMessageList();

			if (messageList != null) {
				for (int i = 0; i < messageList.length; i++) {
					msgBuffer.append(messageList[i]);
				}
			}
			setResultMessage("Unable to retrieve the Journal Information (" + msgBuffer.toString() + ").");
		}
		return checkPassed;
	}
}
