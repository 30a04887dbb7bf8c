/*
 * Opens a connection through the shared connection properties, reads the system's version, release
 * and modification, and passes them to a comparison that marks the check passed when they reach
 * the minimum level. A failed connection or a failed read gives a failure message instead, and
 * either way the check is then marked as run.
 */
package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;

import java.io.IOException;

public class CheckOsLevel extends CheckISeries {

	public static final int MINVERSION = 5;
	public static final int MINRELEASE = 1;
	public static final int MINMODIFICATION = 0;

	public CheckOsLevel() {
		super("Check OS Level", "Checks whether system has a supported OS Level.", true, CheckISeries.SECURESHOULDBEUSED);
	}

	/**
	 * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(String, String, char[], ConnectionProperties)
	 */
	public void doCheck(String hostname, String userId, char[] password, ConnectionProperties conProp) {
		// SSL is requested only when the level is SECURESHOULDBEUSED, which this check's
		// constructor sets.
		AS400 connection = conProp.connection(hostname, userId, password, getSslLevel() == CheckISeries.SECURESHOULDBEUSED);

		if (connection != null) {
			// Valid connection retrieve the version
			boolean info = true;
			int version = 0;
			int release = 0;
			int modification = 0;

			try {
				version = connection.getVersion();
				release = connection.getRelease();
				modification = connection.getModification();
			} catch (AS400SecurityException e) {
				info = false;
				debug(e.getStackTrace());
			} catch (IOException e) {
				info = false;
				debug(e.getStackTrace());
			}
			checkVersion(hostname, version, release, modification, info);
		} else {
			setCheckPassed(false);
			setResultMessage("Unable to determine the OS Level of " + hostname + " due to " + conProp.getErrorMsg());
		}
		setDidRun(true);
	}

	/**
	 * With info false the numbers are ignored and only a generic failure naming the host is
	 * stored.
	 */
	private void checkVersion(String hostname, int version, int release, int modification, boolean info) {
		if (info) {
			// Compares version first, then release, then modification: 5.1m0 passes by equalling
			// the minimum, 6.0m0 passes on version alone, and 5.0m9 fails because its release is
			// below 1.
			if (version > MINVERSION || (version == MINVERSION && release > MINRELEASE) || (version == MINVERSION && release == MINRELEASE && modification >= MINMODIFICATION)) {
				setCheckPassed(true);
				setResultMessage("The OS Level " + version + "." + release + "m" + modification + " is supported by iSeries event source");
			} else {
				setCheckPassed(false);
				setResultMessage("The OS Level " + version + "." + release + "m" + modification + " is not supported by iSeries event source");
			}
		} else {
			setCheckPassed(false);
			setResultMessage("Unable to determine the OS Level of " + hostname);
		}
	}
}
