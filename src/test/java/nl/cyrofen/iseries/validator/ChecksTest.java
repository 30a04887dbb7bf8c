/*
 * Checks the validator's single checks and the machinery around them: OS level rules, And/Or
 * composites, the suggested connect mode, connection handling in ConnectionProperties and the
 * worker's handling of credentials. It also runs the journal, user and timezone checks against the
 * test host. Checks report through isCheckPassed and getResultMessage, which the helpers fold into
 * a PASS or WARN line.
 */
package nl.cyrofen.iseries.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.ibm.as400.access.AS400;

import nl.cyrofen.cea.logging.StringLogger;
import nl.cyrofen.iseries.collect.CommandCaller;
import nl.cyrofen.iseries.collect.ISeriesTimezone;
import nl.cyrofen.iseries.collect.TimezoneInfo;

import org.junit.Test;

import standin.ibmi.TestHost;

public class ChecksTest {

    /** A check with a fixed outcome, to combine. */
    private static class Fixed extends CheckISeries {
        int runs;

        Fixed(String name, boolean passes, boolean runs) {
            super(name, name);
            setCheckPassed(passes);
            setDidRun(runs);
        }

        public void doCheck(String host, String user, char[] password, ConnectionProperties properties) {
            this.runs++;
        }
    }

    /**
     * The flag tells the UI whether insecure connections are allowed.
     */
    private static ConnectionProperties properties(boolean allowInsecure) {
        return new ConnectionProperties(Gui.ui(allowInsecure, new StringBuilder()), new StringLogger());
    }

    @Test
    public void osLevelFromV5R1M0Up() throws Exception {
        CheckOsLevel check = new CheckOsLevel();
        // The version rule is private, so it is called by reflection with the host, the three
        // level numbers and a final flag.
        Method rule = CheckOsLevel.class.getDeclaredMethod("checkVersion", String.class, int.class, int.class,
                int.class, boolean.class);
        rule.setAccessible(true);
        int[][] levels = {{6, 1, 0}, {5, 2, 0}, {5, 1, 0}, {5, 1, 1}, {5, 0, 0}, {4, 5, 0}};
        // V5R1M0 is the lowest level that passes; V5R0M0 and V4R5M0 fail.
        boolean[] passes = {true, true, true, true, false, false};
        for (int i = 0; i < levels.length; i++) {
            check.setDidRun(true);
            rule.invoke(check, "host", levels[i][0], levels[i][1], levels[i][2], true);
            assertEquals(check.getResultMessage(), passes[i], check.isCheckPassed());
        }
        // With the final flag false, the level counts as unknown whatever the numbers are.
        rule.invoke(check, "host", 7, 4, 0, false);
        assertEquals("Unable to determine the OS Level of host", check.getResultMessage());
    }

    @Test
    public void compositesRunAllChildrenAndCombineTheirResults() {
        Fixed passed = new Fixed("passed", true, true);
        Fixed failed = new Fixed("failed", false, true);
        Fixed notRun = new Fixed("notRun", true, false);
        CompositeCheckOr or = new CompositeCheckOr(failed, notRun);
        CompositeCheckAnd and = new CompositeCheckAnd(passed, or);
        // An Or counts only children that ran, so failed plus notRun is false and the And fails;
        // adding a passed child makes both pass.
        assertFalse(and.isCheckPassed());
        or.add(passed);
        assertTrue(and.isCheckPassed());
        assertFalse(new CompositeCheckAnd(passed, failed).isCheckPassed());
        assertEquals("(passed&OrCheck)", and.getDescription());
        // Leafs are listed depth first with duplicates kept. So doCheck runs passed twice, and it
        // also runs the child whose run flag is false.
        assertEquals(java.util.List.of(passed, failed, notRun, passed), and.getLeafs());
        and.doCheck("host", "user", new char[0], null);
        assertEquals(2, passed.runs);
        assertEquals(1, failed.runs);
        assertEquals(1, notRun.runs);
    }

    @Test
    public void suggestedPropertiesPreferSslThenPassive() {
        ConnectionProperties properties = properties(true);
        CheckEsProperties suggest = new CheckEsProperties();
        suggest.doCheck("host", "user", new char[0], properties);
        assertEquals("No suggestions for connectmode available", suggest.getResultMessage());
        // The third argument of setAvailable marks the secure variant.
        properties.setAvailable(true, CheckISeries.TYPEFTPACTIVE, false);
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        assertEquals("FTP:REGULAR MODE:ACTIVE", suggest.getFtpSetting(properties));
        assertEquals("COMMAND:REGULAR", suggest.getCommandSetting(properties));
        properties.setAvailable(true, CheckISeries.TYPEFTPPASSIVE, false);
        // Passive wins over active.
        assertEquals("FTP:REGULAR MODE:PASSIVE", suggest.getFtpSetting(properties));
        properties.setAvailable(true, CheckISeries.TYPEFTPACTIVE, true);
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, true);
        suggest.doCheck("host", "user", new char[0], properties);
        // SSL wins over passive: regular passive is available, yet the suggestion is SSL active.
        assertEquals("The suggested connectmode is \"FTP:SSL MODE:ACTIVE COMMAND:SSL\".", suggest.getResultMessage());
        ConnectionProperties secureOnly = properties(false);
        secureOnly.setAvailable(true, CheckISeries.TYPEFTPPASSIVE, false);
        // With insecure connections not allowed, regular FTP alone leaves nothing to suggest.
        assertNull(suggest.getFtpSetting(secureOnly));
    }

    @Test
    public void connectionsTrySecureThenPlainAndRememberARefusedPassword() throws Exception {
        Gui.hostWithAuditing("collect7");
        ConnectionProperties strict = properties(false);
        strict.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, true);
        strict.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        // Both variants are marked available, yet no connection comes back when insecure
        // connections are not allowed, and the error names the missing remote service.
        assertNull(strict.connection("localhost", "TCIM", "collect7".toCharArray()));
        assertEquals("not having the required remote service available", strict.getErrorMsg());

        ConnectionProperties lenient = properties(true);
        lenient.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, true);
        lenient.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        AS400 plain = lenient.connection("localhost", "TCIM", "collect7".toCharArray());
        // The lenient properties give a plain AS400, and asking again returns the same object.
        assertEquals("AS400", plain.getClass().getSimpleName());
        assertTrue(plain == lenient.connection("localhost", "TCIM", "collect7".toCharArray(), false));
        assertNull(lenient.connection("localhost", "QSECOFR", "wrong".toCharArray(), false));
        assertTrue(lenient.getErrorMsg(), lenient.getErrorMsg().startsWith("problems with logging on to the AS400"));
        // A refused logon is remembered, so the same credentials are not tried again.
        assertNull(lenient.connection("localhost", "QSECOFR", "wrong".toCharArray(), false));
        assertEquals("not retrying to login because of invalid credentials", lenient.getErrorMsg());

        String[] answers = {"wrong", TestHost.QSECOFR_PASSWORD};
        int[] asked = {0};
        // A UI stub: requestRootCredentials answers QSECOFR with the next password from answers,
        // other boolean methods answer true and the rest answer null.
        ConnectionProperties root = new ConnectionProperties((ISeriesValidatorUI) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {ISeriesValidatorUI.class}, (proxy, method, args) ->
                        method.getName().equals("requestRootCredentials") ? new String[] {"QSECOFR", answers[asked[0]++]}
                        : method.getReturnType() == boolean.class ? true : null), new StringLogger());
        root.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        // The first request gets the wrong password and returns null. The second asks again and
        // gets a working administrator connection, so the UI was asked twice.
        assertNull(root.getRootConnection("localhost", "administrator needed"));
        AS400 administrator = root.getRootConnection("localhost", "administrator needed");
        assertEquals(2, asked[0]);
        assertTrue(administrator.validateSignon());
    }

    @Test
    public void checkCollectWhileChecksRunKeepsTheRunningOnesCredentials() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Signals when it starts, then blocks until released, so the second doChecks call arrives
        // while it still runs.
        Fixed slow = new Fixed("slow", true, true) {
            public void doCheck(String host, String user, char[] password, ConnectionProperties properties) {
                running.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        ISeriesValidatorWorker worker = new ISeriesValidatorWorker(new CompositeCheckAnd(slow, new Fixed("next", true, true)),
                new StringLogger());
        worker.setEnableCheck(0, true);
        char[] first = "first".toCharArray();
        char[] second = "second".toCharArray();
        worker.doChecks(null, "localhost", "TCIM", first);
        assertTrue(running.await(60, TimeUnit.SECONDS));
        worker.doChecks(null, "otherhost", "QSECOFR", second);
        release.countDown();
        // Waits until a password array is cleared. The running request's array ends up as five
        // null chars, while the array of the request made meanwhile is left as given.
        Gui.waitFor("the end of the checks", () -> first[0] == 0 || second[0] == 0);
        assertEquals("second", new String(second));
        assertEquals(new String(new char[5]), new String(first));
    }

    private static String check(CheckISeries check, ConnectionProperties properties) {
        return check(check, properties, "TCIM", "collect8");
    }

    /**
     * Runs the check with a fresh log and gives PASS or WARN, followed by its result message.
     */
    private static String check(CheckISeries check, ConnectionProperties properties, String user, String password) {
        StringLogger log = new StringLogger();
        check.setLog(log);
        check.doCheck("localhost", user, password.toCharArray(), properties);
        return (check.isCheckPassed() ? "PASS " : "WARN ") + check.getResultMessage();
    }

    @Test
    public void checksReportWhatTheHostLacks() throws Exception {
        ConnectionProperties properties = properties(true);
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        // A freshly restarted host has no audit journal yet.
        TestHost.restart();
        assertEquals("WARN The journal QSYS/QAUDJRN does not exists", check(new CheckJournalManagement(), properties,
                "QSECOFR", TestHost.QSECOFR_PASSWORD));

        Gui.hostWithAuditing("collect8");
        properties = properties(true);
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        assertEquals("PASS The Journal Management is configured correctly", check(new CheckJournalManagement(), properties));
        assertEquals("PASS The user can be used for collecting.", check(new CheckUser(), properties));
        AS400 qsecofr = new AS400("localhost", "QSECOFR", TestHost.QSECOFR_PASSWORD);
        CommandCaller caller = new CommandCaller(qsecofr);
        assertTrue(caller.execute("CHGSYSVAL SYSVAL(QAUDLVL) VALUE('*AUTFAIL *DELETE *SECURITY')"));
        // Without *JOBDTA in QAUDLVL, the check lists the missing value, padded with spaces.
        assertEquals("WARN The audit level (QAUDLVL) misses the following setting(s): *JOBDTA   ",
                check(new CheckJournalManagement(), properties));
        // Taking TCIM's rights on QAUDJRN away makes the user check name that object.
        assertTrue(caller.execute("CHGAUT OBJ('/QSYS.LIB/QAUDJRN.JRN') USER(TCIM) DTAAUT(*EXCLUDE) OBJAUT(*NONE)"));
        qsecofr.disconnectAllServices();
        String user = check(new CheckUser(), properties);
        assertTrue(user, user.startsWith("WARN Insufficient authority for collecting on [") && user.contains("QSYS/QAUDJRN"));
    }

    @Test
    public void timezoneGivesItsDaylightSavingSwitch() throws Exception {
        TestHost.restart();
        AS400 system = new AS400("localhost", "QSECOFR", TestHost.QSECOFR_PASSWORD);
        TimezoneInfo info = new TimezoneInfo(new StringLogger(), system);
        ISeriesTimezone cet = info.getISeriesTimezone();
        ZonedDateTime before = ZonedDateTime.of(2026, 3, 28, 12, 0, 0, 0, ZoneId.of("UTC"));
        Properties spring = cet.getProperties(Date.from(before.toInstant()), Date.from(before.plusDays(2).toInstant()));
        assertEquals("1", spring.getProperty("daylight_saving"));
        // Over a two-day window across the spring switch, dst_switch holds the moment of the
        // switch, 01:00 UTC, in epoch seconds.
        assertEquals(String.valueOf(ZonedDateTime.of(2026, 3, 29, 1, 0, 0, 0, ZoneId.of("UTC")).toEpochSecond()),
                spring.getProperty("dst_switch"));
        assertEquals("CEST", spring.getProperty("timezone_dst"));
        assertEquals("-3600", spring.getProperty("timezone_offset"));
        Properties summer = cet.getProperties(Date.from(before.plusDays(30).toInstant()), Date.from(before.plusDays(31).toInstant()));
        // A window without a switch gives -1.
        assertEquals("-1", summer.getProperty("dst_switch"));
        Properties utc = info.getISeriesTimezone("QN0000UTC").getProperties(new Date(0), new Date());
        // A zone without daylight saving gives 0 and -1, with its own name as the daylight name.
        assertEquals("UTC 0 -1 UTC", utc.getProperty("timezone") + " " + utc.getProperty("daylight_saving") + " "
                + utc.getProperty("dst_switch") + " " + utc.getProperty("timezone_dst"));
        // An unknown zone name gives null here.
        assertNull(info.getISeriesTimezone("QN0500EST"));
        system.disconnectAllServices();
    }
}
