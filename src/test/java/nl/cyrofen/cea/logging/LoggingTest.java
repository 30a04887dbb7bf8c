/*
 * Checks the logging sinks one behaviour at a time, mostly by logging into a StringLogger or a
 * temporary file and comparing the text that comes out. CrmLogger adds a header to each line, and
 * BinLogger rotates its file into numbered bins. MultiLogger and AudibleStream fan text out to
 * several receivers. MainLogger and CrmTrace share process-wide state, which the last test puts
 * back.
 */
package nl.cyrofen.cea.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JTextArea;

import org.junit.Test;

public class LoggingTest {

    /**
     * Reads with the platform default charset; callers strip \r so the checks also hold where
     * lines end in \r\n.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void crmLoggerPrefixesEachMessageWithItsHeaderAndSeverity() {
        Properties props = new Properties();
        props.setProperty("applicationid", "1585");
        props.setProperty("id", "558");
        props.setProperty("version", "0.0.41.1");
        StringLogger target = new StringLogger();
        CrmLogger log = new CrmLogger(target, props);
        log.warning("disk almost full");
        log.fatal("disk full");
        String[] lines = target.toString().split("\n");
        // The constructor logs its own line first, at severity S0. The header is eight digits and
        // a time, then P, M and V taken from applicationid, id and version; warning ends up as S4
        // and fatal as S32.
        assertTrue(lines[0], lines[0].matches("<\\d{8} \\d\\d:\\d\\d:\\d\\d utc> P1585M558V0\\.0\\.41\\.1L\\d+A7S0:Created CrmLogger object\\..*"));
        assertTrue(lines[1], lines[1].matches("<.* utc> P1585M558V0\\.0\\.41\\.1L\\d+A7S4:disk almost full"));
        assertTrue(lines[2], lines[2].endsWith("A7S32:disk full"));
    }

    @Test
    public void binLoggerMovesTheLogToBinsAtTheThresholdAndReusesTheOldest() throws Exception {
        File folder = Files.createTempDirectory("bins").toFile();
        File base = new File(folder, "example.log");
        // The second argument is the message threshold, as the next test's note shows, and the
        // third is the number of bins. Traced: messages 1 and 2 fill the file and move to
        // example.log0, 3 and 4 move to example.log1, and 5 stays in the base file.
        BinLogger log = new BinLogger(base, 2, 2);
        for (int i = 1; i <= 5; i++) {
            log.message("message " + i);
        }
        assertEquals("message 1\nmessage 2\n", read(new File(folder, "example.log0")).replace("\r", ""));
        assertEquals("message 3\nmessage 4\n", read(new File(folder, "example.log1")).replace("\r", ""));
        assertEquals("message 5\n", read(base).replace("\r", ""));
        // Both bins may carry the same timestamp, so example.log0 is dated back to make it the
        // oldest. When message 6 reaches the threshold, the base file replaces it, and no third
        // bin appears.
        new File(folder, "example.log0").setLastModified(1000L);
        log.message("message 6");
        assertEquals("message 5\nmessage 6\n", read(new File(folder, "example.log0")).replace("\r", ""));
        assertFalse(new File(folder, "example.log2").exists());
    }

    @Test
    public void binLoggerWithoutBinsKeepsOneFileAndSaysSo() throws Exception {
        File base = new File(Files.createTempDirectory("nobins").toFile(), "plain.log");
        // A threshold of 0 turns bin mode off: every message goes to the one file, after a note
        // saying why.
        BinLogger log = new BinLogger(base, 0, 3);
        log.error("first");
        log.error("second");
        assertTrue(read(base).contains("not opened in bin mode, message threshold <= 0"));
        assertTrue(read(base).contains("first") && read(base).contains("second"));
    }

    @Test
    public void multiLoggerFansOutMessagesAndStreamTextToAllSinks() {
        MultiLogger multi = new MultiLogger();
        StringLogger first = new StringLogger();
        StringLogger second = new StringLogger();
        multi.addLogSink(first);
        multi.addLogSink(second);
        multi.error("broken");
        // The printed text reaches each sink without a line end, so the first sink's next message
        // lands on the same line.
        new PrintStream(new AudibleStream(multi), true).print("fragment");
        multi.removeLogSink(second);
        multi.message("only first");
        assertEquals("broken\nfragmentonly first\n", first.toString());
        assertEquals("broken\nfragment", second.toString());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void multiLoggerRefusesFragmentsFromOutside() {
        // Fragments may reach a MultiLogger only through its stream; calling writeFragment
        // directly throws.
        new MultiLogger().writeFragment("x");
    }

    @Test
    public void audibleStreamEchoesToStreamAndTextAreaOnFlushAndClose() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JTextArea area = new JTextArea();
        AudibleStream audible = new AudibleStream(out);
        audible.addStreamListener(audible.createStreamListener(area));
        audible.write("hello".getBytes());
        // Writes are held back until a flush, so the target is still empty here. Close passes on
        // the rest and makes the text-area listener add the end marker.
        assertEquals("", out.toString());
        audible.flush();
        audible.write(" world".getBytes());
        audible.close();
        assertEquals("hello world", out.toString());
        assertEquals("hello world\n**END OF DATA**", area.getText());
    }

    @Test
    public void simpleAndStringLoggersWriteEveryLevelOnItsOwnLine() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SimpleLogger simple = new SimpleLogger(new PrintStream(out), true);
        StringLogger string = new StringLogger();
        for (LogSink log : new LogSink[] {simple, string}) {
            log.writeFragment("> ");
            log.message("m");
            log.warning("w");
            log.severe("s");
        }
        // writeFragment adds no line end, while message, warning and severe each end one, with no
        // level prefix.
        assertEquals("> m\nw\ns\n", out.toString().replace("\r", ""));
        assertEquals("> m\nw\ns\n", string.toString());
        string.reset();
        assertEquals("", string.toString());
    }

    @Test
    public void nullLoggerAndNullStreamSwallowEverything() throws Exception {
        LogSink log = new NullLogger();
        log.fatal("nothing");
        assertTrue(log.getLocalLogSink(null) == log);
        new PrintStream(new NullStream(), true).println("nothing");
    }

    @Test
    public void mainLoggerKeepsTheFirstTargetAndCrmTraceOnlyWritesWithDebugOn() {
        StringLogger first = new StringLogger();
        try {
            MainLogger.setTarget(first);
            // The first target stays; setTargetIfNotSet does nothing once one is set.
            MainLogger.setTargetIfNotSet(new StringLogger());
            MainLogger.warning("to first");
            CrmTrace.crmTrace("hidden");
            System.setProperty("DEBUG", "ON");
            CrmTrace.crmTrace("shown");
        } finally {
            System.clearProperty("DEBUG");
            MainLogger.resetDefaultTarget();
        }
        String text = first.toString();
        assertTrue(text.startsWith("to first\nCRMTRACE: "));
        assertTrue(text.endsWith(": shown\n"));
        assertFalse(text.contains("hidden"));
    }
}
