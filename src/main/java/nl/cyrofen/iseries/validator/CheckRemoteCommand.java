/*
 * Pings the remote command service over a plain connection without logging on. It stores the
 * outcome as the check result and message, and records the service's availability in the
 * connection properties under the remote command type.
 */
package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JPing;

public class CheckRemoteCommand extends CheckISeries {
	
	protected CheckRemoteCommand() {
		super("Check Remote Command Service", "Checks whether the Remote Command service is running on the iSeries system.", true, CheckISeries.SECURENOTNEEDED);
	}

	/**
	 * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(String, String, char[], ConnectionProperties)
	 */
	public void doCheck(String hostname, String userId, char[] password, ConnectionProperties conProp) {
		// Service 2 is the remote command service
		AS400JPing p = new AS400JPing(hostname, AS400.COMMAND, false);
		boolean ping = p.ping();

		setCheckPassed(ping);
		setResultMessage("Remote Command Service is " + (ping ? "" : "not ") + "running.");
		// Passes false as the last argument, where the secure variant passes true.
		conProp.setAvailable(ping, CheckISeries.TYPEREMOTECOMMAND, false);
		setDidRun(true);
	}
}
