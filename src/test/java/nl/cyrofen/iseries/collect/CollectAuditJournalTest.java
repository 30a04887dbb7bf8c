/*
 * Runs the audit journal collect as a separate Java process against the test host. It then checks
 * the output file, the properties file the collect rewrites and the log it writes. Each test
 * starts from a fresh run/ folder beside a log/ folder, with a properties file naming only the
 * system. A later run in the same test carries on from the state the earlier one stored there.
 */
package nl.cyrofen.iseries.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSJavaFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nl.cyrofen.cea.logging.StringLogger;
import nl.cyrofen.iseries.validator.Gui;

import org.junit.Before;
import org.junit.Test;

import standin.ibmi.TestHost;

/** The collect, run as its own process from a folder run/ beside log/, as the README runs it. */
public class CollectAuditJournalTest {

    /**
     * Secure-mode argument: plain FTP, plain remote commands, passive FTP.
     */
    static final String REGULAR = "FTP:REGULAR COMMAND:REGULAR MODE:PASSIVE";

    private File run;

    @Before
    public void folders() throws Exception {
        File top = Files.createTempDirectory("collect").toFile();
        run = new File(top, "run");
        run.mkdir();
        // The collect writes its log to ../log relative to its working folder, so log/ must sit
        // beside run/.
        new File(top, "log").mkdir();
        try (FileWriter props = new FileWriter(new File(run, "18.1.100.props"))) {
            props.write("SystemName=localhost\n");
        }
    }

    /** Runs the collect with the arguments given; the exit code. */
    public static int collect(File folder, String... arguments) throws Exception {
        // Starts the same Java installation with the test's own class path. The arguments are, in
        // order, the output file, user, password, collect mode, secure mode and properties file;
        // relative names resolve in folder, the working directory. Output and errors both go to
        // output.txt, and the call blocks until the process ends, returning its exit code.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-cp", System.getProperty("java.class.path"),
                CollectAuditJournal.class.getName()));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
                .redirectOutput(new File(folder, "output.txt")).start();
        return process.waitFor();
    }

    private Properties props() throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(run, "18.1.100.props"))) {
            props.load(in);
        }
        return props;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(run, name).toPath()));
    }

    /**
     * Takes the leading number of the first and last lines: lines starting 105 and 240 give [105,
     * 240]. An empty result fails to parse.
     */
    private static long[] sequenceRange(String result) {
        String[] lines = result.split("\n");
        return new long[] {Long.parseLong(lines[0].split(" ")[0]), Long.parseLong(lines[lines.length - 1].split(" ")[0])};
    }

    /**
     * Opens its own administrator connection and disconnects it even when the lookup throws.
     */
    private static boolean exists(String path) {
        AS400 system = new AS400("localhost", "QSECOFR", TestHost.QSECOFR_PASSWORD);
        try {
            return new IFSJavaFile(system, path).exists();
        } finally {
            system.disconnectAllServices();
        }
    }

    /** Runs commands on the host through CommandCaller. */
    static void run(String user, String password, String... commands) {
        AS400 system = new AS400("localhost", user, password);
        CommandCaller caller = new CommandCaller(system);
        for (String command : commands) {
            // Stops at the first command that fails and shows its messages; the disconnect below
            // is then skipped.
            assertTrue(command + ": " + java.util.Arrays.toString(caller.getMessageList()), caller.execute(command));
        }
        system.disconnectAllServices();
    }

    @Test
    public void firstCollectTakesTheLastDayAndTheNextGoesOnWithoutGapsOrRepeats() throws Exception {
        Gui.hostWithAuditing("collect2");
        assertEquals(0, collect(run, "first.txt", "TCIM", "collect2", "DEL:USER SWITCH:SYSTEM", REGULAR, "18.1.100.props"));
        String first = read("first.txt");
        assertTrue(first, first.contains(" T SV ") && first.contains(" T CP ") && first.contains(" T JS "));
        Properties props = props();
        assertEquals("AUDAAA", props.getProperty("lastReceiver").trim());
        assertEquals("AUDITLIB", props.getProperty("lastReceiverLib").trim());
        // lastRecordNumber is one past the last sequence written: a last line of 240 stores 241.
        assertEquals(sequenceRange(first)[1] + 1, Long.parseLong(props.getProperty("lastRecordNumber")));
        assertEquals("CET", props.getProperty("timezone"));
        assertEquals("-3600", props.getProperty("timezone_offset"));
        assertTrue(props.containsKey("lastCollect") && props.containsKey("dst_switch"));
        String log = new String(Files.readAllBytes(new File(run, "../log/iSeries_18.1.100.log").toPath()));
        assertTrue(log, log.matches("(?s)<\\d{8} [0-9:]{8} utc> P1585M1583V0\\.0\\.27\\.0L\\d+A7S0:Created CrmLogger.*"));
        assertTrue(log, log.contains("S0:Deleted result on the iseries machine successfully"));

        // The second collect starts at that stored number, so its first sequence follows on
        // directly. Its switch detaches AUDAAA and attaches AUDAAA0001, which shows up as a J PR
        // entry, and its delete mode removes AUDAAA.
        assertEquals(0, collect(run, "next.txt", "TCIM", "collect2", "DEL:TCIM SWITCH:TCIM", REGULAR, "18.1.100.props"));
        String next = read("next.txt");
        assertEquals(sequenceRange(first)[1] + 1, sequenceRange(next)[0]);
        assertTrue(next, next.contains(" J PR ") && next.contains("AUDITLIB/AUDAAA0001"));
        assertEquals("AUDAAA0001", props().getProperty("lastReceiver").trim());
        assertFalse(exists("/QSYS.LIB/AUDITLIB.LIB/AUDAAA.JRNRCV"));
        assertTrue(exists("/QSYS.LIB/AUDITLIB.LIB/AUDAAA0001.JRNRCV"));
    }

    @Test
    public void aReceiverEndingIn9999IsFollowedByAGeneratedName() throws Exception {
        Gui.hostWithAuditing("collect3");
        run("QSECOFR", TestHost.QSECOFR_PASSWORD, "CRTJRNRCV JRNRCV(AUDITLIB/AUDAAA9999)",
                "CHGJRN JRN(QSYS/QAUDJRN) JRNRCV(AUDITLIB/AUDAAA9999)",
                "CHGAUT OBJ('/QSYS.LIB/AUDITLIB.LIB/*') USER(TCIM) DTAAUT(*RWX) OBJAUT(*OBJMGT *OBJEXIST)");
        // The pause puts time between attaching AUDAAA9999 and the collect's switch, so the
        // detached date checked at the end lies after the attached one.
        Thread.sleep(1000);
        assertEquals(0, collect(run, "out.txt", "TCIM", "collect3", "DEL:USER SWITCH:TCIM", REGULAR, "18.1.100.props"));
        // The digits of AUDAAA9999 overflow, so the letters count up to AUDAAB0000.
        assertEquals("AUDAAB0000", props().getProperty("lastReceiver").trim());
        assertTrue(read("out.txt").contains(" J PR "));
        AS400 system = new AS400("localhost", "QSECOFR", TestHost.QSECOFR_PASSWORD);
        JournalReceiverInfo detached = new JournalReceiverInfo(new StringLogger(), system, "AUDITLIB", "AUDAAA9999");
        system.disconnectAllServices();
        assertTrue(detached.getDetachedDate().after(detached.getAttachedDate()));
    }

    @Test
    public void failuresExitWithTheirCodesAndKeepTheProperties() throws Exception {
        // Five arguments instead of six give exit code 1.
        assertEquals(1, collect(run, "out.txt", "TCIM", "x", REGULAR, "18.1.100.props"));
        assertTrue(read("output.txt").contains("Invalid arguments"));

        Gui.hostWithAuditing("collect4");
        File noName = new File(run, "18.1.101.props");
        noName.createNewFile();
        // An empty properties file, without SystemName, gives exit code 3.
        assertEquals(3, collect(run, "out.txt", "TCIM", "collect4", "DEL:USER", REGULAR, "18.1.101.props"));

        String before = read("18.1.100.props");
        // A wrong password gives exit code 2 and leaves the properties file unchanged.
        assertEquals(2, collect(run, "out.txt", "TCIM", "wrong", "DEL:USER", REGULAR, "18.1.100.props"));
        assertEquals(before, read("18.1.100.props"));

        assertEquals(0, collect(run, "out.txt", "TCIM", "collect4", "DEL:USER SWITCH:TCIM", REGULAR, "18.1.100.props"));
        // The administrator moves the journal on and deletes AUDAAA0001, the receiver the last
        // collect stored. The next collect finds its starting point gone: it exits with 2, logs a
        // data-loss warning and leaves the properties file as it was.
        run("QSECOFR", TestHost.QSECOFR_PASSWORD, "CHGJRN JRN(QSYS/QAUDJRN) JRNRCV(*GEN)",
                "DLTJRNRCV JRNRCV(AUDITLIB/AUDAAA0001)");
        before = read("18.1.100.props");
        assertEquals(2, collect(run, "out.txt", "TCIM", "collect4", "DEL:USER", REGULAR, "18.1.100.props"));
        assertEquals(before, read("18.1.100.props"));
        String log = new String(Files.readAllBytes(new File(run, "../log/iSeries_18.1.100.log").toPath()));
        assertTrue(log.contains("The last journal receiver from the previous collect does not exist. Possible data loss."));
    }
}
