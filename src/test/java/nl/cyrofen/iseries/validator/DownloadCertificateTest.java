/*
 * Checks that downloading the host's certificate from the main window fills a trust store, and
 * that this store makes a secure collect run succeed. A secure sign-on is first shown to fail. A
 * download whose plain-connection question is cancelled must report that it could not connect, and
 * an accepted one must write a PKCS12 store with a "localhost" entry. That store is copied into a
 * temporary run folder beside a props file and used by CollectAuditJournalTest.collect. After each
 * test the store is deleted and the trustStore system property cleared, so trust does not carry
 * over into the next test.
 */
package nl.cyrofen.iseries.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.as400.access.SecureAS400;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.swing.JFrame;

import nl.cyrofen.iseries.collect.CollectAuditJournalTest;

import org.junit.After;
import org.junit.Test;

import standin.ibmi.TestHost;

public class DownloadCertificateTest {

    /**
     * The file the download writes to, found through RetrieveSslKeyAction's own lookup so that the
     * assertions and the cleanup use the same path.
     */
    private final File trustStore = new RetrieveSslKeyAction(null, null).findTrustStore();

    @After
    public void removeTrustStore() throws Exception {
        trustStore.delete();
        System.clearProperty("javax.net.ssl.trustStore");
        Gui.closeAll();
    }

    /**
     * Runs one download as QSECOFR and answers the plain-connection question with the given
     * button; non-empty results and a re-enabled download button together mark the end of the
     * work.
     */
    private static String download(JFrame frame, String answer) throws Exception {
        Gui.click(Gui.button(frame, "Download certificate"));
        Container dialog = Gui.window("Download from localhost");
        Gui.type(Gui.field(dialog, 0), "QSECOFR");
        Gui.type(Gui.field(dialog, 1), TestHost.QSECOFR_PASSWORD);
        Gui.click(Gui.button(dialog, "Download"));
        Gui.click(Gui.button(Gui.window("Use plain connection?"), answer));
        Gui.waitFor("the download", () -> !Gui.results(frame).trim().isEmpty()
                && Gui.button(frame, "Download certificate").isEnabled());
        return Gui.results(frame);
    }

    @Test
    public void theDownloadedCertificateMakesSecureConnectionsWork() throws Exception {
        Gui.hostWithAuditing("collect6");
        try {
            new SecureAS400("localhost", "TCIM", "collect6").validateSignon();
            fail("a secure sign-on without the host's certificate");
        } catch (IOException refused) {
            // the JVM does not trust the host yet
        }
        ISeriesValidator.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("iSeries Validator");
        Gui.type(Gui.field(frame, 0), "localhost");
        String cancelled = download(frame, "Cancel");
        assertTrue(cancelled, cancelled.contains("Unable to connect to localhost"));

        String results = download(frame, "OK");
        assertTrue(results, results.contains(" - issuer name: CN=localhost, O=IBM i stand-in host."));
        assertTrue(results, results.contains("Successfully written key to truststore " + trustStore.getAbsolutePath()));
        // Loading with a null password reads the store without checking its integrity.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            store.load(in, null);
        }
        assertTrue(store.isCertificateEntry("localhost"));

        // The log folder sits beside run, reached as run/../log, where the collect run writes
        // iSeries_18.1.100.log.
        File run = new File(Files.createTempDirectory("secure").toFile(), "run");
        run.mkdir();
        new File(run, "../log").mkdir();
        Files.copy(trustStore.toPath(), new File(run, "iSeries.trustStore").toPath());
        try (FileWriter props = new FileWriter(new File(run, "18.1.100.props"))) {
            props.write("SystemName=localhost\n");
        }
        // Exit code 0 is expected; the log checks below confirm that iSeries.trustStore in the run
        // folder was the trust store used.
        assertEquals(0, CollectAuditJournalTest.collect(run, "out.txt", "TCIM", "collect6", "DEL:USER SWITCH:SYSTEM",
                "FTP:SSL COMMAND:SSL", "18.1.100.props"));
        String log = new String(Files.readAllBytes(new File(run, "../log/iSeries_18.1.100.log").toPath()));
        assertTrue(log, log.contains("Using trustStore iSeries.trustStore"));
        assertTrue(log, log.contains("Collected file from the iseries machine successfully"));
    }
}
