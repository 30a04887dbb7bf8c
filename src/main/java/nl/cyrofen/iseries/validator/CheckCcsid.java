/*
 * Connects to the iSeries with the given credentials and tests whether a CharConverter can be
 * built for the system's CCSID. It then records a pass or fail and a message on the check.
 */
package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CharConverter;

import java.io.UnsupportedEncodingException;

public class CheckCcsid extends CheckISeries {

    /**
     * Creates a new <tt>CheckCcsid</tt> that checks whether the
     * given CCSID is supported.
     */
    public CheckCcsid() {
        super("Check CCSID",
                "Checks whether system uses the right CCSID.", true, CheckISeries.SECURESHOULDBEUSED);
    }

    /* (non-Javadoc)
     * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(java.lang.String, java.lang.String, char[], nl.cyrofen.iseries.validator.ConnectionProperties)
     */
    public void doCheck(String host, String user, char[] password, ConnectionProperties connectionProperties) {
        // The last argument is true only when this check's SSL level is SECURESHOULDBEUSED, which
        // the constructor sets.
        AS400 system = connectionProperties.connection(host, user, password, (getSslLevel() == CheckISeries.SECURESHOULDBEUSED));

        if (system != null) {
            int ccsid = system.getCcsid();
            
            try {
                // The converter is thrown away, because building it is the test: an unsupported
                // CCSID makes the constructor throw UnsupportedEncodingException.
                new CharConverter(ccsid);
                setCheckPassed(true);
                setResultMessage("The CCSID " + ccsid + " is supported.");
            }
            catch (UnsupportedEncodingException e) {
                setCheckPassed(false);
                setResultMessage("The CCSID " + ccsid + " is NOT supported (" + e.getMessage() + ").");
            }
        }
        else {
            setCheckPassed(false);
            // A failed connection fails the check and quotes the error kept by the connection
            // properties.
            setResultMessage("Unable to determine the CCSID due to " + connectionProperties.getErrorMsg() + ".");
        }
        
        // Both branches reach this, so the check counts as run even without a connection.
        setDidRun(true);
    }
}
