package standin.ibmi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.ibm.as400.access.AS400SecurityException;

/**
 * Part of the IBM i stand-in host (not IBM code): the state of the system.
 * Libraries, files, members and IFS files are folders and files under the
 * root folder; every other object is an empty marker file in the same tree.
 * Owners, authorities, profiles, system values, the audit journal with its
 * receivers and entries, and the exit programs are kept in memory.
 */
public class HostState {

    /** The object authorities that OBJAUT sets. */
    static final List<String> OBJECT_RIGHTS = List.of("*OBJEXIST", "*OBJMGT", "*OBJALTER", "*OBJREF");
    /** The data authorities (with *OBJOPR) that DTAAUT sets. */
    static final List<String> DATA_RIGHTS = List.of("*OBJOPR", "*READ", "*ADD", "*UPD", "*DLT", "*EXECUTE");
    static final String QAUDJRN = "/QSYS.LIB/QAUDJRN.JRN";

    /** A user profile. */
    static class Profile {
        String password;
        Set<String> special = new LinkedHashSet<>();
        Date passwordExpires;
        String maxStorage = "*NOMAX";
    }

    /** The owner and the authorities of an object. */
    static class Authority {
        String owner;
        Set<String> publicRights;
        Map<String, Set<String>> privateRights = new HashMap<>();
    }

    /** A journal receiver of QAUDJRN. */
    static class Receiver {
        String library;
        String name;
        Date attached;
        Date detached;
        String previous;
        String next;
        List<Entry> entries = new ArrayList<>();
    }

    /** A journal entry. */
    static class Entry {
        long sequence;
        String code;
        String type;
        Date time;
        String job;
        String user;
        String object;
        String data;

        public String toString() {
            return sequence + " " + code + " " + type + " "
                    + new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS").format(time) + " " + job + " "
                    + user + " " + object + " " + data;
        }
    }

    /** A time zone description, as QWCRTVTZ returns it. */
    static class TimeZoneDescription {
        String name;
        int utcOffset;
        String shortName;
        String fullName;
        String dstShortName = "";
        String dstFullName = "";
        String dstStart = "";
        String dstEnd = "";
        String description;
    }

    final File root;
    final int ccsid;
    final int[] release;
    final Map<String, Profile> profiles = new TreeMap<>();
    final Map<String, Authority> authorities = new HashMap<>();
    final Map<String, Object> systemValues = new HashMap<>();
    final Map<String, TimeZoneDescription> timeZones = new TreeMap<>();
    final Map<String, Receiver> receivers = new HashMap<>();
    /** The exit programs (LIB/PGM) by number, per exit point and format. */
    final Map<String, TreeMap<Integer, String>> exitPrograms = new HashMap<>();
    /** The receiver attached to QAUDJRN, null while there is no QAUDJRN. */
    String attachedReceiver;
    private long sequence;

    HostState(File root, int ccsid, int[] release) {
        this.root = root;
        this.ccsid = ccsid;
        this.release = release;
    }

    /** The IFS path in upper case, without a trailing slash. */
    static String normalize(String path) {
        String result = path.trim().toUpperCase().replaceAll("/+", "/");
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /** The path of LIB/NAME of a type such as *JRN; objects of QSYS are in /QSYS.LIB itself. */
    static String objectPath(String library, String name, String type) {
        String lib = library.toUpperCase();
        return "/QSYS.LIB/" + ("QSYS".equals(lib) ? "" : lib + ".LIB/") + name.toUpperCase() + "."
                + type.toUpperCase().replace("*", "");
    }

    /** The path of a library; QSYS is /QSYS.LIB itself. */
    static String libraryPath(String library) {
        return "QSYS".equalsIgnoreCase(library) ? "/QSYS.LIB" : objectPath("QSYS", library, "LIB");
    }

    /** The path of a qualified name LIB/NAME (or a bare NAME in the library given). */
    static String qualifiedPath(String qualified, String type, String defaultLibrary) {
        int slash = qualified.indexOf('/');
        return slash < 0 ? objectPath(defaultLibrary, qualified, type)
                : objectPath(qualified.substring(0, slash), qualified.substring(slash + 1), type);
    }

    File file(String path) {
        return new File(root, normalize(path));
    }

    boolean exists(String path) {
        return file(path).exists();
    }

    static Set<String> expand(String... values) {
        Set<String> result = new LinkedHashSet<>();
        for (String value : values) {
            switch (value.toUpperCase()) {
                case "*ALL": result.addAll(DATA_RIGHTS); result.addAll(OBJECT_RIGHTS); break;
                case "*CHANGE": case "*RWX": result.addAll(DATA_RIGHTS); break;
                case "*USE": case "*RX": result.addAll(List.of("*OBJOPR", "*READ", "*EXECUTE")); break;
                case "*RW": result.addAll(List.of("*OBJOPR", "*READ", "*ADD", "*UPD", "*DLT")); break;
                case "*EXCLUDE": case "*NONE": case "": break;
                default: result.add(value.toUpperCase());
            }
        }
        return result;
    }

    boolean hasAllObjects(String user) {
        Profile profile = profiles.get(user);
        return profile != null && profile.special.contains("*ALLOBJ");
    }

    /** The authority entry of an object, or of the nearest folder above it that has one. */
    Authority authorityOf(String path) {
        for (String p = normalize(path); ; p = p.substring(0, p.lastIndexOf('/'))) {
            Authority authority = authorities.get(p);
            if (authority != null || p.isEmpty()) {
                return authority;
            }
        }
    }

    /** The rights of a user to an object: *ALLOBJ, owner, private authority, else *PUBLIC. */
    Set<String> rights(String user, String path) {
        Authority authority = authorityOf(path);
        if (hasAllObjects(user) || authority == null || user.equals(authority.owner)) {
            return expand("*ALL");
        }
        Set<String> own = authority.privateRights.get(user);
        return own != null ? own : authority.publicRights;
    }

    boolean allowed(String user, String path, Collection<String> needed) {
        return rights(user, path).containsAll(needed);
    }

    void createObject(String path, String owner, String publicAuthority, boolean folder) throws IOException {
        File file = file(path);
        if (folder ? !file.mkdir() : !file.createNewFile()) {
            throw new IOException("Unable to create " + path);
        }
        Authority authority = new Authority();
        authority.owner = owner;
        authority.publicRights = expand(publicAuthority.split(" "));
        authorities.put(normalize(path), authority);
    }

    /** Deletes an object with everything in it. */
    void deleteObject(String path) throws IOException {
        String prefix = normalize(path);
        File file = file(prefix);
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteObject(prefix + "/" + child.getName());
            }
        }
        Files.delete(file.toPath());
        authorities.remove(prefix);
        receivers.remove(prefix);
    }

    /** Checks a sign-on; a refused one is audited as PW, a good one as JS. */
    Profile signon(String user, String password, String job) throws AS400SecurityException {
        Profile profile = profiles.get(user);
        if (profile == null || profile.password == null || password == null
                || !profile.password.equalsIgnoreCase(password)) {
            audit("*AUTFAIL", "PW", job, user, "QSYS/" + user, "sign-on refused");
            throw new AS400SecurityException("Password is not correct for user profile " + user + ".");
        }
        audit("*JOBDTA", "JS", job, user, "QSYS/" + user, "sign-on");
        return profile;
    }

    /** A system value as the user may see it; the audit values need *AUDIT or *ALLOBJ. */
    Object systemValue(String user, String name) {
        Object value = systemValues.get(name.toUpperCase());
        Profile profile = profiles.get(user);
        if (name.toUpperCase().startsWith("QAUD") && !profile.special.contains("*AUDIT")
                && !profile.special.contains("*ALLOBJ")) {
            return new String[] {pad("*NOTAVL")};
        }
        return value instanceof String[] ? ((String[]) value).clone() : value;
    }

    static String pad(String value) {
        return String.format("%-10s", value);
    }

    /** Writes an audit (T) entry when QAUDJRN exists, QAUDCTL has *AUDLVL and QAUDLVL the level. */
    void audit(String level, String type, String job, String user, String object, String data) {
        List<String> control = Arrays.asList((String[]) systemValues.get("QAUDCTL"));
        List<String> levels = Arrays.asList((String[]) systemValues.get("QAUDLVL"));
        if (control.contains(pad("*AUDLVL")) && levels.contains(pad(level))) {
            journal("T", type, job, user, object, data);
        }
    }

    void journal(String code, String type, String job, String user, String object, String data) {
        if (attachedReceiver == null) {
            return;
        }
        Entry entry = new Entry();
        entry.sequence = ++sequence;
        entry.code = code;
        entry.type = type;
        entry.time = new Date();
        entry.job = job;
        entry.user = user;
        entry.object = object;
        entry.data = data;
        receivers.get(attachedReceiver).entries.add(entry);
    }

    /** Attaches a receiver to QAUDJRN, after the current one; its first entry is J/PR. */
    void attach(String receiverPath, String job, String user) {
        Receiver receiver = receivers.get(receiverPath);
        Date now = new Date();
        if (attachedReceiver != null) {
            Receiver previous = receivers.get(attachedReceiver);
            previous.detached = now;
            previous.next = receiverPath;
            receiver.previous = attachedReceiver;
        }
        receiver.attached = now;
        attachedReceiver = receiverPath;
        journal("J", "PR", job, user, "QSYS/QAUDJRN", receiver.library + "/" + receiver.name);
    }
}
