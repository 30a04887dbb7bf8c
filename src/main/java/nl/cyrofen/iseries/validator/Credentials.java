/*
 * Supplies host, collect and admin account names with char-array passwords, and an audit library.
 */
package nl.cyrofen.iseries.validator;

interface Credentials
{
    public String getHostName();
    public String getCollectUserName();
    public char[] getCollectPassword();
    public String getAdminUserName();
    public char[] getAdminPassword();
    public String getAuditLib();
}
