package nl.cyrofen.iseries.validator;

import java.util.ArrayList;
import java.util.List;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Base of every check: holds the name, description, enable flag, SSL level and the outcome of the
 * last run. Subclasses report through setDidRun, setCheckPassed and setResultMessage from doCheck.
 */
public abstract class CheckISeries {
	// Type of secure connections
	public static final int SECURENOTNEEDED = 0;
	/**
	 * Subclasses compare the SSL level with SECURESHOULDBEUSED to decide whether to request a
	 * secure connection.
	 */
	public static final int SECURESHOULDBEUSED = 1;
    /**
     * Connection type codes; TYPEMAX is one past the highest code.
     */
    public static final int TYPEREMOTECOMMAND = 0;
    public static final int TYPEFTPACTIVE = 1;
    public static final int TYPEFTPPASSIVE = 2;
    public static final int TYPEMAX = 3;
	private String name;
	private String description;
	private boolean enableCheck = false;
	/**
	 * Requests a secure connection unless a constructor passes another level.
	 */
	private int ssllevel = SECURESHOULDBEUSED;
	private int type = TYPEREMOTECOMMAND;
	private boolean checkPassed = false;
	private String resultMessage = null;
	private boolean didRun = false;
	/**
	 * Null until setLog is called; the debug methods do nothing while it is null.
	 */
	protected LogSink log = null;

	/**
	 * Create an uninitialized check
	 *
	 */
	protected CheckISeries(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Create a check with an enable flag, without an SSL option
	 *
	 */
	protected CheckISeries(String name, String description, boolean enableCheck) {
		this(name, description);
		this.enableCheck = enableCheck;
	}

	/**
	 * Create a check with an enable flag and an SSL option
	 *
	 */
	protected CheckISeries(String name, String description, boolean enableCheck, int ssllevel) {
		this(name, description, enableCheck);
		this.ssllevel = ssllevel;
	}

	/**
	 * This method initiates the validation of the current check. The method
	 * is abstract to force implementation these methods.
	 *
	 * @param hostname the hostname to check
	 * @param userId the userid for logging on to the hostname
	 * @param password the password for logging on to the hostname
	 * @param conProp properties to retrieve and check connection
	 */
	public abstract void doCheck(String hostname, String userId, char[] password, ConnectionProperties conProp);

	public String getResultMessage() {
		return resultMessage;
	}

	protected void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getSslLevel() {
		return ssllevel;
	}

	/**
	 * Change whether the validation is enabled and
	 * should be executed
	 *
	 * @param enableCheck whether the check should be enabled
	 */
	public void setEnabled(boolean enableCheck) {
		this.enableCheck = enableCheck;
	}

	/**
	 * Returns whether the validation is enabled and
	 * should be executed
	 *
	 * @return true if the check should be enabled else false
	 */
	public boolean isEnabled() {
		return enableCheck;
	}

	/**
	 * Test whether the check was passed successful or not.
	 * If the check did not run false will always be returned
	 * if the check ran it could have been passed or not.
	 * 
	 * @return true if the check completed and was passed else false
	 */
	public boolean isCheckPassed() {
		// A checkPassed value that was set before setDidRun(true), or left from construction,
		// still counts as failed.
		return didRun && checkPassed;
	}

	/**
	 * Returns whether the test was executed. 
	 * 
	 * @return true if the tests completed else false
	 */
	public boolean getDidRun() {
		return didRun;
	}

	public void setDidRun(boolean didRun) {
		this.didRun = didRun;
	}

	protected void setCheckPassed(boolean checkPassed) {
		this.checkPassed = checkPassed;
	}

	protected int getType() {
		return type;
	}

	protected void setType(int type) {
		this.type = type;
	}

	public String toString() {
		StringBuffer out = new StringBuffer();

		out.append(getName()).append(" ").append(getDescription());

		return out.toString();
	}

	/** Returns all the leafs (this for a single, all children for a composite
	 *
	 * @return List all the leafs, this for a single check and all the children for a composite check
	 */
	public List getLeafs() {
		// A single check is its own only leaf; CompositeCheck overrides this to flatten its
		// children.
		List ret = new ArrayList();

		ret.add(this);
		return ret;
	}

	public void debug(String line) {
		if (log != null) {
			log.message(name + ": " + line);
		}
	}

	public void debug(StackTraceElement[] ste) {
		if (log == null) {
			return;
		}

		log.message(name + ": Unexpected error occured");
		for (int i = 0; i < ste.length; i++) {
			log.message(name + ":   " + ste[i].toString());
		}
	}

	public void setLog(LogSink log) {
		this.log = log;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Same effect as setEnabled, but visible only to subclasses.
	 */
	protected void setEnableCheck(boolean enableCheck) {
		this.enableCheck = enableCheck;
	}

	protected void setName(String name) {
		this.name = name;
	}

}
