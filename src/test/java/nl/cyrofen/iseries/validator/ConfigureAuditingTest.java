/*
 * Drives the "Configure auditing" dialog of the validator's main window against a freshly
 * restarted test host, then checks the host's state directly over a QSECOFR connection. The main
 * window is opened once per test by configure, which fills in the host and collect password and
 * allows insecure connections before opening the dialog on the wanted tab. Enable is checked for
 * its refusal messages, for the objects, system values and authorities it creates, and for a
 * second run that finds them already present. Disable is checked once keeping and once deleting
 * the library and user, and every test ends with all connections and windows closed.
 */
package nl.cyrofen.iseries.validator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.as400.access.SystemValue;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import nl.cyrofen.iseries.collect.CommandCaller;

import org.junit.After;
import org.junit.Test;

import standin.ibmi.TestHost;

public class ConfigureAuditingTest {

    /**
     * Used only to inspect the host through IFS lookups and system values; closeWindows drops its
     * services after every test.
     */
    private final AS400 qsecofr = new AS400("localhost", "QSECOFR", TestHost.QSECOFR_PASSWORD);

    @After
    public void closeWindows() throws Exception {
        qsecofr.disconnectAllServices();
        Gui.closeAll();
    }

    /**
     * Null until the first configure call in a test; JUnit makes a new instance for each test
     * method, so each test starts the application once.
     */
    private JFrame frame;

    /** Opens "Configure auditing" from the main window (insecure connections allowed), its tab chosen. */
    private Container configure(int tab) throws Exception {
        // Later calls within the same test reuse the open main window instead of starting another.
        if (frame == null) {
            ISeriesValidator.main(new String[0]);
            frame = (JFrame) Gui.window("iSeries Validator");
            Gui.type(Gui.field(frame, 0), "localhost");
            Gui.type(Gui.field(frame, 2), "collect5");
            // invokeAndWait rather than Gui.click, so the toggle has taken effect before
            // "Configure auditing" is pressed.
            SwingUtilities.invokeAndWait(Gui.button(frame, "Allow insecure connections")::doClick);
        }
        Gui.click(Gui.button(frame, "Configure auditing"));
        Container dialog = Gui.window("Configure auditing on localhost");
        // Only the first tabbed pane found is used; the tests use tab 0 for enabling and tab 1 for
        // disabling.
        JTabbedPane tabs = Gui.all(dialog, JTabbedPane.class, t -> true).get(0);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tab));
        return dialog;
    }

    /**
     * Presses Enable expecting a message window with the given title, dismisses it and waits until
     * it has closed before the test types into the dialog again.
     */
    private void refused(Container dialog, String title) throws Exception {
        Gui.click(Gui.button(dialog, "Enable"));
        Container message = Gui.window(title);
        Gui.click(Gui.button(message, "OK"));
        Gui.waitFor("the message to close", () -> !message.isShowing());
    }

    private boolean exists(String path) {
        return new IFSJavaFile(qsecofr, path).exists();
    }

    @Test
    public void enableChecksItsFieldsThenConfiguresAuditingAndTheCollectUser() throws Exception {
        TestHost.restart();
        Container dialog = configure(0);
        SwingUtilities.invokeAndWait(Gui.all(dialog, JCheckBox.class, c -> true).get(0)::doClick);
        // The refusals come in a fixed order: empty admin password, then field 4 changed so it
        // differs from field 3, then both collect passwords empty, then a quota that is not a
        // number; each cause is corrected before the next one is provoked.
        refused(dialog, "Administrator password is empty");
        Gui.type(Gui.field(dialog, 1), TestHost.QSECOFR_PASSWORD);
        Gui.type(Gui.field(dialog, 4), "other");
        refused(dialog, "Passwords are not the same");
        Gui.type(Gui.field(dialog, 3), "");
        Gui.type(Gui.field(dialog, 4), "");
        refused(dialog, "Collect password is empty");
        Gui.type(Gui.field(dialog, 3), "collect5");
        Gui.type(Gui.field(dialog, 4), "collect5");
        Gui.type(Gui.field(dialog, 5), "abc");
        refused(dialog, "Invalid user quota");
        // 16 is the same quota that Gui.hostWithAuditing passes to ControlAuditing.enableAuditing.
        Gui.type(Gui.field(dialog, 5), "16");
        Gui.click(Gui.button(dialog, "Enable"));
        // Gui.click returns without waiting for the work, so the results text is polled until the
        // final line appears.
        Gui.waitFor("auditing", () -> Gui.results(frame).contains("is configured for"));
        String results = Gui.results(frame);
        assertTrue(results, results.contains("Attached exit program TCIM/CONSULREAD to exit point QIBM_QSY_CRT_PROFILE."));
        assertTrue(results.trim().endsWith("The machine localhost is configured for collecting"));
        assertTrue(exists("/QSYS.LIB/AUDITLIB.LIB/AUDAAA.JRNRCV") && exists("/QSYS.LIB/QAUDJRN.JRN"));
        assertTrue(exists("/QSYS.LIB/TCIM.USRPRF") && exists("/QSYS.LIB/TCIM.LIB/CONSULREAD.PGM"));
        // System values come back as blank-padded ten-character entries, hence the trailing
        // spaces.
        assertArrayEquals(new String[] {"*AUTFAIL  ", "*DELETE   ", "*SECURITY ", "*JOBDTA   ", "*PGMADP   "},
                (String[]) new SystemValue(qsecofr, "QAUDLVL").getValue());
        assertArrayEquals(new String[] {"*AUDLVL   ", "*OBJAUD   "}, (String[]) new SystemValue(qsecofr, "QAUDCTL").getValue());
        // Signs on as the new collect user, with the password in upper case, and expects execute
        // to report success for each CHKOBJ authority check.
        CommandCaller tcim = new CommandCaller(new AS400("localhost", "TCIM", "COLLECT5"));
        assertTrue(tcim.execute("CHKOBJ OBJ(QSYS/QAUDJRN) OBJTYPE(*JRN) AUT(*OBJMGT)"));
        assertTrue(tcim.execute("CHKOBJ OBJ(QSYS/CHGJRN) OBJTYPE(*CMD) AUT(*USE)"));
        assertTrue(tcim.execute("CHKOBJ OBJ(QSYS/TCIM) OBJTYPE(*LIB) AUT(*ALL)"));
        assertTrue(tcim.execute("CHKOBJ OBJ(QSYS/QSECOFR) OBJTYPE(*USRPRF) AUT(*READ)"));
        // This connection is closed here because closeWindows only disconnects the QSECOFR one.
        tcim.getJob().getSystem().disconnectAllServices();

        // Second Enable on the same host, with only the admin password and field 4 typed, must
        // report every object as already present.
        dialog = configure(0);
        SwingUtilities.invokeAndWait(Gui.all(dialog, JCheckBox.class, c -> true).get(0)::doClick);
        Gui.type(Gui.field(dialog, 1), TestHost.QSECOFR_PASSWORD);
        Gui.type(Gui.field(dialog, 4), "collect5");
        Gui.click(Gui.button(dialog, "Enable"));
        // Both texts are required, so the wait cannot be ended by an "is configured for" left over
        // from the first run.
        Gui.waitFor("auditing again", () -> Gui.results(frame).contains("was already attached.")
                && Gui.results(frame).contains("is configured for"));
        results = Gui.results(frame);
        assertTrue(results, results.contains("The journal QAUDJRN already exists, did not change it."));
        assertTrue(results, results.contains("Userprofile TCIM already exist."));
        assertTrue(results, results.contains("Exit program TCIM/CONSULREAD was already attached."));
    }

    @Test
    public void aWrongAdministratorPasswordDoesNotLogOn() throws Exception {
        // A fresh host, so AUDITLIB cannot be left over from another test.
        TestHost.restart();
        Container dialog = configure(0);
        Gui.type(Gui.field(dialog, 1), "wrong");
        Gui.click(Gui.button(dialog, "Enable"));
        Gui.waitFor("the refusal", () -> Gui.results(frame).contains("Unable to logon to localhost as QSECOFR"));
        // A refused logon must stop before the audit library is created.
        assertFalse(exists("/QSYS.LIB/AUDITLIB.LIB"));
    }

    @Test
    public void disableKeepsOrDeletesTheLibraryAndTheUserAsChosen() throws Exception {
        // Auditing is set up directly through ControlAuditing, so only the disable tab is driven
        // through the window.
        Gui.hostWithAuditing("collect5");
        Container dialog = configure(1);
        Gui.type(Gui.field(dialog, 1), TestHost.QSECOFR_PASSWORD);
        // With no option ticked, Disable removes the journal and exit program and sets QAUDCTL to
        // *NONE, yet the library and user profile remain, even though the results mention
        // DLTUSRPRF and DLTLIB.
        Gui.click(Gui.button(dialog, "Disable"));
        Gui.waitFor("disabling", () -> Gui.results(frame).contains("Auditing is disabled"));
        String results = Gui.results(frame);
        assertTrue(results, results.contains("DLTUSRPRF USRPRF(TCIM) OWNOBJOPT(*DLT)") && results.contains("DLTLIB LIB(AUDITLIB)"));
        assertFalse(exists("/QSYS.LIB/QAUDJRN.JRN") || exists("/QSYS.LIB/TCIM.LIB/CONSULREAD.PGM"));
        assertTrue(exists("/QSYS.LIB/AUDITLIB.LIB") && exists("/QSYS.LIB/TCIM.USRPRF"));
        assertArrayEquals(new String[] {"*NONE     "}, (String[]) new SystemValue(qsecofr, "QAUDCTL").getValue());

        dialog = configure(1);
        Gui.type(Gui.field(dialog, 1), TestHost.QSECOFR_PASSWORD);
        // Ticks every visible option of the disable tab, whatever their number, so this run
        // deletes the library and the user as well.
        for (JCheckBox option : Gui.all(dialog, JCheckBox.class, JCheckBox::isShowing)) {
            SwingUtilities.invokeAndWait(option::doClick);
        }
        Gui.click(Gui.button(dialog, "Disable"));
        Gui.waitFor("deleting", () -> Gui.results(frame).contains("Library AUDITLIB is deleted.")
                && Gui.results(frame).contains("Auditing is disabled"));
        results = Gui.results(frame);
        assertTrue(results, results.contains("The user TCIM is succesfully deleted."));
        // The user's own TCIM library must be gone too.
        assertFalse(exists("/QSYS.LIB/AUDITLIB.LIB") || exists("/QSYS.LIB/TCIM.USRPRF") || exists("/QSYS.LIB/TCIM.LIB"));
    }
}
