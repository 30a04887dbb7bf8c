package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.User;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import nl.cyrofen.iseries.collect.CollectAuditJournal;
import nl.cyrofen.iseries.collect.CommandCaller;

/**
 * Test user authority. The current user should be used for collecting local journal entries
 * and it should have access to the Userprofile of QSECOFR, the audit journal, the current
 * journal receiver and the query commands.
 *
 */
public class CheckUser extends CheckISeries {

	protected CheckUser() {
		super("Check User", "Checks whether the user is allowed to collect the data.", true, CheckISeries.SECURESHOULDBEUSED);
	}

	/**
	 * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(String, String, char[], ConnectionProperties)
	 */
	public void doCheck(String hostname, String userId, char[] password, ConnectionProperties conProp) {
		boolean checkPassed = true;
		AS400 connection = conProp.connection(hostname, userId, password, getSslLevel() == CheckISeries.SECURESHOULDBEUSED);

		checkPassed = (connection != null);
		// Marked as run before the sub-checks, so every return path below counts as a completed
		// run.
		setDidRun(true);
		if (!checkPassed) {
			setCheckPassed(false);
			setResultMessage("Unable to determine the user authority due to " + conProp.getErrorMsg() + ".");
			return;
		}

		// Short-circuits, so the password check only runs when all access checks succeed; the
		// failing step sets its own message.
		checkPassed = checkPassed && checkAccess(userId, connection, new CommandCaller(connection));
		checkPassed = checkPassed && checkPasswordExpire(userId, connection);

		if (checkPassed) {
			setCheckPassed(true);
			setResultMessage("The user can be used for collecting.");
		} // the other methods already set a result message
	}

	/**
	 * Test whether the user has access to all the relevant parts, the journal, the library where the current
	 * receiver resides and that of the user.
	 *
	 * @param userId the user id to check
	 * @param connection the connection to check the authority on
	 * @param cmdCaller the command caller to run the authority check commands
	 * @return true if all the operations are allowed
	 */
	private boolean checkAccess(String userId, AS400 connection, CommandCaller cmdCaller) {
		// A Set, so an object that misses several rights is listed only once.
		Set authorityProblem = new HashSet();

		// First test access journal
		authorityProblem.addAll(testAccess(userId, cmdCaller, "QSYS/QAUDJRN", "*JRN", new String[]{"*OBJEXIST", "*OBJMGT", "*OBJALTER", "*READ", "*EXECUTE", "*UPD", "*ADD"}));

		// First the audit receiver must be determined
		String[] receiver = CollectAuditJournal.getCurrentReceiver(log, connection);
		// receiver[0] is the library and receiver[1] the name. An empty library means the current
		// receiver could not be determined, and its library and receiver checks are skipped.
		String library = receiver[0].trim();

		if (library.equals("")) {
			authorityProblem.add("Journal receiver library");
		} else {
			// Library of receiver must be available
			authorityProblem.addAll(testAccess(userId, cmdCaller, "QSYS/" + library, "*LIB", new String[]{"*OBJEXIST", "*OBJMGT", "*READ", "*EXECUTE", "*UPD", "*ADD"}));

			String name = receiver[1].trim();

			// The receiver should be available
			authorityProblem.addAll(testAccess(userId, cmdCaller, library + "/" + name, "*JRNRCV", new String[]{"*OBJEXIST", "*OBJMGT", "*READ", "*EXECUTE", "*UPD", "*ADD"}));
		}

		// The commands to be used
		String[] commands = new String[]{"DLTQMQRY", "CRTQMQRY", "STRQMQRY", "CRTSRCPF"};

		// There rights should be at least execute
		String[] rights = new String[]{"*READ", "*EXECUTE"};

		// Each query and source file command needs both *READ and *EXECUTE.
		for (int i = 0; i < commands.length; i++) {
			authorityProblem.addAll(testAccess(userId, cmdCaller, "QSYS/" + commands[i], "*CMD", rights));
		}

		// The library with that of the user with the same name
		authorityProblem.addAll(testAccess(userId, cmdCaller, "QSYS/" + userId, "*LIB", new String[]{"*READ", "*EXECUTE", "*UPD", "*ADD"}));

		// The user profile of QSECOFR
		authorityProblem.addAll(testAccess(userId, cmdCaller, "QSYS/QSECOFR", "*USRPRF", new String[]{"*READ"}));

		if (!authorityProblem.isEmpty()) {
			setCheckPassed(false);
			setResultMessage("Insufficient authority for collecting on " + authorityProblem.toString() + ".");
			return false;
		}
		return true;
	}

	/**
	 * Test access on an object (objectName) of a particular type (objectType)
	 * wtih a particular set of rights (rights). All the rights are required,
	 * one failure leads to a Set which contains the object that
	 * could not be accessed.
	 *
	 * @param userId the user id being tested for displaying messages
	 * @param cmdCaller the command caller to access the object by means of a command
	 * @param objectName the name of the object
	 * @param objectType the type of the object
	 * @param rights a list of access rights that need to be tested
	 * @return a set which contains the name of the object if a right was missing else empty
	 */
	private Set testAccess(String userId, CommandCaller cmdCaller, String objectName, String objectType, String[] rights) {
		boolean authorityChecked = false;
		Set authorityProblem = new HashSet();

		for (int i = 0; i < rights.length; i++) {
			// Every right is tried even after one fails, so the debug log lists each missing right
			// while the object appears once in the result.
			authorityChecked = cmdCaller.execute("CHKOBJ OBJ(" + objectName + ") OBJTYPE(" + objectType + ") AUT(" + rights[i] + ")");
			if (!authorityChecked) {
				debug("User " + userId + " does not have the authority " + rights[i] + " on " + objectName + "(" + objectType + ").");
				authorityProblem.add(objectName);
			}
		}
		return authorityProblem;
	}

	/**
	 * Check whether the password of the user expires.
	 *
	 * @param userId the user profile to check
	 * @param connection the connect to check
	 * @return true if password is not about to expire
	 */
	private boolean checkPasswordExpire(String userId, AS400 connection) {
		User user = null;

		try {
			// Any exception, including a missing profile, fails the check with the exception
			// message.
			user = new User(connection, userId);
		} catch (Exception e) {
			setResultMessage("Unable to retrieve the Userprofile for " + userId + " (" + e.getMessage() + ").");
			setCheckPassed(false);
			return false;
		}

		// Fails when an expiry date is set and lies after the current time; a null expiry date
		// passes.
		if (user != null && user.getPasswordExpireDate() != null && user.getPasswordExpireDate().compareTo(new Date()) > 0) {
			setCheckPassed(false);
			setResultMessage("The user password is set to expire.");
			return false;
		}
		return true;
	}
}
