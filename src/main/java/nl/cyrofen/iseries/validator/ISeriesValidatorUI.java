package nl.cyrofen.iseries.validator;

import java.util.Observer;

/**
 * An interface for user interface to the ISeriesValidator.
 * 
 * The ISeriesValidator will collect data through this part of the program, and
 * return it to the user of the program.
 * 
 * Classes that extend this function needs to be as much as possible without
 * state. Informations that needs to be stored needs to be accessible from the
 * worker.
 * 
 * 
 */
public interface ISeriesValidatorUI extends Observer {
	
	/**
	 * Request if insecure connections are acceptable from the user.
	 * 
	 * @return true if the check should allow downgrading to a insecure
	 *         connection, false otherwise.
	 */
	boolean allowInsecureConnection();

	/**
	 * Request if insecure connections are acceptable from the user.
	 * 
	 * @param message
	 *            The message to present to the user.
	 * @return true if the check should allow downgrading to a insecure
	 *         connection, false otherwise.
	 */
	boolean requestAllowInsecureConnection(String message);
	
	/**
	 * Request the root credentials from the user. These may be used for the
	 * certificate check.
	 * 
	 * @param message
	 *            The message to present to the user.
	 * @return A array with the username at position 0 and the password at
	 *         position 1.
	 * 
	 */
	String[] requestRootCredentials(String message);

	/**
	 * Ask the user for a new configuration for the audit tab.
	 */
	void configureAuditing();

	/**
	 * Clear the log from the screen, so it is clear for new output.
	 */
	void clearLog();
	
	/**
	 * Add a message. This function will not send it to a warning- / error-log.
	 * 
	 * For warnings, use <code>logWarning()</code>, for error use
	 * <code>logError()</code>.
	 * 
	 * @param message
	 *            The message to be added.
	 * @see #logWarning(String)
	 * @see #logError(String)
	 */
	void logMessage(String message);
	
	/**
	 * Add a success message. This function will not send it to a warning- /
	 * error-log.
	 * 
	 * For warnings, use <code>logWarning()</code>, for error use
	 * <code>logError()</code>.
	 * 
	 * @param message
	 *            The message to be added.
	 * @see #logWarning(String)
	 * @see #logError(String)
	 */
	void logSuccess(String message);

	/**
	 * Add a warning message. This function will not send it to the normal log.
	 * 
	 * For normal output, use <code>logMessage()</code>, for error use
	 * <code>logError()</code>.
	 * 
	 * @param message
	 *            The warning to be added.
	 * @see #logMessage(String)
	 * @see #logError(String)
	 */
	void logWarning(String message);

	/**
	 * Add a error message. This function will not send it to the normal
	 * log.
	 * 
	 * For normal output, use <code>logMessage()</code>, for warnings use
	 * <code>logWarning()</code>.
	 * 
	 * @param message
	 *            The error to be added.
	 * @see #logMessage(String)
	 * @see #logWarning(String)
	 */
	void logError(String message);
	/**
	 * @param busy
	 */
	void setBusy(boolean busy);
	
	/**
	 * Add a error message. This function will not send it to the normal
	 * log.
	 * 
	 * For normal output, use <code>logMessage()</code>, for warnings use
	 * <code>logWarning()</code>.
	 * 
	 * @param message
	 *            The main part (or headerline) for this error.
	 * @param details
	 *            The details of this error.
	 * @see #logMessage(String)
	 * @see #logWarning(String)
	 */
	void logError(String message, String[] details);
}
