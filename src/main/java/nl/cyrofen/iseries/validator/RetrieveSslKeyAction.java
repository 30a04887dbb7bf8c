package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400FTP;
import com.ibm.as400.access.IFSJavaFile;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.AbstractAction;

import nl.cyrofen.cea.logging.SimpleLogger;

/**
 *  Takes care of the installation of the certificate needed.
 */
public class RetrieveSslKeyAction extends AbstractAction
{
  private static final String I_SERIES_TRUSTSTORE = "../run/iSeries.trustStore";
  private static final String I_SERIES_TRUSTSTORE_LOCAL = "iSeries.trustStore";
  private static final String CACERT = "/qibm/userdata/icss/Cert/Download/CertAuth/CA.CACRT";
  private static final char[] KEYSTOREPASS = "KEYSTORE_PASSWORD".toCharArray();

  private Credentials creds = null;
  private ISeriesValidatorUI ui;

  /**
   * Create a new extractor to be used with the login panel
   *
   * @param creds the credentials to use
   * @param ui used for logging purposes and setting + resetting the cursor
   */
  public RetrieveSslKeyAction(Credentials creds, ISeriesValidatorUI ui)
  {
    super("Retrieve SSL Key");

    this.creds = creds;
    this.ui = ui;

    putValue("ShortDescription","Retrieve SSL Key");
    putValue("LongDescription","Retrieve SSL Key");
  }

  /**
   * Called when the retrieve button is pressed.
   *
   * @param e the event of the button press
   */
  public void actionPerformed(ActionEvent e)
  {
    ui.clearLog();
    ui.setBusy(true);

    //connect make sure we can make an unencrypted connection
    //to the as400 (needed for retrieving the ssl certificate)
    ConnectionProperties connProp = new ConnectionProperties(this.ui,
			    new SimpleLogger(System.out));
    // The plain connection is only needed to download the CA certificate. After that, connections
    // can use SSL with the truststore written here.
    connProp.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
    connProp.setAvailable(false, CheckISeries.TYPEREMOTECOMMAND, true);
    // Nothing connects unless the user accepts the plain connection. Declining leaves as4 null and
    // logs the connection error below.
    boolean connectUnsecure = connProp.allowInsecureConnection(
		    "This will use a plain connection (required once).\n" +
		    "The certificate is needed to make secure connections");

    AS400 as4 = null;
    if (connectUnsecure)
    {
      as4 = connProp.connection(
		      creds.getHostName(),creds.getAdminUserName(),
                      creds.getAdminPassword(), false);
    }

    if (as4 == null) //connection not established
    {
      ui.logError("Unable to connect to " +
		    creds.getHostName());
    }
    else
    {
      IFSJavaFile cert = new IFSJavaFile(as4, CACERT);

      //check if the certificate is available
      if (cert.exists())
      {
        try
        {
        //retrieve the ssl key from the iSeries machine (ftp)
        //put it in a file here locally
	      String localFile = creds.getHostName() + ".CACRT";

        if (ftpFromHost(as4, CACERT, localFile))
        {
          Certificate certificate;
          // The stream is closed before the certificate is used, so the file can be deleted later.
          try (FileInputStream certStream = new FileInputStream(localFile))
          {
            certificate = readCertificate(certStream);
          }

	  File trustStore = findTrustStore();
	  // The host name is the alias, so running again for the same host replaces its earlier entry
	  // instead of adding one.
	  if (addToKeyStore(trustStore, KEYSTOREPASS, creds.getHostName(), certificate))
	  {
	    String storePath = trustStore.getAbsolutePath();
	    //set as truststore for future connection
	    System.setProperty("javax.net.ssl.trustStore", storePath);

	    //no longer needed, so delete it
	    new File(localFile).delete();
	    ui.logSuccess("Successfully written key to truststore " +	storePath + ".");
	  }
        }
        else
        {
          ui.logError("Unable to download SSL Certifciate from " +
                                creds.getHostName());
        }
        }
          catch (IOException ioe)
        {
          ui.logError("Problem with I/O occurred (" +
                             ioe.getMessage() + ")");
        }
        catch(CertificateException ce)
        {
          ui.logError("Problem with the certificate occurred (" +
                             ce.getMessage() + ")");
        }
      }
      else
      {
        ui.logError("No SSL Certifciate available on " +
                           creds.getHostName());
      }
    }
    ui.setBusy(false);
    connProp.disableConnection(creds.getHostName(),creds.getAdminUserName());
  }

  //downloads a file (binary) from the host through ftp
  protected boolean ftpFromHost(AS400 as4, String hostFile, String localFile) throws
          IOException
  {
    AS400FTP ftp = new AS400FTP(as4);

    //set data transfer mode to binary
    ftp.setDataTransferType(AS400FTP.BINARY);

    //get the file
    boolean done;
    try
    {
      done = ftp.get(hostFile, localFile);
    }
    finally
    {
      //close the connection
      ftp.disconnect();
    }

    //see if it worked
    if (done)
    {
      return true;
    }

    return false;
  }

  /**
   * Adds the certificate to the given keyStore.
   *
   * @param keyStoreFile the file where to load/store the keystore from
   * @param keyStorePass the password of the KeyStore
   * @param host the host the certificate is for
   * @param certificate the certifciate to add to the KeyStore file
   * @return true if it was added succesfully, otherwise a message
   *      is displayed and false is returned
   */
  public boolean addToKeyStore(File keyStoreFile, char[] keyStorePass, String host, Certificate certificate)
  {
    boolean done = true;

    try
    {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

      if (keyStoreFile.exists())
      {
        try (FileInputStream fis = new FileInputStream(keyStoreFile))
        {
          ks.load(fis, keyStorePass);
        }
      }
      else
      {
        // A null stream creates an empty keystore, used when no truststore file exists yet.
        ks.load(null, keyStorePass);
      }

      ks.setCertificateEntry(host, certificate);

      // Save the new keystore contents

      // write the file only once the whole keystore is stored
      ByteArrayOutputStream stored = new ByteArrayOutputStream();
      ks.store(stored, keyStorePass);
      try (FileOutputStream out = new FileOutputStream(keyStoreFile))
      {
        stored.writeTo(out);
      }
    }
    catch (Exception e)
    {
      done = false;
      ui.logError("Unable to store certificate (" + e.getMessage() + ").");
    }

    return done;
  }

  /**
   * Reads a certificate from a feed (e.g. certificate file)
   *
   * @param is the stream to read the certificate from
   * @return the read certificate
   */
  Certificate readCertificate(InputStream is) throws CertificateException
  {
    //read the certificate
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The cast holds because the factory was created for X.509.
    X509Certificate realCert = (X509Certificate)cf.generateCertificate(is);

    //get certificate information
    ui.logMessage("Reading certificate:");
      Date createDate = realCert.getNotBefore();
      Date invalidDate = realCert.getNotAfter();
      ui.logMessage(" - valid from " + createDate + " to " + invalidDate);

      Principal p = realCert.getIssuerDN();
      ui.logMessage(" - issuer name: " + p.getName() + ".");

      p = realCert.getSubjectDN();
      ui.logMessage(" - subject name: " + p.getName() + ".");

    return realCert;
  }

  /**
   * Determines the location for the certificate.
   *
   * @return the file to use for the keystore
   */
  File findTrustStore()
  {
    // Prefers the run directory next to the working directory when it exists, otherwise uses the
    // working directory itself.
    if (new File("../run/").exists())
    {
      return new File(I_SERIES_TRUSTSTORE);
    }
    return new File(I_SERIES_TRUSTSTORE_LOCAL);
  }
}
