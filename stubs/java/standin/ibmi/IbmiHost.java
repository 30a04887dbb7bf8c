/*
 * Starts a throwaway system in a fresh root folder. It parses the release setting into version,
 * release and modification numbers, seeds objects, profiles, system values and two time zones, and
 * makes a self-signed key with the JDK keytool. It then opens the plain and TLS command ports and
 * the FTP server. Each accepted connection gets its own daemon thread, and every request is
 * handled while holding the lock on the shared HostState, so sessions act on it one at a time. A
 * session must sign on before any request other than a ping or a sign-on.
 */
package standin.ibmi;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;

import com.ibm.as400.access.AS400SecurityException;

/**
 * The IBM i stand-in host (not IBM code, and no IBM i): a small program that
 * plays the IBM i system that the project reaches through jt400, which can't
 * be had here. It listens on 8475 (command service), 9475 (the same over TLS)
 * and 21 (FTP with AUTH TLS), and keeps its state in HostState: a restart is
 * a fresh system. Its settings are a properties file (stubs/ibmi.properties).
 */
public class IbmiHost {

    static final String KEY_PASSWORD = "standin";

    private final Properties settings;
    private HostState state;
    private Commands commands;
    private Apis apis;
    private ServerSocket plain;
    private ServerSocket secure;
    private FtpServer ftp;
    private final AtomicInteger jobNumbers = new AtomicInteger(100000);

    public IbmiHost(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/ibmi.properties")) {
            settings.load(in);
        }
        new IbmiHost(settings).start();
        System.out.println("IBM i stand-in host ready: ports 8475, 9475 (TLS) and 21 (FTP)");
    }

    public void start() throws Exception {
        File root = new File(settings.getProperty("root", "target/ibmi-root")).getAbsoluteFile();
        deleteTree(root);
        root.mkdirs();
        String[] release = settings.getProperty("release", "V7R4M0").substring(1).split("[RM]");
        state = new HostState(root, Integer.parseInt(settings.getProperty("ccsid", "37")),
                new int[] {Integer.parseInt(release[0]), Integer.parseInt(release[1]), Integer.parseInt(release[2])});
        commands = new Commands(state);
        apis = new Apis(state);
        seed();
        File keyStore = createCertificate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        plain = listen(new ServerSocket(HostClient.PLAIN_PORT));
        secure = listen(tls.getServerSocketFactory().createServerSocket(HostClient.SECURE_PORT));
        ftp = HostFtp.start(state, keyStore, KEY_PASSWORD);
    }

    public void stop() {
        ftp.stop();
        try {
            plain.close();
            secure.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    /** The objects, profiles and values of a new system. */
    private void seed() throws IOException {
        state.createObject("/QSYS.LIB", "QSYS", "*USE", true);
        state.createObject("/QSYS.LIB/QGPL.LIB", "QSYS", "*CHANGE", true);
        profile("QSECOFR", settings.getProperty("QSECOFR", "QSECOFR"), "*ALLOBJ", "*AUDIT", "*SECADM");
        profile("QDBSHR", null);
        profile("QDBSHRDO", null);
        profile("QTMPLPD", null);
        for (String command : new String[] {"DLTQMQRY", "CRTQMQRY", "STRQMQRY", "CRTSRCPF"}) {
            state.createObject(HostState.objectPath("QSYS", command, "CMD"), "QSYS", "*USE", false);
        }
        state.createObject(HostState.objectPath("QSYS", "CHGJRN", "CMD"), "QSYS", "*EXCLUDE", false);
        state.systemValues.put("QAUDLVL", new String[] {HostState.pad("*NONE")});
        state.systemValues.put("QAUDCTL", new String[] {HostState.pad("*NONE")});
        state.systemValues.put("QTIMZON", settings.getProperty("QTIMZON", "QN0000UTC"));
        state.systemValues.put("QUTCOFFSET", settings.getProperty("QUTCOFFSET", "+0000"));
        zone("QN0000UTC", 0, "UTC", "Coordinated Universal Time", "", "", "", "", "Coordinated Universal Time (UTC)");
        zone("QN0100UTCS", 60, "CET", "Central European Time", "CEST", "Central European Summer Time",
                "037L020000", "107L030000", "UTC+1, Central European Time with summer time");
    }

    private void profile(String name, String password, String... special) throws IOException {
        HostState.Profile profile = new HostState.Profile();
        profile.password = password;
        profile.special.addAll(Arrays.asList(special));
        state.profiles.put(name, profile);
        state.createObject(HostState.objectPath("QSYS", name, "USRPRF"), "QSYS", "*EXCLUDE", false);
    }

    private void zone(String name, int offset, String shortName, String fullName, String dstShortName,
            String dstFullName, String dstStart, String dstEnd, String description) {
        HostState.TimeZoneDescription zone = new HostState.TimeZoneDescription();
        zone.name = name;
        zone.utcOffset = offset;
        zone.shortName = shortName;
        zone.fullName = fullName;
        zone.dstShortName = dstShortName;
        zone.dstFullName = dstFullName;
        zone.dstStart = dstStart;
        zone.dstEnd = dstEnd;
        zone.description = description;
        state.timeZones.put(name, zone);
    }

    /** A key pair with a self-signed certificate by the JDK's keytool; the certificate as CA.CACRT. */
    private File createCertificate() throws IOException, InterruptedException {
        File keyStore = new File(Files.createTempDirectory("ibmi-standin").toFile(), "host.p12");
        keyStore.deleteOnExit();
        keyStore.getParentFile().deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost, O=IBM i stand-in host", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", KEY_PASSWORD);
        File certificate = state.file("/QIBM/UserData/ICSS/Cert/Download/CertAuth/CA.CACRT");
        certificate.getParentFile().mkdirs();
        run(keytool, "-exportcert", "-rfc", "-alias", "host", "-keystore", keyStore.getPath(),
                "-storepass", KEY_PASSWORD, "-file", certificate.getPath());
        return keyStore;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private ServerSocket listen(ServerSocket server) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** One connection: a ping, or a sign-on followed by requests, one reply each. */
    private void serve(Socket socket) {
        try (Socket connection = socket) {
            // Requests and replies travel as serialized Java objects (an operation name followed
            // by its arguments), unlike a real IBM i host server, which speaks its own binary
            // datastream; failures come back as exception objects in the reply rather than as
            // protocol return codes.
            ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
            String[] session = new String[2];
            while (true) {
                Object[] request = (Object[]) in.readObject();
                Object reply;
                synchronized (state) {
                    reply = handle(session, request);
                }
                out.writeObject(reply);
                out.flush();
                out.reset();
            }
        } catch (EOFException | java.net.SocketException | javax.net.ssl.SSLException e) {
            // the client went away
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Handles one request of a session {user, job}. */
    private Object handle(String[] session, Object[] request) {
        String operation = (String) request[0];
        if ("ping".equals(operation)) {
            return "pong";
        }
        if ("signon".equals(operation)) {
            String user = ((String) request[1]).toUpperCase();
            String job = String.format("%06d/%s/QZRCSRVS", jobNumbers.incrementAndGet(), user);
            try {
                state.signon(user, (String) request[2], job);
            } catch (AS400SecurityException refused) {
                return refused;
            }
            session[0] = user;
            session[1] = job;
            Map<String, Object> info = new HashMap<>();
            info.put("ccsid", state.ccsid);
            info.put("version", state.release[0]);
            info.put("release", state.release[1]);
            info.put("modification", state.release[2]);
            info.put("signonDate", System.currentTimeMillis());
            info.put("dateFormat", Commands.DATE_FORMAT);
            info.put("dateSeparator", Commands.DATE_SEPARATOR);
            return info;
        }
        String user = session[0];
        if (user == null) {
            return new AS400SecurityException("Not signed on.");
        }
        switch (operation) {
            case "command":
                return commands.run(user, session[1], (String) request[1]);
            case "call":
                return apis.call(user, (String) request[1], (String) request[2], (byte[][]) request[3], (int[]) request[4]);
            case "sysval":
                Object value = state.systemValue(user, (String) request[1]);
                return value != null ? value : new IOException("System value " + request[1] + " not found.");
            case "exists":
                return state.exists((String) request[1]);
            case "list":
                String[] names = state.file((String) request[1]).list();
                return names == null ? new String[0] : names;
            case "user":
                HostState.Profile profile = state.profiles.get(((String) request[1]).toUpperCase());
                return new Object[] {profile != null, profile == null ? null : profile.passwordExpires};
            default:
                return commands.file(user, session[1], operation, (String) request[1],
                        request.length > 2 ? request[2] : null);
        }
    }
}
