/*
 * Drives the iSeries Validator window against the test host, runs its Check collect and reads the
 * verdict from the results text. Windows are closed after every test, so the next test finds only
 * its own.
 */
package nl.cyrofen.iseries.validator;

import static org.junit.Assert.assertTrue;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import standin.ibmi.TestHost;

public class CheckCollectTest {

    @After
    public void closeWindows() throws Exception {
        Gui.closeAll();
    }

    /** Starts the window, fills it in and runs Check collect; answers the administrator dialog. */
    static String checkCollect(String user, String password, boolean insecure, boolean answerAdministrator)
            throws Exception {
        ISeriesValidator.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("iSeries Validator");
        Gui.type(Gui.field(frame, 0), "localhost");
        Gui.type(Gui.field(frame, 1), user);
        Gui.type(Gui.field(frame, 2), password);
        if (insecure) {
            SwingUtilities.invokeAndWait(Gui.button(frame, "Allow insecure connections")::doClick);
        }
        Gui.click(Gui.button(frame, "Check collect"));
        if (answerAdministrator) {
            Container administrator = Gui.window("Check on localhost");
            Gui.type(Gui.field(administrator, 1), TestHost.QSECOFR_PASSWORD);
            Gui.click(Gui.button(administrator, "check"));
        }
        Gui.waitFor("the verdict", () -> Gui.results(frame).contains("with the iSeries Remote event source"));
        return Gui.results(frame);
    }

    @Test
    public void collectUserOnAConfiguredSystemIsCompatible() throws Exception {
        Gui.hostWithAuditing("collect1");
        String results = checkCollect("TCIM", "collect1", true, true);
        // The secure remote command check only warns: the verdict still says compatible, and the
        // suggested mode uses regular commands.
        assertTrue(results, results.contains("WARN:\tSecure Remote Command Service is not running."));
        assertTrue(results, results.contains("PASS:\tThe CCSID 273 is supported."));
        assertTrue(results, results.contains("PASS:\tThe OS Level 7.3m0 is supported"));
        assertTrue(results, results.contains("PASS:\tThe Journal Management is configured correctly"));
        assertTrue(results, results.contains("PASS:\tThe user can be used for collecting."));
        assertTrue(results, results.contains("PASS:\tThe passive secure ftp service is running."));
        assertTrue(results, results.contains("PASS:\tThe timezone is defined as CET (CEST)."));
        assertTrue(results, results.contains("\"FTP:SSL MODE:PASSIVE COMMAND:REGULAR\""));
        assertTrue(results, results.endsWith("This system is compatible with the iSeries Remote event source"));
    }
}
