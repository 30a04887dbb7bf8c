package nl.cyrofen.iseries.validator;

import java.util.Observable;

import nl.cyrofen.cea.logging.LogSink;

/**
 * This class does the validating work for ISeriesValidator.
 *
 */
public class ISeriesValidatorWorker extends Observable implements Runnable {

	/**
	 * Indicates if the enabled state of one of the checks has changed, so the
	 * whole list needs to be updated.
	 */
	public static final Integer ENABLECHECKSCHANGED = new Integer(1);

	/**
	 * Indicates the worker has finished a check, so the results can be updated.
	 */
	public static final Integer RUNCHECKFINISHED = new Integer(2);

	/**
	 * All leaf checks to be run.
	 */
	private final CheckISeries[] checks;
	
	/**
	 * The global check
	 */
	private final CheckISeries globalCheck;

	/**
	 * Indicates we are running checks.
	 */
	private volatile boolean isRunning = false;

	/**
	 * Keeps track of how many checks are allready done.
	 */
	private int amountChecksFinished = 0;

	/**
	 * Name of server
	 */
	private String server;

	/**
	 * Name of user
	 */
	private String username;

	/**
	 * The users password
	 */
	private char[] password;
	
	/**
	 * The logger in use by this program.
	 */
	private LogSink log;
	
	/**
	 * For use of credentials
	 */
	private ISeriesValidatorUI caller;
	
	/**
	 * Create a new worker for the ISeriesValidator
	 */
	ISeriesValidatorWorker(CheckISeries allChecks, LogSink log) {
		this.globalCheck = allChecks;
		// Checks run in the order the leaves are returned here, and result indexes refer to this
		// order.
		checks = (CheckISeries[]) allChecks.getLeafs().toArray(new CheckISeries[0]);
		this.log = log;
	}
	
	/**
	 * Get an array with all the names of the checks to make.
	 * @return the names of the checks in order of running.
	 */
	public String[] getCheckNames() {
		String[] names = new String[checks.length];
		for (int i = 0; i < checks.length; i++) {
			names[i] = checks[i].getName();
		}
		return names;
	}

	/**
	 * Get the name of a single check.
	 * @param i the ordering number of this check. (Starting at 0)
	 * @return The name of the check, or an empty string if the check does not exist.
	 */
	public String getCheckNames(int i) {
		if (0 <= i && i < checks.length) {
			return checks[i].getName();
		} else {
			return "";
		}
	}

	/**
	 * Get the description of a single check.
	 * @param i the ordering number of this check. (Starting at 0)
	 * @return The description of the check, or an empty string if the check does not exist.
	 */
	public String getCheckDescription(int i) {
		if (0 <= i && i < checks.length) {
			return checks[i].getDescription();
		} else {
			return "";
		}
	}

	/**
	 * @param i which check to enable
	 * @param enabled the new status for that check. <code>true</code> indicates enabled, <code>false</code> disabled.
	 */
	public void setEnableCheck(int i, boolean enabled) {
		if (0 <= i && i < checks.length) {
			checks[i].setEnabled(enabled);
			// Observers get ENABLECHECKSCHANGED only for a valid index; other indexes change
			// nothing.
			setChanged();
			notifyObservers(ENABLECHECKSCHANGED);
		}
		
	}

	/**
	 * @param i the number of the check to return if it has been enabled.
	 * @return <code>true</code> indicates enabled, <code>false</code> disabled.
	 */
	public boolean getEnableCheck(int i) {
		if (0 <= i && i < checks.length) {
			return checks[i].isEnabled();
		} else {
			return false;
		}
	}

	/**
	 * Get the status for this test.
	 * @param i The test that's status you would like to see.
	 * @return <code>true</code> indicates the check has passed, <code>false</code> indicates the check has not been run, or failed.
	 */
	public boolean getCheckPassed(int i) {
		if (0 <= i && i < checks.length) {
			return checks[i].isCheckPassed();
		} else {
			return false;
		}
	}

	/**
	 * Get the result messages for this test.
	 * @param i The test that's information it produced you would like to see.
	 * @return The results that this check produced. This may also be an result why the check has NOT run.
	 */
	public String getResultMessage(int i) {
		if (0 <= i && i < checks.length) {
			return checks[i].getResultMessage();
		}else {
			return "";
		}
	}
	
	/**
	 * Get whether this test was run.
	 * @param i The test that's information you would like to know if it was run.
	 * @return <code>true</code> if the check has run, <code>false</code> otherwise.
	 */
	public boolean getDidRun(int i) {
		if (0 <= i && i < checks.length) {
			return checks[i].getDidRun();
		}else {
			return false;
		}
	}

	/**
	 * Start running the checks against the iSeries supllied here.
	 * @param caller 
	 * @param server name of the server to connect to
	 * @param username
	 * @param password
	 */
	public synchronized void doChecks(ISeriesValidatorUI caller, String server, String username, char[] password) {
		// A second request during a run is ignored; the new server and credentials are not stored.
		if (this.isRunning) {
			return;
		}
		this.server = server;
		this.username = username;
		this.password = password;
		this.caller = caller;
		// isRunning is set before the thread starts, so a call made meanwhile is refused.
		this.isRunning = true;
		new Thread(this).start();
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		for (int i = 0; i < checks.length ; i++) {
			// Resetting didRun first makes disabled checks report as not run, rather than showing
			// an earlier run's state.
			checks[i].setDidRun(false);
		}

		ConnectionProperties operatingProperties = new ConnectionProperties(this.caller, this.log);
		
		amountChecksFinished = 0;
		// Clearing isRunning through cancelChecks stops the run before the next check; the current
		// check always completes.
		while (amountChecksFinished < checks.length && isRunning) {
			CheckISeries check = checks[amountChecksFinished];
			check.setLog(log);
			if (check.isEnabled()) {
				check.doCheck(server, username, password, operatingProperties);
			} else {
				// A disabled check gets a message but keeps didRun false, so it is logged as not
				// run and shown as skipped.
				checks[amountChecksFinished].setResultMessage("This test was not executed");
			}
			
			
			if (check.getDidRun()) {
				if (check.isCheckPassed()) {
					log.message(check.getName() + " passed: " + check.getResultMessage());
				} else {
					log.warning(check.getName() + " did NOT pass: " + check.getResultMessage());
				}
			} else {
				log.warning(check.getName() + " did not run.");
			}

			// The count goes up before notifying, so observers can read results for indexes below
			// the new count.
			amountChecksFinished++;
			setChanged();
			notifyObservers(RUNCHECKFINISHED);
		}
		
		// The password array passed to doChecks is zeroed here, so the caller's array holds only
		// zeros after the run.
		clearPassword();
		operatingProperties.disableConnection(server, username);
		this.isRunning = false;
	}
	
	/**
	 * Cancel the checks.
	 * 
	 * (Stopping is not really possible, as most checks are iSeries commands, and
	 * we can't stop running commands.)
	 */
	public void cancelChecks() {
		this.isRunning = false;
	}

	
	/**
	 * Get the amount of checks finished in this run.
	 * @return the amount of checks finished.
	 */
	public int getAmountChecksFinished() {
		return amountChecksFinished;
	}

	/**
	 * @return the amount of checks
	 */
	public int size() {
		return checks.length;
	}
	
	/**
	 * Clear the password
	 */
	private void clearPassword() {
		// All characters are set to zero, and the array length is kept.
		for (int i = 0; i < password.length; i++) {
			password[i] = 0;
		}
	}

	/**
	 * @return If the Collect was indicated successful.
	 */
	public boolean isCompatible() {
		// Compatibility comes from the global check, not from counting passed leaf checks.
		return globalCheck.isCheckPassed();
	}
}
