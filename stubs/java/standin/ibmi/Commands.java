package standin.ibmi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;

/**
 * Part of the IBM i stand-in host (not IBM code): the CL commands that the
 * project runs, each with its authority rule, working on the HostState. A
 * failed command answers false with its messages.
 */
class Commands {

    /** A command that failed, with the id and text of its escape message. */
    static class Failure extends Exception {
        final String id;

        Failure(String id, String text) {
            super(text);
            this.id = id;
        }
    }

    /**
     * The date format and separator are fixed here, while IBM i takes them from each job's
     * attributes, so parseTime only accepts a FROMTIME whose date is written as day/month/year
     * with slashes.
     */
    static final String DATE_FORMAT = "*DMY";
    static final String DATE_SEPARATOR = "/";

    private final HostState state;

    Commands(HostState state) {
        this.state = state;
    }

    /** Runs a command; the reply is {Boolean success, String[][] messages of {text, help}}. */
    Object[] run(String user, String job, String command) {
        try {
            Map<String, String> parameters = parse(command);
            String name = parameters.get("COMMAND");
            String commandObject = HostState.objectPath("QSYS", name, "CMD");
            if (state.exists(commandObject)) {
                need(user, commandObject, name + " in QSYS type *CMD", "*USE");
            }
            execute(new Call(user, job, name, parameters));
            return new Object[] {Boolean.TRUE, new String[0][]};
        } catch (Failure failure) {
            return new Object[] {Boolean.FALSE, new String[][] {{failure.getMessage(),
                "Message ID " + failure.id + ": " + failure.getMessage() + " The command was " + command + "."}}};
        } catch (IOException | RuntimeException e) {
            return new Object[] {Boolean.FALSE, new String[][] {{"Error found on " + command + ": " + e,
                "Message ID CPF0001."}}};
        }
    }

    /** One run of a command: who runs it and its parameters. */
    private static class Call {
        final String user;
        final String job;
        final String name;
        final Map<String, String> parameters;

        Call(String user, String job, String name, Map<String, String> parameters) {
            this.user = user;
            this.job = job;
            this.name = name;
            this.parameters = parameters;
        }

        /** A parameter by keyword, or else by its position. */
        String get(String keyword, int position) {
            String value = parameters.get(keyword);
            return value != null ? value : parameters.get(String.valueOf(position));
        }

        String get(String keyword) {
            return parameters.get(keyword);
        }

        String required(String keyword, int position) throws Failure {
            String value = get(keyword, position);
            if (value == null) {
                throw new Failure("CPD0071", "Parameter " + keyword + " required for " + name + ".");
            }
            return value;
        }
    }

    /**
     * The parameters of a command, keyword values upper case (but TEXT), the
     * command's name under COMMAND and the positional values under 1, 2, ...
     */
    static Map<String, String> parse(String command) {
        Map<String, String> result = new LinkedHashMap<>();
        String text = command.trim();
        int position = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == ' ') {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '(') {
                i++;
            }
            String word = text.substring(start, i).toUpperCase();
            if (i < text.length() && text.charAt(i) == '(') {
                int valueStart = i + 1;
                int depth = 0;
                boolean quoted = false;
                for (; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '\'') {
                        quoted = !quoted;
                    } else if (!quoted && c == '(') {
                        depth++;
                    } else if (!quoted && c == ')' && --depth == 0) {
                        break;
                    }
                }
                String value = text.substring(valueStart, Math.min(i, text.length())).trim();
                if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")
                        && value.indexOf('\'', 1) == value.length() - 1) {
                    value = value.substring(1, value.length() - 1);
                }
                // Every value but TEXT is upper-cased even when it is quoted, unlike CL, which
                // keeps the case of a quoted string, so PASSWORD('abc') is stored as ABC. A quoted
                // value with an inner apostrophe keeps its outer quotes, where CL reads a doubled
                // apostrophe as one.
                result.put(word, "TEXT".equals(word) ? value : value.toUpperCase());
                i++;
            } else {
                result.put(position == 0 ? "COMMAND" : String.valueOf(position), word);
                position++;
            }
        }
        return result;
    }

    private void execute(Call call) throws Failure, IOException {
        switch (call.name) {
            case "CHKOBJ": checkObject(call); break;
            case "CRTLIB": createLibrary(call); break;
            case "DLTLIB": deleteLibrary(call); break;
            case "CRTJRNRCV": createReceiver(call); break;
            case "DLTJRNRCV": deleteReceivers(call); break;
            case "CRTJRN": createJournal(call); break;
            case "DLTJRN": deleteJournal(call); break;
            case "CHGJRN": changeJournal(call); break;
            case "DSPJRN": displayJournal(call); break;
            case "CHGSYSVAL": changeSystemValue(call); break;
            case "CRTUSRPRF": createProfile(call); break;
            case "CHGUSRPRF": changeProfile(call); break;
            case "DLTUSRPRF": deleteProfile(call); break;
            case "CHGOWN": changeOwner(call); break;
            case "CHGAUT": changeAuthority(call); break;
            case "GRTOBJAUT": grantAuthority(call); break;
            case "CRTSRCPF": createSourceFile(call); break;
            case "CRTCLPGM": createProgram(call); break;
            case "ADDEXITPGM": addExitProgram(call); break;
            case "RMVEXITPGM": removeExitProgram(call); break;
            // A command outside this switch fails with CPD0030 even where IBM i has that command.
            default: throw new Failure("CPD0030", "Command " + call.name + " in library *LIBL not found.");
        }
    }

    /**
     * An operation of IFSJavaFile or SequentialFile on the object at a path;
     * the reply, or the exception that the client throws.
     */
    Object file(String user, String job, String operation, String path, Object argument) {
        String member = HostState.normalize(path);
        String file = member.substring(0, member.lastIndexOf('/'));
        try {
            switch (operation) {
                case "delete":
                    if (!state.exists(member)) {
                        return Boolean.FALSE;
                    }
                    needToDelete(user, member, member);
                    state.audit("*DELETE", "DO", job, user, member, "deleted");
                    state.deleteObject(member);
                    return Boolean.TRUE;
                case "createfile":
                    if (state.exists(file)) {
                        throw new Failure("CPF5813", "File " + file + " already exists.");
                    }
                    needToCreateIn(user, library(file));
                    state.createObject(file, user, "*CHANGE", true);
                    state.file(member).createNewFile();
                    return Boolean.TRUE;
                case "openfile":
                    need(user, member, "member " + member, "*USE");
                    return Boolean.TRUE;
                case "writefile":
                    need(user, member, "member " + member, "*ADD");
                    try (Writer writer = new FileWriter(state.file(member), StandardCharsets.UTF_8, true)) {
                        writer.write(argument + "\n");
                    }
                    return Boolean.TRUE;
                case "deletefile":
                    needToDelete(user, file, "file " + file);
                    state.audit("*DELETE", "DO", job, user, file, "*FILE");
                    state.deleteObject(file);
                    return Boolean.TRUE;
                default:
                    return new IOException("Unknown request " + operation);
            }
        } catch (Failure failure) {
            return "CPF9802".equals(failure.id) || "CPF2222".equals(failure.id)
                    ? new AS400SecurityException(failure.getMessage())
                    : new AS400Exception(failure.id + ": " + failure.getMessage());
        } catch (IOException e) {
            return e;
        }
    }

    // ---------------------------------------------------------------- rules

    /** The object must exist and the user must have the rights to it. */
    private void need(String user, String path, String what, String... rights) throws Failure {
        if (!state.exists(path)) {
            throw new Failure("CPF9801", "Object " + what + " not found.");
        }
        if (!state.allowed(user, path, HostState.expand(rights))) {
            throw new Failure("CPF9802", "Not authorized to object " + what + ".");
        }
    }

    private void needAllObjects(String user, String what) throws Failure {
        if (!state.hasAllObjects(user)) {
            throw new Failure("CPF2222", "Not authorized to " + what + ": *ALLOBJ special authority is needed.");
        }
    }

    /** Creating in a library needs *ADD on it; in QSYS that takes *ALLOBJ. */
    private void needToCreateIn(String user, String library) throws Failure {
        if ("QSYS".equals(library)) {
            needAllObjects(user, "create objects in QSYS");
        }
        need(user, HostState.libraryPath(library), "library " + library, "*ADD");
    }

    private String library(String path) {
        String[] parts = HostState.normalize(path).split("/");
        return parts.length > 3 && parts[2].endsWith(".LIB") ? parts[2].substring(0, parts[2].length() - 4) : "QSYS";
    }

    private void needToDelete(String user, String path, String what) throws Failure {
        if ("QSYS".equals(library(path))) {
            needAllObjects(user, "delete " + what + " from QSYS");
        }
        need(user, path, what, "*OBJEXIST");
    }

    private void needProfile(String name) throws Failure {
        if (!state.profiles.containsKey(name)) {
            throw new Failure("CPF2204", "User profile " + name + " not found.");
        }
    }

    // ------------------------------------------------------------- commands

    private void checkObject(Call call) throws Failure {
        String type = call.required("OBJTYPE", 2);
        String object = call.required("OBJ", 1);
        String path = HostState.qualifiedPath(object, type, "QSYS");
        String what = object + " type " + type;
        if (!state.exists(path)) {
            throw new Failure("CPF9801", "Object " + what + " not found.");
        }
        String authority = call.get("AUT");
        if (authority != null && !state.allowed(call.user, path, HostState.expand(authority.split(" ")))) {
            state.audit("*AUTFAIL", "AF", call.job, call.user, object, "CHKOBJ " + authority);
            throw new Failure("CPF9802", "Not authorized to object " + what + ".");
        }
    }

    private void createLibrary(Call call) throws Failure, IOException {
        String library = call.required("LIB", 1);
        String path = HostState.objectPath("QSYS", library, "LIB");
        needToCreateIn(call.user, "QSYS");
        if (state.exists(path)) {
            throw new Failure("CPF2111", "Library " + library + " already exists.");
        }
        state.createObject(path, call.user, orDefault(call.get("AUT"), "*CHANGE"), true);
    }

    private void deleteLibrary(Call call) throws Failure, IOException {
        String library = call.required("LIB", 1);
        String path = HostState.objectPath("QSYS", library, "LIB");
        needToDelete(call.user, path, "library " + library);
        state.audit("*DELETE", "DO", call.job, call.user, "QSYS/" + library, "*LIB");
        state.deleteObject(path);
    }

    private void createReceiver(Call call) throws Failure, IOException {
        String receiver = call.required("JRNRCV", 1);
        String path = HostState.qualifiedPath(receiver, "JRNRCV", "QGPL");
        createReceiver(call.user, path, orDefault(call.get("AUT"), "*CHANGE"));
    }

    private HostState.Receiver createReceiver(String user, String path, String publicAuthority)
            throws Failure, IOException {
        String library = library(path);
        needToCreateIn(user, library);
        if (state.exists(path)) {
            throw new Failure("CPF7010", "Journal receiver " + path + " already exists.");
        }
        state.createObject(path, user, publicAuthority, false);
        HostState.Receiver receiver = new HostState.Receiver();
        receiver.library = library;
        String file = new File(path).getName();
        receiver.name = file.substring(0, file.lastIndexOf('.'));
        state.receivers.put(HostState.normalize(path), receiver);
        return receiver;
    }

    private void deleteReceivers(Call call) throws Failure, IOException {
        String receiver = call.required("JRNRCV", 1);
        List<String> paths = new ArrayList<>();
        if (receiver.endsWith("*")) {
            String library = receiver.substring(0, receiver.indexOf('/'));
            String prefix = receiver.substring(receiver.indexOf('/') + 1, receiver.length() - 1);
            for (HostState.Receiver each : new TreeMap<>(state.receivers).values()) {
                if (each.library.equals(library) && each.name.startsWith(prefix)) {
                    paths.add(HostState.objectPath(each.library, each.name, "JRNRCV"));
                }
            }
            if (paths.isEmpty()) {
                throw new Failure("CPF2125", "No objects deleted: no receiver " + receiver + ".");
            }
        } else {
            paths.add(HostState.qualifiedPath(receiver, "JRNRCV", "QGPL"));
        }
        for (String path : paths) {
            if (path.equals(state.attachedReceiver)) {
                throw new Failure("CPF7021", "Journal receiver " + path + " is attached and cannot be deleted.");
            }
            needToDelete(call.user, path, "journal receiver " + path);
            state.audit("*DELETE", "DO", call.job, call.user, path, "*JRNRCV");
            state.deleteObject(path);
        }
    }

    private void createJournal(Call call) throws Failure, IOException {
        String path = HostState.qualifiedPath(call.required("JRN", 1), "JRN", "QGPL");
        // IBM i lets CRTJRN create a journal of any name in any library; here any journal other
        // than the audit journal fails with CPF7001.
        if (!HostState.QAUDJRN.equals(path)) {
            throw new Failure("CPF7001", "Only the audit journal QSYS/QAUDJRN is kept by this system.");
        }
        needToCreateIn(call.user, "QSYS");
        if (state.exists(path)) {
            throw new Failure("CPF7010", "Journal QSYS/QAUDJRN already exists.");
        }
        String receiver = HostState.qualifiedPath(call.required("JRNRCV", 2), "JRNRCV", "QGPL");
        need(call.user, receiver, "journal receiver " + receiver, "*OBJMGT");
        state.createObject(path, call.user, orDefault(call.get("AUT"), "*CHANGE"), false);
        state.attach(receiver, call.job, call.user);
    }

    private void deleteJournal(Call call) throws Failure, IOException {
        String path = HostState.qualifiedPath(call.required("JRN", 1), "JRN", "QGPL");
        needToDelete(call.user, path, "journal " + path);
        state.audit("*DELETE", "DO", call.job, call.user, "QSYS/QAUDJRN", "*JRN");
        state.receivers.get(state.attachedReceiver).detached = new Date();
        state.attachedReceiver = null;
        state.deleteObject(path);
    }

    /** The name CHGJRN JRNRCV(*GEN) gives the receiver after this one, null on overflow. */
    static String generatedName(String name) {
        Matcher matcher = Pattern.compile("^(.*?)(\\d+)$").matcher(name);
        if (!matcher.matches()) {
            return (name.length() > 6 ? name.substring(0, 6) : name) + "0001";
        }
        String digits = matcher.group(2);
        String next = String.format("%0" + digits.length() + "d", Long.parseLong(digits) + 1);
        return next.length() > digits.length() ? null : matcher.group(1) + next;
    }

    private void changeJournal(Call call) throws Failure, IOException {
        String path = HostState.qualifiedPath(call.required("JRN", 1), "JRN", "QGPL");
        if (!state.exists(path)) {
            throw new Failure("CPF9801", "Journal " + path + " not found.");
        }
        String receiver = call.get("JRNRCV", 2);
        if (receiver == null) {
            return;
        }
        need(call.user, path, "journal QSYS/QAUDJRN", "*OBJMGT");
        String target;
        if ("*GEN".equals(receiver)) {
            HostState.Receiver current = state.receivers.get(state.attachedReceiver);
            String name = generatedName(current.name);
            if (name == null) {
                throw new Failure("CPF7019", "Receiver name " + current.name + " cannot be generated any further.");
            }
            target = HostState.objectPath(current.library, name, "JRNRCV");
            HostState.Authority previous = state.authorities.get(state.attachedReceiver);
            createReceiver(call.user, target, "*EXCLUDE");
            HostState.Authority copy = state.authorities.get(target);
            copy.owner = previous.owner;
            copy.publicRights = new HashSet<>(previous.publicRights);
            copy.privateRights = new HashMap<>(previous.privateRights);
        } else {
            target = HostState.qualifiedPath(receiver, "JRNRCV", "QGPL");
            need(call.user, target, "journal receiver " + receiver, "*OBJMGT");
            if (state.receivers.get(target).attached != null) {
                throw new Failure("CPF7012", "Journal receiver " + receiver + " was attached before.");
            }
        }
        state.attach(target, call.job, call.user);
    }

    private void displayJournal(Call call) throws Failure, IOException {
        String journal = HostState.qualifiedPath(call.required("JRN", 1), "JRN", "QGPL");
        need(call.user, journal, "journal " + journal, "*USE");
        // RCVRNG is required here, and special values such as *CURRENT or *CURCHAIN are not given
        // their IBM i meaning, while on IBM i RCVRNG defaults to *CURRENT.
        String[] range = call.required("RCVRNG", 2).split(" +");
        String first = HostState.qualifiedPath(range[0], "JRNRCV", "QGPL");
        String last = HostState.qualifiedPath(range[range.length - 1], "JRNRCV", "QGPL");
        long from = number(orDefault(call.get("FROMENT"), "*FIRST"), 0);
        long to = number(orDefault(call.get("TOENT"), "*LAST"), Long.MAX_VALUE);
        Date since = call.get("FROMTIME") == null ? null : parseTime(call.get("FROMTIME"));
        List<String> lines = new ArrayList<>();
        for (String path = first; path != null; path = path.equals(last) ? null : state.receivers.get(path).next) {
            need(call.user, path, "journal receiver " + path, "*USE");
            for (HostState.Entry entry : state.receivers.get(path).entries) {
                if (entry.sequence >= from && entry.sequence <= to && (since == null || !entry.time.before(since))) {
                    lines.add(entry.toString());
                }
            }
        }
        if (lines.isEmpty()) {
            throw new Failure("CPF7062", "No entries converted or copied.");
        }
        // OUTFILE must be qualified as library/file. An unqualified name leaves no second part, so
        // the index below throws and run answers with CPF0001, where IBM i looks the file up in
        // *LIBL.
        String[] outfile = call.required("OUTFILE", 0).split("/");
        String filePath = HostState.objectPath(outfile[0], outfile[1], "FILE");
        String member = filePath + "/" + outfile[1] + ".MBR";
        if (!state.exists(filePath)) {
            needToCreateIn(call.user, outfile[0]);
            state.createObject(filePath, call.user, "*EXCLUDE", true);
        }
        need(call.user, filePath, "file " + call.get("OUTFILE"), "*ADD");
        boolean add = orDefault(call.get("OUTMBR"), "*FIRST *REPLACE").endsWith("*ADD");
        try (Writer writer = new FileWriter(state.file(member), StandardCharsets.UTF_8, add)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
    }

    private static long number(String value, long special) {
        return value.startsWith("*") ? special : Long.parseLong(value);
    }

    /** A time as FROMTIME('date' time) gives it, in the job's date format. */
    static Date parseTime(String value) throws Failure {
        String pattern = DATE_FORMAT.equals("*DMY") ? "dd/MM/yyyy" : "yyyy/MM/dd";
        try {
            return new SimpleDateFormat("''" + pattern.replace("/", DATE_SEPARATOR) + "'' HHmmss").parse(value);
        } catch (ParseException e) {
            throw new Failure("CPD0084", "Value " + value + " is not a time in the job's date format.");
        }
    }

    private void changeSystemValue(Call call) throws Failure {
        String name = call.required("SYSVAL", 1);
        // Only *ALLOBJ is checked, while IBM i also asks for *SECADM to change security system
        // values, and the new value is stored without any check of its range or form.
        needAllObjects(call.user, "change system values");
        Object old = state.systemValues.get(name);
        if (old == null) {
            throw new Failure("CPF1028", "System value " + name + " not found.");
        }
        String value = call.required("VALUE", 2);
        if (old instanceof String[]) {
            String[] entries = value.trim().split(" +");
            for (int i = 0; i < entries.length; i++) {
                entries[i] = HostState.pad(entries[i]);
            }
            state.systemValues.put(name, entries);
        } else {
            state.systemValues.put(name, value);
        }
        state.audit("*SECURITY", "SV", call.job, call.user, name, value);
    }

    private void createProfile(Call call) throws Failure, IOException {
        String name = call.required("USRPRF", 1);
        // CRTUSRPRF on IBM i needs *SECADM special authority; here only *ALLOBJ is checked.
        needAllObjects(call.user, "create user profiles");
        if (state.profiles.containsKey(name)) {
            throw new Failure("CPF2214", "User profile " + name + " already exists.");
        }
        HostState.Profile profile = new HostState.Profile();
        state.createObject(HostState.objectPath("QSYS", name, "USRPRF"), call.user, "*EXCLUDE", false);
        state.profiles.put(name, profile);
        setProfile(call, profile);
        state.audit("*SECURITY", "CP", call.job, call.user, "QSYS/" + name, "created");
    }

    private void setProfile(Call call, HostState.Profile profile) {
        if (call.get("PASSWORD") != null) {
            profile.password = call.get("PASSWORD");
        }
        if (call.get("MAXSTG") != null) {
            profile.maxStorage = call.get("MAXSTG");
        }
        String interval = call.get("PWDEXPITV");
        if (interval != null) {
            profile.passwordExpires = interval.startsWith("*") ? null
                    : new Date(System.currentTimeMillis() + Long.parseLong(interval) * 86400000L);
        }
        if (call.get("SPCAUT") != null) {
            // Special values such as *USRCLS or *NONE are kept as plain words in the set and are
            // not expanded, unlike IBM i, where *USRCLS grants the authorities of the user class
            // and *NONE grants none.
            profile.special = new HashSet<>(List.of(call.get("SPCAUT").split(" +")));
        }
    }

    private void changeProfile(Call call) throws Failure {
        String name = call.required("USRPRF", 1);
        // Here too only *ALLOBJ is checked, where IBM i asks for *SECADM.
        needAllObjects(call.user, "change user profiles");
        needProfile(name);
        setProfile(call, state.profiles.get(name));
        state.audit("*SECURITY", "CP", call.job, call.user, "QSYS/" + name, "changed");
    }

    private void deleteProfile(Call call) throws Failure, IOException {
        String name = call.required("USRPRF", 1);
        needAllObjects(call.user, "delete user profiles");
        needProfile(name);
        List<String> owned = new ArrayList<>();
        for (Map.Entry<String, HostState.Authority> entry : state.authorities.entrySet()) {
            if (name.equals(entry.getValue().owner)) {
                owned.add(entry.getKey());
            }
        }
        if (!owned.isEmpty() && !"*DLT".equals(call.get("OWNOBJOPT"))) {
            throw new Failure("CPF2160", "User profile " + name + " owns objects; use OWNOBJOPT(*DLT).");
        }
        owned.sort(null);
        for (String path : owned) {
            if (state.exists(path)) {
                state.deleteObject(path);
            }
        }
        for (HostState.Authority authority : state.authorities.values()) {
            authority.privateRights.remove(name);
        }
        state.profiles.remove(name);
        state.deleteObject(HostState.objectPath("QSYS", name, "USRPRF"));
        state.audit("*DELETE", "DO", call.job, call.user, "QSYS/" + name, "*USRPRF");
    }

    private void changeOwner(Call call) throws Failure {
        String path = HostState.normalize(call.required("OBJ", 1));
        String owner = call.required("NEWOWN", 2);
        need(call.user, path, path, "*OBJEXIST");
        HostState.Authority authority = state.authorityOf(path);
        if (!state.hasAllObjects(call.user) && !call.user.equals(authority.owner)) {
            throw new Failure("CPF9802", "Only the owner may give " + path + " to another owner.");
        }
        needProfile(owner);
        if (!"*YES".equals(call.get("RVKOLDAUT")) && authority.owner != null) {
            authority.privateRights.put(authority.owner, HostState.expand("*ALL"));
        }
        authority.privateRights.remove(owner);
        authority.owner = owner;
        state.audit("*SECURITY", "CA", call.job, call.user, path, "owner " + owner);
    }

    private void changeAuthority(Call call) throws Failure {
        String object = HostState.normalize(call.required("OBJ", 1));
        List<String> paths = new ArrayList<>();
        if (object.endsWith("/*")) {
            String folder = object.substring(0, object.length() - 2);
            need(call.user, folder, folder, "*USE");
            for (String name : new TreeMap<>(children(folder)).keySet()) {
                paths.add(folder + "/" + name);
            }
        } else {
            paths.add(object);
        }
        String user = call.required("USER", 2);
        for (String path : paths) {
            need(call.user, path, path, "*OBJMGT");
            Set<String> rights = new HashSet<>(current(path, user));
            if (call.get("DTAAUT") != null) {
                rights.removeAll(HostState.DATA_RIGHTS);
                rights.addAll(HostState.expand(call.get("DTAAUT")));
            }
            if (call.get("OBJAUT") != null) {
                rights.removeAll(HostState.OBJECT_RIGHTS);
                rights.addAll(HostState.expand(call.get("OBJAUT").split(" +")));
            }
            setRights(path, user, rights);
            state.audit("*SECURITY", "CA", call.job, call.user, path, user + " " + rights);
        }
    }

    private Map<String, File> children(String folder) {
        Map<String, File> result = new HashMap<>();
        File[] files = state.file(folder).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            result.put(files[i].getName(), files[i]);
        }
        return result;
    }

    private Set<String> current(String path, String user) throws Failure {
        HostState.Authority authority = state.authorityOf(path);
        if ("*PUBLIC".equals(user)) {
            return authority.publicRights;
        }
        needProfile(user);
        Set<String> rights = authority.privateRights.get(user);
        return rights == null ? new HashSet<>() : rights;
    }

    private void setRights(String path, String user, Set<String> rights) {
        HostState.Authority authority = state.authorities.get(HostState.normalize(path));
        if (authority == null) {
            HostState.Authority inherited = state.authorityOf(path);
            authority = new HostState.Authority();
            authority.owner = inherited.owner;
            authority.publicRights = new HashSet<>(inherited.publicRights);
            state.authorities.put(HostState.normalize(path), authority);
        }
        if ("*PUBLIC".equals(user)) {
            authority.publicRights = rights;
        } else {
            authority.privateRights.put(user, rights);
        }
    }

    private void grantAuthority(Call call) throws Failure {
        String object = call.required("OBJ", 1);
        String type = call.required("OBJTYPE", 2);
        List<String> paths = new ArrayList<>();
        if (object.endsWith("/*ALL")) {
            String library = object.substring(0, object.indexOf('/'));
            String folder = HostState.libraryPath(library);
            // OBJTYPE(*ALL) yields the suffix .ALL, which matches only names ending in .ALL, where
            // IBM i grants the authority on objects of every type in the library.
            String suffix = "." + type.replace("*", "");
            for (String name : new TreeMap<>(children(folder)).keySet()) {
                if (name.endsWith(suffix)) {
                    paths.add(folder + "/" + name);
                }
            }
        } else {
            paths.add(HostState.qualifiedPath(object, type, "QGPL"));
        }
        for (String path : paths) {
            need(call.user, path, path, "*OBJMGT");
            if (call.get("REFOBJ") != null) {
                String reference = HostState.qualifiedPath(call.get("REFOBJ"), type, "QGPL");
                need(call.user, reference, reference, "*USE");
                HostState.Authority from = state.authorityOf(reference);
                setRights(path, "*PUBLIC", new HashSet<>(from.publicRights));
                state.authorities.get(path).privateRights = new HashMap<>(from.privateRights);
            } else {
                String user = call.required("USER", 3);
                Set<String> rights = "*YES".equals(call.get("REPLACE")) ? new HashSet<>()
                        : new HashSet<>(current(path, user));
                rights.addAll(HostState.expand(call.required("AUT", 4).split(" +")));
                setRights(path, user, rights);
            }
            state.audit("*SECURITY", "CA", call.job, call.user, path, "granted");
        }
    }

    private void createSourceFile(Call call) throws Failure, IOException {
        String[] file = call.required("FILE", 1).split("/");
        String path = HostState.objectPath(file[0], file[1], "FILE");
        needToCreateIn(call.user, file[0]);
        if (state.exists(path)) {
            throw new Failure("CPF5813", "File " + file[1] + " in library " + file[0] + " already exists.");
        }
        state.createObject(path, call.user, orDefault(call.get("AUT"), "*CHANGE"), true);
        String member = call.get("MBR");
        // No member is added for *FILE or any other special value, or when MBR is left out, while
        // IBM i's default MBR(*FILE) adds a member named after the file.
        if (member != null && !member.startsWith("*")) {
            state.file(path + "/" + member + ".MBR").createNewFile();
        }
    }

    private void createProgram(Call call) throws Failure, IOException {
        String[] program = call.required("PGM", 1).split("/");
        String[] source = call.required("SRCFILE", 2).split("/");
        String member = HostState.objectPath(source[0], source[1], "FILE") + "/"
                + orDefault(call.get("SRCMBR"), program[1]) + ".MBR";
        if (!state.exists(member)) {
            throw new Failure("CPF9815", "Member " + member + " not found.");
        }
        String path = HostState.objectPath(program[0], program[1], "PGM");
        needToCreateIn(call.user, program[0]);
        if (state.exists(path)) {
            state.deleteObject(path);
        }
        // No compile takes place: the source member only has to exist, and its text is never read.
        state.createObject(path, call.user, orDefault(call.get("AUT"), "*CHANGE"), false);
    }

    private void addExitProgram(Call call) throws Failure {
        needAllObjects(call.user, "add exit programs");
        TreeMap<Integer, String> programs = exitPoint(call);
        String number = orDefault(call.get("PGMNBR"), "*LOW");
        // Any special value takes one above the highest number in use. With programs 1 and 3
        // registered, *LOW gives 4 here, while IBM i's *LOW gives the lowest free number, 2.
        int programNumber = !number.startsWith("*") ? Integer.parseInt(number)
                : programs.isEmpty() ? 1 : programs.lastKey() + 1;
        if (programs.containsKey(programNumber)) {
            throw new Failure("CPF3C2C", "Program number " + programNumber + " is in use.");
        }
        programs.put(programNumber, call.required("PGM", 4));
    }

    private void removeExitProgram(Call call) throws Failure {
        needAllObjects(call.user, "remove exit programs");
        String number = call.required("PGMNBR", 3);
        if (exitPoint(call).remove(Integer.valueOf(number)) == null) {
            throw new Failure("CPF3C2A", "Exit program number " + number + " not found.");
        }
    }

    private TreeMap<Integer, String> exitPoint(Call call) throws Failure {
        // Any exit point and format name is accepted and registered on first use, whereas IBM i
        // rejects an exit point that is not registered unless CRTEXITPNT(*YES) is given.
        return state.exitPrograms.computeIfAbsent(call.required("EXITPNT", 1) + " " + call.required("FORMAT", 2),
                key -> new TreeMap<>());
    }

    private static String orDefault(String value, String otherwise) {
        return value == null ? otherwise : value;
    }
}
