package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.SecureAS400;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Class to store and share connection properties between checks and sessions.
 * <p>
 * Keeps track of AS400 instances (connections)
 */
public class ConnectionProperties {

	private static final int SECURE = 0;

	private static final int PLAIN = 1;

	/**
	 * Sentinel stored under "host|user" after a refused sign-on. It is compared by identity and
	 * never returned to callers.
	 */
	private static final AS400 INVALIDPASSWORD = new AS400();

	// Availability per remote service, indexed by SECURE or PLAIN
	boolean[][] hasConnection = new boolean[CheckISeries.TYPEMAX][2];

	/**
	 * The insecure-connection question is asked at most once per instance, and the answer is kept.
	 */
	boolean askedInsecureConnection = false;

	boolean allowInsecureConnection = false;

	boolean supported = false;

	private ISeriesValidatorUI ui; // the UI to request root credentials from
	
	private Map connections = new HashMap(); // contains the connected
												// connections

	private boolean secureConnection = false;

	private String errorMsg = null;

	private LogSink log; // The session logger to log to

	private String rootUser = null;

	/**
	 * Constructs this connection properties
	 * 
	 * @param ui
	 *            the UI to use for requesting root credentials
	 * @param log
	 *            the session logger
	 */
	public ConnectionProperties(ISeriesValidatorUI ui, LogSink log) {
		super();
		this.ui = ui;
		this.log = log;
	}

	public void setAvailable(boolean available, int remoteService,
			boolean secure) {
		hasConnection[remoteService][secure ? SECURE : PLAIN] = available;
	}

	/**
	 * A secure service is available if it was marked so. A plain one also needs the user's
	 * permission, which may prompt the user.
	 */
	public boolean isAvailable(int remoteService, boolean secure) {
		boolean result = hasConnection[remoteService][secure ? SECURE : PLAIN];
		if (secure)
			return result;
		else if (!result)
			return false;
		else {
			// Ask the user whether insecure connections are allowed (if not
			// already asked)
			return allowInsecureConnection();
		}
	}

	public boolean allowInsecureConnection() {
		return allowInsecureConnection(null);
	}
	
	/**
	 * A null question uses the default prompt. Once answered, later calls return the stored answer
	 * whatever question is passed.
	 */
	public boolean allowInsecureConnection(String question) {
		if (!askedInsecureConnection) {
			askedInsecureConnection = true;
			allowInsecureConnection = question == null ? ui.allowInsecureConnection() : ui.requestAllowInsecureConnection(question);
		}
		return allowInsecureConnection;
	}

	/**
	 * Reuses the cached connection of the last root user. A refused sign-on prompts again and
	 * retries with the new input.
	 */
	public AS400 getRootConnection(String hostname, String errorMessage) {
		AS400 result = null;
		if (rootUser != null) {
			result = (AS400) connections.get(hostname + "|" + rootUser);
		}
		if (result == INVALIDPASSWORD) {
			// ask again, and try what is typed this time
			connections.remove(hostname + "|" + rootUser);
			result = null;
		}
		if (result == null) {
			String[] credentialsRoot = ui.requestRootCredentials(errorMessage);
			rootUser = credentialsRoot[0];
			String rootPassword = credentialsRoot[1];
			// An empty password makes no attempt and returns null, but rootUser is still replaced.
			if (rootPassword.length() > 0)
				result = connection(hostname, rootUser, rootPassword.toCharArray());
		}
		return result;
	}

	/**
	 * Get the last error message
	 * 
	 * @return last error message, null if there was no error
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Returns the connection
	 * 
	 * @param host
	 *            Host to connect to
	 * @param username
	 *            Username to connect with
	 * @param password
	 *            Password to connect with
	 * @return the connection, <code>null</code> if connection (log on) could
	 *         not be established
	 */
	public AS400 connection(String host, String username, char[] password) {
		// try secure first
		AS400 result = connection(host, username, password, true);
		// Falls back to plain only after the secure attempt returned null.
		if (result == null) {
			result = connection(host, username, password, false);
		}
		return result;
	}
	
	/**
	 * Returns the connection
	 * 
	 * @param host
	 *            Host to connect to
	 * @param username
	 *            Username to connect with
	 * @param password
	 *            Password to connect with
	 * @param secure
	 *            should the connection be secure or will we check for the
	 *            service before logging on
	 * @return the connection, <code>null</code> if connection (log on) could
	 *         not be established
	 */
	public AS400 connection(String host, String username, char[] password,
			boolean secure) {
		AS400 result = (AS400) connections.get(host + "|" + username);
		// An existing connection is reused when its mode matches or it is secure, so a secure one
		// also serves plain requests. A plain one is dropped when secure is requested.
		if (result != null && result != INVALIDPASSWORD
				&& (secureConnection == secure || secureConnection)) {
			// reuse the existing connection
			return result;
		} else if (result != null && result != INVALIDPASSWORD) {
			// clean up when connection is unwanted
			result.disconnectAllServices();
			connections.remove(host + "|" + username);
		}
		// A refused sign-on is never retried here. Only getRootConnection clears the sentinel.
		if (result == INVALIDPASSWORD) {
			errorMsg = "not retrying to login because of invalid credentials";
			return null;
		} else
			result = null;
		boolean shouldContinue = false;
		if (secure) {
			shouldContinue = isAvailable(CheckISeries.TYPEREMOTECOMMAND, true);
			if (shouldContinue) {
				result = new SecureAS400(host, username, new String(password));
				// secureConnection is one flag per instance and tracks the mode of the last
				// connection made.
				secureConnection = true;
			}
		}
		if (!shouldContinue) {
			shouldContinue = isAvailable(CheckISeries.TYPEREMOTECOMMAND, false);
			if (shouldContinue) {
				result = new AS400(host, username, new String(password));
				secureConnection = false;
			}
		}
		if (!shouldContinue) {
			errorMsg = "not having the required remote service available";
			return null;
		}
		try {
			// Keeps the toolbox from opening its own prompt dialogs.
			result.setGuiAvailable(false);
		} catch (PropertyVetoException pve) {
			errorMsg = "problems with disabling the AS400 GUI ("
					+ pve.getMessage() + ")";
			result = null;
		}
		try {
			// A false result or an I/O error leaves nothing cached, so a later call tries again. A
			// security exception caches the sentinel instead.
			if (!result.validateSignon()) {
				result = null;
			}
		} catch (AS400SecurityException ase) {
			errorMsg = "problems with logging on to the AS400 ("
					+ ase.getMessage() + ")";
			result = INVALIDPASSWORD;
		} catch (IOException ioe) {
			errorMsg = "I/O problems while validating the username/password ("
					+ ioe.getMessage() + ")";
			result = null;
		}
		if (result != null) {
			connections.put(host + "|" + username, result);
		}
		return result == INVALIDPASSWORD ? null : result;
	}

	/**
	 * Disables the connection. Note: Properties still keep track of the
	 * disabled connection.
	 * 
	 * @param host
	 *            Host to disable connection on
	 * @param username
	 *            Username to disable connection on
	 */
	public void disableConnection(String host, String username) {
		// Disconnects but keeps the map entry, so a later connection() for this key still finds
		// that object.
		AS400 result = (AS400) connections.get(host + "|" + username);
		if (result == null)
			return;
		result.disconnectAllServices();
		result = null;
	}

}
