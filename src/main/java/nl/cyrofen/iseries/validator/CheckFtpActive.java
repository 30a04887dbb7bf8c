package nl.cyrofen.iseries.validator;

/**
 * Check whether the ftp active service is running on the remote system.
 */
public class CheckFtpActive extends CheckFtp {

    /**
     * Creates a new <tt>CheckFtpActive</tt> check.
     */
    public CheckFtpActive() {
        super();
        setName("Check Ftp (active)");
        setDescription("Checks whether the ftp service is running (active mode).");
        setEnabled(true);
        setSecure(false);
        setPassive(false);
        // A separate file name keeps this check apart from the other FTP checks' members and local
        // files.
        setFilename("CONSULFTP");
        setConnectionType("active ftp");
    }
}
