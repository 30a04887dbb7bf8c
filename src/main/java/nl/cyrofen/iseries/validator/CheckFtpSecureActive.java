package nl.cyrofen.iseries.validator;

/**
 * Checks active FTP over AUTH TLS. Secure is already the base default, so setSecure(true) only
 * restates it.
 */
public class CheckFtpSecureActive extends CheckFtp {
    /**
     * Creates a new <tt>CheckFtpSecureActive</tt> that checks whether active
     * secure ftp is running.
     */
    public CheckFtpSecureActive() {
        super();
        setName("Check Secure Ftp (active)");
        setDescription("Checks whether the secure ftp service is running (active mode).");
        setEnabled(true);
        setSecure(true);
        setPassive(false);
        setFilename("CONSULFTPS");
        setConnectionType("active secure ftp");
    }
}
