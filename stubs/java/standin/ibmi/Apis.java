package standin.ibmi;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;

/**
 * Part of the IBM i stand-in host (not IBM code): the APIs that the project
 * calls, answering in the layouts at the offsets its callers read. The last
 * parameter of each is the error code, filled as ERRC0100.
 */
class Apis {

    private final HostState state;
    private final CharConverter converter;

    Apis(HostState state) {
        this.state = state;
        try {
            this.converter = new CharConverter(state.ccsid);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Runs a program; the reply is {Boolean success, byte[][] outputs, String[][] messages}. */
    Object[] call(String user, String program, String procedure, byte[][] inputs, int[] outputLengths) {
        byte[][] outputs = new byte[inputs.length][];
        for (int i = 0; i < inputs.length; i++) {
            int length = Math.max(outputLengths[i], inputs[i] == null ? 0 : inputs[i].length);
            outputs[i] = inputs[i] == null ? new byte[length] : Arrays.copyOf(inputs[i], length);
        }
        String name = HostState.normalize(program) + (procedure == null ? "" : "(" + procedure.toUpperCase() + ")");
        String error;
        switch (name) {
            case "/QSYS.LIB/QJOURNAL.SRVPGM(QJORETRIEVEJOURNALINFORMATION)":
                error = journalInformation(user, text(inputs[2], 0, 20), outputs[0]);
                break;
            case "/QSYS.LIB/QJOURNAL.SRVPGM(QJORTVJRNRECEIVERINFORMATION)":
                error = receiverInformation(user, text(inputs[2], 0, 20), outputs[0]);
                break;
            case "/QSYS.LIB/QWCRTVTZ.PGM":
                error = timeZone(text(inputs[3], 0, 10).trim(), outputs[0]);
                break;
            case "/QSYS.LIB/QUSRTVEI.PGM":
                error = exitInformation(text(inputs[4], 0, 20).trim() + " " + text(inputs[5], 0, 8).trim(), outputs[1]);
                break;
            default:
                return new Object[] {Boolean.FALSE, outputs,
                    new String[][] {{"Program " + name + " not found.", "Message ID CPF8C3B."}}};
        }
        byte[] errorCode = outputs[inputs.length - 1];
        Arrays.fill(errorCode, 4, 8, (byte) 0);
        if (error != null) {
            String data = error.substring(8);
            BinaryConverter.intToByteArray(16 + data.length(), errorCode, 4);
            text(errorCode, 8, 7, error.substring(0, 7));
            text(errorCode, 16, data.length(), data);
        }
        return new Object[] {Boolean.TRUE, outputs, new String[0][]};
    }

    private String text(byte[] data, int offset, int length) {
        return converter.byteArrayToString(data, offset, length);
    }

    private void text(byte[] data, int offset, int length, String value) {
        byte[] bytes = converter.stringToByteArray(String.format("%-" + length + "s", value));
        System.arraycopy(bytes, 0, data, offset, length);
    }


    /** Where the caller may not use the object: the error message, else null. */
    private String check(String user, String path, String what) {
        if (!state.exists(path)) {
            return "CPF9801 Object " + what + " not found.";
        }
        return state.allowed(user, path, HostState.expand("*USE")) ? null : "CPF9802 Not authorized to " + what + ".";
    }

    /** QjoRetrieveJournalInformation, format RJRN0100. */
    private String journalInformation(String user, String qualifiedName, byte[] out) {
        String name = qualifiedName.substring(0, 10).trim();
        String library = qualifiedName.substring(10).trim();
        String error = check(user, HostState.objectPath(library, name, "JRN"), "journal " + library + "/" + name);
        if (error != null) {
            return error;
        }
        BinaryConverter.intToByteArray(out.length, out, 0);
        BinaryConverter.intToByteArray(512, out, 4);
        text(out, 12, 10, name);
        text(out, 22, 10, library);
        text(out, 57, 1, "0");
        text(out, 67, 1, "1");
        HostState.Receiver attached = state.receivers.get(state.attachedReceiver);
        text(out, 200, 10, attached.name);
        text(out, 210, 10, attached.library);
        return null;
    }

    /** QjoRtvJrnReceiverInformation, format RRCV0100. */
    private String receiverInformation(String user, String qualifiedName, byte[] out) {
        String name = qualifiedName.substring(0, 10).trim();
        String library = qualifiedName.substring(10).trim();
        String path = HostState.objectPath(library, name, "JRNRCV");
        String error = check(user, path, "journal receiver " + library + "/" + name);
        if (error != null) {
            return error;
        }
        HostState.Receiver receiver = state.receivers.get(path);
        List<HostState.Entry> entries = receiver.entries;
        BinaryConverter.intToByteArray(out.length, out, 0);
        BinaryConverter.intToByteArray(512, out, 4);
        text(out, 8, 10, name);
        text(out, 18, 10, library);
        BinaryConverter.intToByteArray(entries.isEmpty() ? 0 : (int) entries.get(entries.size() - 1).sequence, out, 80);
        text(out, 95, 13, receiver.attached == null ? "0000000000000" : ibmDate(receiver.attached));
        text(out, 108, 13, receiver.detached == null ? "0000000000000" : ibmDate(receiver.detached));
        link(out, 292, receiver.previous);
        link(out, 332, receiver.next);
        return null;
    }

    /** The name and library of the receiver at a path, blank for none. */
    private void link(byte[] out, int offset, String path) {
        String[] parts = path == null ? new String[] {"", "", "", ""} : path.split("[/.]");
        text(out, offset, 10, parts[parts.length - 2]);
        text(out, offset + 10, 10, parts[parts.length - 4]);
    }

    /** A date as CYYMMDDHHMMSS, C being 1 from the year 2000. */
    private static String ibmDate(Date date) {
        String text = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        return (text.startsWith("19") ? "0" : "1") + text.substring(2);
    }

    /** QWCRTVTZ, format RTMZ0100, for one time zone description. */
    private String timeZone(String name, byte[] out) {
        // Only one description, looked up by its exact name, is returned here; QWCRTVTZ also
        // accepts *ALL and generic names, which give CPF0F2C in this stub.
        HostState.TimeZoneDescription zone = state.timeZones.get(name);
        if (zone == null) {
            return "CPF0F2C Time zone description " + name + " not found.";
        }
        int start = 24;
        BinaryConverter.intToByteArray(start + 240, out, 0);
        BinaryConverter.intToByteArray(start + 240, out, 4);
        BinaryConverter.intToByteArray(1, out, 8);
        BinaryConverter.intToByteArray(start, out, 12);
        BinaryConverter.intToByteArray(240, out, 16);
        text(out, start, 10, zone.name);
        text(out, start + 10, 1, zone.name.equals(state.systemValues.get("QTIMZON")) ? "1" : "0");
        text(out, start + 11, 1, zone.dstStart.isEmpty() ? "0" : "1");
        BinaryConverter.intToByteArray(zone.utcOffset, out, start + 12);
        text(out, start + 16, 10, zone.shortName);
        text(out, start + 26, 50, zone.fullName);
        text(out, start + 76, 10, zone.dstShortName);
        text(out, start + 86, 50, zone.dstFullName);
        text(out, start + 136, 34, "");
        text(out, start + 170, 10, zone.dstStart);
        text(out, start + 180, 10, zone.dstEnd);
        text(out, start + 190, 50, zone.description);
        return null;
    }

    /** QUSRTVEI, format EXTI0200: the exit programs of an exit point and format. */
    private String exitInformation(String exitPoint, byte[] out) {
        Map<Integer, String> programs = state.exitPrograms.getOrDefault(exitPoint, new TreeMap<>());
        int entryLength = 80;
        int offset = 32;
        BinaryConverter.intToByteArray(offset + programs.size() * entryLength, out, 0);
        BinaryConverter.intToByteArray(offset + programs.size() * entryLength, out, 4);
        text(out, 8, 16, "");
        BinaryConverter.intToByteArray(offset, out, 24);
        BinaryConverter.intToByteArray(programs.size(), out, 28);
        for (Map.Entry<Integer, String> program : programs.entrySet()) {
            String[] name = program.getValue().split("/");
            BinaryConverter.intToByteArray(offset + entryLength, out, offset);
            BinaryConverter.intToByteArray(program.getKey(), out, offset + 36);
            text(out, offset + 40, 10, name[1]);
            text(out, offset + 50, 10, name[0]);
            offset += entryLength;
        }
        return null;
    }
}
