package nl.cyrofen.iseries.validator;

/**
 * Checks plain passive FTP. The result is stored as TYPEFTPPASSIVE with secure false.
 */
public class CheckFtpPassive extends CheckFtp {

    /**
     * Creates a new <tt>CheckFtpPassive</tt> for checking whether the given remote
     * server allows passive ftp connections.
     */
    public CheckFtpPassive() {
        super();
        setName("Check Ftp (passive)");
        setDescription("Checks whether the ftp service is running (passive mode).");
        setEnabled(true);
        setSecure(false);
        setPassive(true);
        setFilename("CONSULFTPP");
        setConnectionType("passive ftp");
    }
}
