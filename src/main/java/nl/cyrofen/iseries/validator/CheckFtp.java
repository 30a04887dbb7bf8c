/*
 * Tests an FTP service end to end. It writes a local file holding TESTSTRING, creates a file
 * member on the host through the Toolbox, uploads the local file over that member by FTP,
 * downloads it into a second local file and compares its first line with TESTSTRING. Each stage
 * runs only if the earlier ones succeeded, and a failing stage sets the result message; deleting
 * the local and remote test files is attempted afterwards. Subclass constructors use the protected
 * setters to choose secure or plain, passive or active, the file name and the label used in
 * messages. The outcome is stored with setAvailable under the FTP mode and security flag.
 */
package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.SequentialFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.ftp4che.FTPConnection;
import org.ftp4che.FTPConnectionFactory;
import org.ftp4che.exception.AuthenticationNotSupportedException;
import org.ftp4che.exception.ConfigurationException;
import org.ftp4che.exception.NotConnectedException;
import org.ftp4che.util.ftpfile.FTPFile;

public abstract class CheckFtp extends CheckISeries {
    /**
     * Written to the local upload file, and expected back as the start of the first line of the
     * downloaded file.
     */
    private static final String TESTSTRING = "Consul Test";
    /**
     * Name of both the QSYS file and its member, and prefix of the two local file names.
     */
    private String filename = "CONSULTEST";
    /**
     * Chooses AUTH TLS FTP over plain FTP. When false, doCheck also applies the rule on insecure
     * connections.
     */
    private boolean isSecure = true;
    /**
     * Passed to the FTP connection factory, and selects TYPEFTPPASSIVE or TYPEFTPACTIVE when
     * availability is recorded.
     */
    private boolean isPassive = true;
    /**
     * Used only in result and debug messages.
     */
    private String connectionType = "not set";

    /**
     * Creates a new <tt>CheckFtp</tt>.
     */
    public CheckFtp() {
        super("Check Ftp", "Checks whether the ftp service is running.", false, CheckISeries.SECURESHOULDBEUSED);
    }

    /* (non-Javadoc)
     * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(java.lang.String, java.lang.String, char[], nl.cyrofen.iseries.validator.ConnectionProperties)
     */
    public void doCheck(String host, String user, char[] password, ConnectionProperties connectionProperties) {
        boolean ftpGoingWell = true;
        boolean checkSkipped = false;
        // These are relative names, so both files land in the working directory; with filename
        // CONSULFTP they are CONSULFTPtest.out and CONSULFTPtest.in.
        String localUploadFile = filename + "test.out";
        String localDownloadFile = filename + "test.in";

        // When the connection fails, getConnection has already set the failure message, the passed
        // flag and the run flag.
        AS400 system = getConnection(host, user, password, connectionProperties);
        ftpGoingWell = (system != null);

        // Plain FTP is not tried when the connection properties forbid insecure connections. The
        // check is then marked as skipped, which later makes setDidRun false.
        if (!isSecure && ftpGoingWell && !connectionProperties.allowInsecureConnection()) {
            setCheckPassed(false);
            setResultMessage("Unable to determine whether the " + connectionType + " is running, because" +
                    " insecure connections are not allowed.");
            ftpGoingWell = false;
            checkSkipped = true;
        }

        // The local file is written before the remote member is created, so a local write failure
        // leaves the host untouched.
        ftpGoingWell = ftpGoingWell && createLocalFile(localUploadFile);

        /* -------------------------------------------
         *  prepare file member to FTP to
         * -------------------------------------------
         */
        String remotePath = null;
        // remotePath stays null when no library is found or the member cannot be created, and that
        // null skips both transfers below.
        if (ftpGoingWell) remotePath = createRemoteFile(system, user, filename);

        /* -------------------------------------------
         *   Test: FTP local file up to remote QSYS.LIB system
         * -------------------------------------------
         */
        ftpGoingWell = remotePath != null && sendFileByFtp(host, user, password, localUploadFile, remotePath, system);

        /* -------------------------------------------
         *   Test: FTP remote file from QSYS.LIB system to local
         * -------------------------------------------
         */
        ftpGoingWell = ftpGoingWell && retrieveFileByFtp(host, user, password, localDownloadFile, remotePath, system)
                && checkReceivedFile(TESTSTRING, localDownloadFile);

        /* -------------------------------------------
         *  Wrap Up
         * -------------------------------------------
         */
        if (ftpGoingWell) {
            // Only the success message is set here. Each failed stage has already set its own
            // message, and the later stages do not run, so nothing overwrites it.
            setResultMessage("The " + connectionType + " service is running.");
            debug("test passed");
        }

        // Cleanup runs on every path; deleting a local file that was never written only logs that
        // it could not be deleted.
        cleanUpLocalFile(localDownloadFile);
        cleanUpLocalFile(localUploadFile);
        // Remote cleanup needs both a connection and a known path. It removes the member and then
        // the file that holds it.
        if (system != null && (remotePath != null)) cleanUpRemoteFile(system, remotePath);

        // A skipped insecure check is reported as not run, while a failed connection still counts
        // as run because getConnection set that flag.
        setDidRun(!checkSkipped);
        setCheckPassed(ftpGoingWell);
        // Availability is recorded on failure too, as false, keyed by passive or active and by the
        // security flag. For example, a failed plain active check records false for TYPEFTPACTIVE
        // with secure false.
        connectionProperties.setAvailable(ftpGoingWell, isPassive ? CheckISeries.TYPEFTPPASSIVE : CheckISeries.TYPEFTPACTIVE, isSecure);
    }

    /**
     * Creates a remote file in which the FTP test will write the
     * data.
     */
    private String createRemoteFile(AS400 system, String user, String filename) {
        // Returns the full QSYS path of a member that is ready to receive the upload, or null when
        // no library exists or creating the member failed.
        String remotePath = null;
        QSYSObjectPathName pathName = determineRemotePath(system, user, filename);
        if (pathName != null) {
            remotePath = pathName.getPath();
            // Anything left at this path from an earlier run is deleted before the file and member
            // are created again.
            cleanUpRemoteFile(system, remotePath);
            if (!prepareFileToRetrieve(remotePath, new SequentialFile(system, remotePath))) remotePath = null;
        }
        return remotePath;
    }

    private QSYSObjectPathName determineRemotePath(AS400 system, String user, String filename) {

        QSYSObjectPathName path;
        // QSYS names are upper case, so user "tester" is looked up as /QSYS.LIB/TESTER.LIB/.
        boolean libExists = new IFSJavaFile(system, "/QSYS.LIB/" + user.toUpperCase() + ".LIB/").exists();

        if (libExists) {
            // The file and member share one name; filename CONSULFTP gives
            // /QSYS.LIB/TESTER.LIB/CONSULFTP.FILE/CONSULFTP.MBR.
            path = new QSYSObjectPathName(user.toUpperCase(), filename, filename, "MBR");
        }
        else {
            // QGPL is the fallback when the user has no library of the same name.
            if (new IFSJavaFile(system, "/QSYS.LIB/QGPL.LIB/").exists()) {
                path = new QSYSObjectPathName("QGPL", filename, filename, "MBR");
            }
            else {
                // A null path makes createRemoteFile return null, which stops the check before any
                // transfer.
                path = null;
                setResultMessage("Unable to find a library (" + user.toUpperCase() + ", QGPL)" +
                    " on the remote machine to ftp to.");
            }
        } // else lib does not exist

        return path;
    }

    private boolean createLocalFile(String fileToUpload) {
        //Create local test file
        boolean creationSuccesfull = true;
        // try-with-resources closes the writer even when the write fails; a failure is reported
        // through the message and a false return.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(fileToUpload)))) {
            out.write(TESTSTRING);
        }
        catch (IOException e) {
            setResultMessage("Unable to create localfile " + fileToUpload + " for " + connectionType + ".");
            creationSuccesfull = false;
        }
        return creationSuccesfull;
    }

    private AS400 getConnection(String host, String user, char[] password, ConnectionProperties connectionProperties) {
        // Unlike the other helpers, this one also marks the check as run, since nothing further
        // can happen without a connection.
        AS400 system = connectionProperties.connection(host, user, password, (getSslLevel() == CheckISeries.SECURESHOULDBEUSED));

        if (system == null) {
            setCheckPassed(false);
            setResultMessage("Unable to determine the " + connectionType +
                    " service is running on " + host +
                    " due to " + connectionProperties.getErrorMsg() + ".");
            setDidRun(true);
        }

        return system;
    }

    private boolean checkReceivedFile(String expectedString, String localFileToRead) {
        String readString = null;
        boolean testPassed = true;
        try (BufferedReader in = new BufferedReader(new FileReader(localFileToRead))) {
            // Only the first line is read, and only its first expectedString.length() characters
            // are compared, so trailing text on that line still passes: "Consul Test   " is read
            // as "Consul Test".
            String line = in.readLine();
            // a missing or short line is reported as a content mismatch
            readString = (line != null && line.length() >= expectedString.length())
                    ? line.substring(0, expectedString.length()) : line;
            debug("read local file " + localFileToRead);
            // The seed record "Consul" written by prepareFileToRetrieve differs from TESTSTRING,
            // so getting back the member's original content instead of the uploaded one fails
            // here.
            if (!expectedString.equals(readString)) {
                testPassed = false;
                setResultMessage("The " + connectionType + " service is not running correctly: the " +
                        "received content is diffent than expected (actual: <" +
                        readString + ">, expected <" + expectedString + ">).");

                debug("received file contains <" +
                        readString + "> while expecting <" + expectedString +
                        ">. Test failed.");
            }
            else {
                debug("Received file contains the data that was expected.");
            }
        }
        catch (IOException e) {
            // Read errors, including a download file that does not exist, fail the test, and the
            // message gives the file's absolute path.
            testPassed = false;
            setResultMessage("The " + connectionType + " service is not running: " +
                    "unable to read the " + "retreived file " + new File(localFileToRead).getAbsolutePath() + " (" +
                    e.getMessage() + ").");
        }
        return testPassed;
    }

    /**
     * Uploads the local file over the member at remoteUploadFile using a connection of its own,
     * which the finally block disconnects whenever one was made. Any failure returns false after
     * setting the result message.
     */
    boolean sendFileByFtp(String host, String user, char[] password,
            String localUploadFile, String remoteUploadFile, AS400 system) {
        String result;

        // Test: FTP local file up to remote QSYS.LIB system.
        debug("Trying to connect to the ftp service for sending the file.");
        boolean success = true;

        // The path is split at its last slash: .../CONSULFTP.FILE/CONSULFTP.MBR gives the folder
        // .../CONSULFTP.FILE and the name CONSULFTP.MBR.
        String remoteUploadFileName = remoteUploadFile.substring(remoteUploadFile.lastIndexOf("/") + 1);
        String remoteUploadFolder = remoteUploadFile.substring(0, remoteUploadFile.lastIndexOf("/"));

        FTPConnection conn = null;
        try {
            conn = createFtpConnection(host, user, password);
            // createFtpConnection reports its reason only in debug output, so a general message is
            // set here.
            if (conn == null) {
                result = "Unable to create a " + connectionType + " connection " +
                        " for sending the test file.";
                setResultMessage(result);
                return false;
            }

            FTPFile localFlatLibFTPFile = new FTPFile(new File(localUploadFile));
            FTPFile remoteQSYSFileFile = new FTPFile(remoteUploadFile, false);

            // upload file
            debug("trying to store file " + new File(localUploadFile).getAbsolutePath() + " local as " + remoteUploadFile + ".");
            // Existence is checked through the Toolbox connection, not over FTP; a missing member
            // fails the upload without any transfer.
            if (new IFSJavaFile(system, remoteUploadFile).exists()) {
                conn.changeDirectory(remoteUploadFolder);
                debug("changed to " + remoteUploadFolder);
                conn.setTransferType(false);
                conn.uploadFile(localFlatLibFTPFile, remoteQSYSFileFile);
                debug("Successfully uploaded file: " + remoteUploadFile + ".");
            }
            else {
                result = "Unable to upload " +
                        remoteUploadFileName + " into " +
                        remoteUploadFolder + " for the " + connectionType +
                        " service, because " + remoteUploadFolder +
                        " does not exist.";
                setResultMessage(result);
                success = false;
            }
        }
        catch (Exception e) {
            // Any exception from the directory change or the upload ends here, and the finally
            // block still disconnects.
            result = "Unable to upload " +
                    remoteUploadFileName + " into " +
                    remoteUploadFolder + " (" +
                    e.getMessage() + ") for the " + connectionType + " service.";
            setResultMessage(result);
            success = false;
        }
        finally {
            if (conn != null) {
                conn.disconnect();
                debug("closed connection.");
            }
        }
        return success;
    }

    private boolean retrieveFileByFtp(String host, String user, char[] password,
            String localDownloadFile, String remoteUploadFile, AS400 system) {
        // Same as sendFileByFtp but for the download into localDownloadFile, again on a fresh
        // connection.
        boolean success = true;

        // Test: FTP remote file from QSYS.LIB system to local
        debug("Trying to connect to the ftp service for retrieving the test file.");
        String remoteDownloadFolder = remoteUploadFile.substring(0, remoteUploadFile.lastIndexOf("/"));
        String remoteDownloadFileName = remoteUploadFile.substring(remoteUploadFile.lastIndexOf("/") + 1);

        FTPConnection conn = null;
        try {
            conn = createFtpConnection(host, user, password);
            if (conn == null) {
                setResultMessage("Unable to create a " + connectionType + " connection " + "for sending the test file.");
                return false;
            }

            FTPFile localFlatLibFTPFile = new FTPFile(
                new File(localDownloadFile));
            FTPFile remoteQSYSFileFile = new FTPFile(remoteUploadFile, false);

            // download file
            debug("trying to get file: " + remoteUploadFile + " as " +
                    new File(localDownloadFile).getAbsolutePath() + " local.");

            // Uses the same Toolbox existence check as the upload before downloading.
            if (new IFSJavaFile(system, remoteUploadFile).exists()) {
                conn.changeDirectory(remoteDownloadFolder);
                debug("changed to " + remoteDownloadFolder);

                conn.setTransferType(false);

                conn.downloadFile(remoteQSYSFileFile, localFlatLibFTPFile);
                debug("Successfully received file: " + remoteDownloadFileName + ".");
            }
            else {
                String result = "Unable to download " + remoteDownloadFolder +
                        " to " + remoteDownloadFileName + " for the " + connectionType +
                        " service, because " + remoteDownloadFolder + " does not exist.";
                setResultMessage(result);
                success = false;
            }
        }
        catch (Exception e) {
            setResultMessage("Unable to download " +
                    remoteDownloadFolder + " to " +
                    remoteDownloadFileName + " (" + e.getMessage() +
                    ") for the " + connectionType + " service.");

            // Returns at once, but the finally block below still runs and disconnects.
            return false;
        }
        finally {
            if (conn != null) {
                conn.disconnect();
                debug("closed connection.");
            }
        }

        return success;
    }

    private FTPConnection createFtpConnection(String host, String user,
            char[] password) {
        FTPConnection con;
        try {
            // Port 21 is fixed. Secure mode uses explicit AUTH TLS on that port, and the passive
            // or active choice comes from isPassive. The char[] password is turned into a String
            // here.
            con = FTPConnectionFactory.getInstance(host, 21, user, new String(password), isSecure ? FTPConnection.AUTH_TLS_FTP_CONNECTION : FTPConnection.FTP_CONNECTION, isPassive);
        }
        catch (ConfigurationException e1) {
            debug("Create FTP connection: Unknown configuration error occured: " + e1.getMessage() + ".");
            return null;
        }

        // Every connect failure returns null after a debug line, so callers learn only that no
        // connection was made.
        try {
            con.connect();
        }
        catch (NotConnectedException e2) {
            debug("Create FTP connection: Not connected to " + host + ": " + e2.getMessage() + ".");
            return null;
        }
        catch (AuthenticationNotSupportedException e2) {
            debug("Create FTP connection: Authentication is not supported: " + e2.getMessage() + ".");
            return null;
        }
        catch (Exception e2) {
            debug("Create FTP connection: Connect failed: " + e2.getMessage() + ".");
            return null;
        }
        debug("Connected to " + host + " using " + (isSecure ? "secure" : "plain") + " ftp as " + user + ".");

        try {
            // If the transfer type cannot be set, the open connection is closed before null is
            // returned, so callers never get a half-prepared connection.
            con.setTransferType(true);
        }
        catch (Exception e3) {
            debug("Create FTP connection: Unable to switch to binary mode: "
                    + e3.getMessage() + ".");
            con.disconnect();
            return null;
        }

        return con;
    }

    private boolean prepareFileToRetrieve(String remoteUploadFile,
            SequentialFile member) {
        int commitLevel = 3;

        debug("Creating remote file " + remoteUploadFile);
        boolean creationSuccesfull;
        try {
            // Creates the file and member with a record length of 128 and type *DATA;
            // createRemoteFile has already deleted any earlier copy at this path.
            member.create(128, "*DATA", "Testfile for Consul Insight.");
            debug("Remote file member" + remoteUploadFile + " created.");
            member.open(2, 0, commitLevel);
            debug("Remote file member" + remoteUploadFile + " opened for writing");
            // The new record takes its layout from the file's record format; field 0 gets the seed
            // text "Consul".
            Record rec = member.getRecordFormat().getNewRecord();

            // Write first record.
            rec.setField(0, "Consul");
            member.write(rec);

            debug("Writing the teststring.");
            // The member is closed before any FTP access to it.
            member.close();

            debug("Closed file.");
            creationSuccesfull = true;
        }
        catch (AS400SecurityException e) {
            // Each failure below also marks the check failed and returns false, so
            // createRemoteFile returns null and no transfer runs.
            setCheckPassed(false);
            setResultMessage("Unable to determine whether the " + connectionType +
                    " is running, because" + " not allowed to create file " +
                    remoteUploadFile + " (" + e.getMessage() + ").");
            debug(e.getStackTrace());
            creationSuccesfull = false;
        }
        catch (IOException e) {
            setCheckPassed(false);
            setResultMessage("Unable to determine whether the " + connectionType +
                    " is running, because an error occured while creating file " +
                    remoteUploadFile + " (" + e.getMessage() + ").");
            debug(e.getStackTrace());
            creationSuccesfull = false;
        }
        catch (AS400Exception e) {
            setCheckPassed(false);
            setResultMessage("Unable to determine whether the " + connectionType +
                    " is running, because an exception occurred" +
                    " while creating file " +
                    remoteUploadFile + " (" + e.getMessage() + ").");
            debug(e.getStackTrace());
            creationSuccesfull = false;
        }
        catch (InterruptedException e) {
            setCheckPassed(false);
            setResultMessage("Unable to determine whether the " + connectionType +
                    " is running, because the test was interrupted " +
                    "while creating file " +
                    remoteUploadFile + " (" + e.getMessage() + ").");
            debug(e.getStackTrace());
            creationSuccesfull = false;
        }
        return creationSuccesfull;
    }

    private void cleanUpLocalFile(String fileToClean) {
        // The delete result is only logged, so a leftover file does not change the check's
        // outcome.
        if (new File(fileToClean).delete())
            debug("local file " + fileToClean + " is deleted.");
        else
            debug("local file " + fileToClean + " could NOT be deleted.");
    }

    private void cleanUpRemoteFile(AS400 system, String remoteFileToClean) {
        // Deletes the member first and then the file object that held it, found from the same path
        // without its last segment. Each step only logs when there is nothing to delete.
        IFSJavaFile file = new IFSJavaFile(system, remoteFileToClean);
        
        if (file.exists()) {
            if (file.delete())
                debug("remote file member " + remoteFileToClean + " is deleted.");
            else
                debug("remote file member " + remoteFileToClean + " could NOT be deleted.");
        }
        else {
            debug("remote file member " + remoteFileToClean + " did not exist.");
        }

        // For example, .../TESTER.LIB/CONSULFTP.FILE/CONSULFTP.MBR becomes
        // .../TESTER.LIB/CONSULFTP.FILE.
        remoteFileToClean = remoteFileToClean.substring(0, remoteFileToClean.lastIndexOf("/"));
        
        file = new IFSJavaFile(system, remoteFileToClean);

        if (file.exists()) {
            if (file.delete())
                debug("remote file " + remoteFileToClean + " is deleted.");
            else
                debug("remote file " + remoteFileToClean + " could NOT be deleted.");
        }
        else {
            debug("remote file " + remoteFileToClean + " did not exist.");
        }
    }

    /**
     * The FTP settings are read by doCheck, so subclasses set them in their constructors, before
     * any check runs.
     */
    protected void setPassive(boolean isPassive) {
        this.isPassive = isPassive;
    }

    protected void setSecure(boolean isSecure) {
        this.isSecure = isSecure;
    }

    /**
     * Used as the QSYS file and member name, so it must fit the ten-character limit on object
     * names.
     */
    protected void setFilename(String filename) {
        this.filename = filename;
    }

    protected void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }
}
