package nl.cyrofen.cea.logging;

import java.util.GregorianCalendar;

/**
 * Class to assist in CRM traces, controlled by the system property DEBUG.
 * <p>
 *      ON:  CRMTRACE output
 * <br> OFF: no traces
 */

public class CrmTrace {

        // Prefix CRM traces with CRMTRACE:
        public static  void crmTrace( String s ) {
            // The property is read on every call, so tracing can be switched at run time. Any
            // value other than exactly "ON" means off.
            if( System.getProperty( "DEBUG", "OFF" ).equals( "ON" ) ) {
                MainLogger.message( 
                	"CRMTRACE: " + new GregorianCalendar().getTime() +
                	": " + s );
            }
        }
}
