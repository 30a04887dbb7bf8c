/*
 * Suggests an event source connectmode from the FTP and remote command availability that other
 * checks record in the shared ConnectionProperties, as CheckFtp does through setAvailable. It
 * never contacts the host, so host, user and password go unused. It can only suggest modes that
 * were recorded as available.
 */
package nl.cyrofen.iseries.validator;

/**
 * Suggest Properties for the event source based on the FTP and
 * COMMAND setting that have succeeded.
 */
public class CheckEsProperties extends CheckISeries {

    /**
     * Creates a new <tt>CheckEsProperties</tt> utility.
     */
    public CheckEsProperties() {
        super("Suggest Properties",
                "Suggest connectmode properties for the event source", true, CheckISeries.SECURENOTNEEDED);
    }

    /* (non-Javadoc)
     * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(java.lang.String, java.lang.String, char[], nl.cyrofen.iseries.validator.ConnectionProperties)
     */
    public void doCheck(String host, String user, char[] password, ConnectionProperties properties) {
        String ftpSetting = getFtpSetting(properties);
        String commandSetting = getCommandSetting(properties);
        // Both parts are needed. For example, "FTP:SSL MODE:PASSIVE" and "COMMAND:REGULAR" give
        // the message The suggested connectmode is "FTP:SSL MODE:PASSIVE COMMAND:REGULAR".
        boolean worked = (ftpSetting != null) && (commandSetting != null);
        setResultMessage(
            worked
            ? "The suggested connectmode is \"" + ftpSetting + " " + commandSetting + "\"."
            : "No suggestions for connectmode available");
        setCheckPassed(worked);
        setDidRun(true);
    }

    /* (non-Javadoc)
     * Calculates the best setting based on the proporties. 
     */
    public String getFtpSetting(ConnectionProperties connectionProperties) {
        String setting = null;
        // SSL is tried before regular, and within each of them passive before active, so the first
        // hit is the most preferred mode. If only regular active works, the result is "FTP:REGULAR
        // MODE:ACTIVE".
        boolean[] usessl = {true, false};
        int[] passive = {CheckISeries.TYPEFTPPASSIVE, CheckISeries.TYPEFTPACTIVE};
        // Must stay index-aligned with passive, because passiveName[j] labels passive[j].
        String[] passiveName = {"PASSIVE", "ACTIVE"};

        // The setting == null test ends both loops at the first available mode; null is returned
        // when no mode is available.
        for (int i = 0; i < usessl.length && setting == null; i++) {
            boolean secure = usessl[i];
            for (int j = 0; j < passive.length && setting == null; j++) {
                if (connectionProperties.isAvailable(passive[j], secure)) {
                    setting = "FTP:" + (secure ? "SSL" : "REGULAR") + " MODE:" + passiveName[j];
                }
            }
        }
        
        return setting;
    }

    /* (non-Javadoc)
     * Calculates the best setting based on the proporties. 
     */
    public String getCommandSetting(ConnectionProperties connectionProperties) {
        String setting = null;
        
        // SSL wins over regular, and the result is null when neither was recorded as available.
        if (connectionProperties.isAvailable(CheckISeries.TYPEREMOTECOMMAND, true))
            setting = "COMMAND:SSL";
        else if (connectionProperties.isAvailable(CheckISeries.TYPEREMOTECOMMAND, false))
            setting = "COMMAND:REGULAR";
        return setting;
    }
}
