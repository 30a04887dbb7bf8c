package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;

import org.ftp4che.FTPConnection;
import org.ftp4che.FTPConnectionFactory;
import org.ftp4che.util.ftpfile.FTPFile;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * plain FTP get from the stand-in host through ftp4che, signed on as the
 * user of the AS400 object.
 */
public class AS400FTP {

    public static final int BINARY = 2;

    private final AS400 system;
    private int dataTransferType = BINARY;
    private FTPConnection connection;

    public AS400FTP(AS400 system) {
        this.system = system;
    }

    public void setDataTransferType(int type) throws IOException {
        dataTransferType = type;
    }

    /** Downloads a file of the host into a local file. */
    public boolean get(String hostFile, String localFile) throws IOException {
        try {
            connection = FTPConnectionFactory.getInstance(system.getSystemName(), 21,
                    system.getUserId(), system.getPassword(), FTPConnection.FTP_CONNECTION, true);
            connection.connect();
            connection.setTransferType(dataTransferType == BINARY);
            connection.downloadFile(new FTPFile(hostFile, false), new FTPFile(new File(localFile)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
