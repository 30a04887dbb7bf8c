/*
 * Checks the main window's button states, the length limits of its fields, the exit confirmation
 * and the debug log. enabled reads the three action buttons together and the tests compare them as
 * Arrays.toString text, so a failure shows all three states at once. Windows are disposed after
 * each test.
 */
package nl.cyrofen.iseries.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nl.cyrofen.cea.logging.NullLogger;

import org.junit.After;
import org.junit.Test;

public class ValidatorWindowTest {

    @After
    public void closeWindows() throws Exception {
        Gui.closeAll();
    }

    /**
     * The order is Download certificate, Configure auditing, Check collect.
     */
    private static boolean[] enabled(Container frame) {
        return new boolean[] {Gui.button(frame, "Download certificate").isEnabled(),
            Gui.button(frame, "Configure auditing").isEnabled(), Gui.button(frame, "Check collect").isEnabled()};
    }

    @Test
    public void buttonsNeedASystemNameAndNoDownloadWhileInsecureIsAllowed() throws Exception {
        ISeriesValidator.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("iSeries Validator");
        // Without a host name all three are disabled and a host enables them all; allowing
        // insecure connections disables only the download, and toggling back or clearing the host
        // restores the earlier states.
        assertEquals("[false, false, false]", java.util.Arrays.toString(enabled(frame)));
        Gui.type(Gui.field(frame, 0), "localhost");
        assertEquals("[true, true, true]", java.util.Arrays.toString(enabled(frame)));
        AbstractButton insecure = Gui.button(frame, "Allow insecure connections");
        SwingUtilities.invokeAndWait(insecure::doClick);
        assertEquals("[false, true, true]", java.util.Arrays.toString(enabled(frame)));
        SwingUtilities.invokeAndWait(insecure::doClick);
        assertEquals("[true, true, true]", java.util.Arrays.toString(enabled(frame)));
        Gui.type(Gui.field(frame, 0), "");
        assertEquals("[false, false, false]", java.util.Arrays.toString(enabled(frame)));
    }

    @Test
    public void userAndPasswordHoldTenCharactersAndNothingWorksWhileBusy() throws Exception {
        // Built directly rather than through main, so the test holds the gui object and can call
        // setBusy and the getters.
        ISeriesValidatorGui gui = new ISeriesValidatorGui(
                new ISeriesValidatorWorker(new CheckEsProperties(), new NullLogger()));
        JFrame frame = (JFrame) Gui.window("iSeries Validator");
        // Twelve and fifteen characters are typed and ten are kept of each: "ABCDEFGHIJKL" comes
        // back as "ABCDEFGHIJ".
        Gui.type(Gui.field(frame, 1), "ABCDEFGHIJKL");
        Gui.type(Gui.field(frame, 2), "secret-password");
        assertEquals("ABCDEFGHIJ", gui.getCollectUserName());
        assertEquals("secret-pas", new String(gui.getCollectPassword()));
        Gui.type(Gui.field(frame, 0), "localhost");
        // setBusy runs on the event thread; while busy, the buttons and the host field are
        // disabled even though a host name is set.
        SwingUtilities.invokeAndWait(() -> gui.setBusy(true));
        assertEquals("[false, false, false]", java.util.Arrays.toString(enabled(frame)));
        assertFalse(Gui.field(frame, 0).isEnabled());
        SwingUtilities.invokeAndWait(() -> gui.setBusy(false));
        assertEquals("[true, true, true]", java.util.Arrays.toString(enabled(frame)));
        assertTrue(Gui.field(frame, 0).isEnabled());
    }

    @Test
    public void exitAsksFirst() throws Exception {
        ISeriesValidator.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("iSeries Validator");
        // click returns at once, so the test can answer the modal confirmation.
        Gui.click(Gui.button(frame, "Exit"));
        Container question = Gui.window("Confirm exit");
        Gui.click(Gui.button(question, "No"));
        Gui.waitFor("the question to close", () -> !question.isShowing());
        assertTrue(frame.isShowing());
    }

    @Test
    public void aDebugFileMakesACrmLog() throws Exception {
        // Both files sit in the working directory; the debug file exists before main starts, and
        // the log is read right after main returns.
        File debug = new File("iSeries.debug");
        File log = new File("iSeries-validator.log");
        debug.createNewFile();
        try {
            ISeriesValidator.main(new String[0]);
            String text = new String(Files.readAllBytes(log.toPath()));
            // The log must start with the logger's creation entry and later hold the debug entry;
            // the fixed header text in the pattern is compared literally.
            assertTrue(text, text.matches("(?s)<\\d{8} [0-9:]{8} utc> P1585M1582V0\\.0\\.27\\.0L\\d+A7S0:Created CrmLogger.*"
                    + "A7S0:Debug enabled for the Validator\\s+.*"));
        } finally {
            // Both files are deleted even when the assertion fails, so later runs do not start
            // with the debug file present.
            debug.delete();
            log.delete();
        }
    }
}
