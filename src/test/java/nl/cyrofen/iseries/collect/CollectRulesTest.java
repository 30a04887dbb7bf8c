/*
 * Checks rules of CollectAuditJournal that need no host: next receiver names, parsing of the
 * collect and secure modes, and how Collect.parseErrorMessage reads API error-code buffers.
 */
package nl.cyrofen.iseries.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.Arrays;

import nl.cyrofen.cea.logging.StringLogger;

import org.junit.Test;

public class CollectRulesTest {

    private final StringLogger log = new StringLogger();
    /**
     * All tests share this log and read its text to see what was reported.
     */
    private final CollectAuditJournal collect = new CollectAuditJournal(log, "OS/400 TYPE5");

    @Test
    public void nextReceiverNameCountsUpTheLettersBeforeTheNumber() {
        // When the digits would pass 9999, the three letters after AUD count up like a number with
        // carry: AAZ goes to ABA, and ZZZ wraps round to AAA. A name not of that shape gives null
        // and a logged error.
        assertEquals("AUDAAB0000", collect.generateNextReceiverName("AUDAAA9999"));
        assertEquals("AUDABA0000", collect.generateNextReceiverName("AUDAAZ9999"));
        assertEquals("AUDAAA0000", collect.generateNextReceiverName("AUDZZZ9999"));
        assertNull(collect.generateNextReceiverName("AUD999"));
        assertTrue(log.toString().contains("Unable to generate a new receiver name"));
    }

    @Test
    public void modesAreParsedByKeyAndUnknownOnesKeepTheDefault() {
        // Defaults: no delete, no switch, secure FTP and commands, passive FTP.
        assertFalse(collect.isCollectDel() || collect.isCollectSwitch());
        assertTrue(collect.isSecureCommand() && collect.isSecureFtp() && collect.isPassive());
        collect.parseCollectMode("del=tcim SWITCH:SYSTEM");
        collect.parseSecureMode("FTP:REGULAR COMMAND:MAYBE MODE:ACTIVE COLOR:RED");
        assertTrue(collect.isCollectDel());
        // SWITCH:SYSTEM leaves the switch off, while the lower-case del=tcim still turns delete
        // on. An unknown value keeps the secure default, and an unknown key is only logged.
        assertFalse(collect.isCollectSwitch());
        assertFalse(collect.isSecureFtp());
        assertTrue(collect.isSecureCommand());
        assertFalse(collect.isPassive());
        String text = log.toString();
        assertTrue(text, text.contains("Parse Secure Mode: value: MAYBE is not recognized for key: COMMAND; using secure mode"));
        assertTrue(text, text.contains("Unrecognized Secure Mode setting: COLOR:RED"));
        collect.parseCollectMode("SWITCH:NEVER");
        assertTrue(log.toString().contains("is not recognized for key: SWITCH; will not touch"));
    }

    /**
     * Builds a 64-byte ERRC0100 buffer. Bytes 4 to 7 hold bytesAvailable big-endian, so 40 gives
     * 0, 0, 0, 40. The message id, a space and the data follow from byte 8, encoded in Cp037.
     */
    private static byte[] errorCode(int bytesAvailable, String messageId, String data) {
        byte[] result = new byte[64];
        Arrays.fill(result, (byte) 0x40);
        result[4] = (byte) (bytesAvailable >> 24);
        result[5] = (byte) (bytesAvailable >> 16);
        result[6] = (byte) (bytesAvailable >> 8);
        result[7] = (byte) bytesAvailable;
        byte[] text = (messageId + " " + data).getBytes(Charset.forName("Cp037"));
        System.arraycopy(text, 0, result, 8, text.length);
        return result;
    }

    @Test
    public void errorCodesAreReadAsErrc0100() {
        // A blank message id means no error; with no bytes available, only the id comes back.
        assertNull(Collect.parseErrorMessage(Collect.ERRC0100, errorCode(0, "       ", ""), 37));
        assertEquals("CPF9801", Collect.parseErrorMessage(Collect.ERRC0100, errorCode(0, "CPF9801", ""), 37));
        assertEquals("CPF9801 occured with Exception data: <QAUDJRN   QSYS>",
                Collect.parseErrorMessage(Collect.ERRC0100, errorCode(40, "CPF9801", "QAUDJRN   QSYS"), 37));
        assertEquals("Error format: 1 is not suported.", Collect.parseErrorMessage(Collect.ERRC0200, new byte[16], 37));
        assertEquals("Error format: 7 is unknown.", Collect.parseErrorMessage(7, new byte[16], 37));
        assertTrue(Collect.parseErrorMessage(Collect.ERRC0100, new byte[16], 65535).startsWith("Encoding for CCSID 65535"));
    }
}
