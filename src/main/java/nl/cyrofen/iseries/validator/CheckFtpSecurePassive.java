/*
 * Configures the inherited FTP check, through its setters, as an enabled secure passive-mode check
 * with its own name, file name and connection label.
 */
package nl.cyrofen.iseries.validator;

public class CheckFtpSecurePassive extends CheckFtp {
	
	public CheckFtpSecurePassive() {
		super();
		setName("Check Secure Ftp (passive)");
		setDescription("Checks whether the secure ftp service is running (passive mode).");
		setEnabled(true);
		setSecure(true);
		setPassive(true);
		setFilename("CONSULFTPT");
		setConnectionType("passive secure ftp");
	}
}
