/*
 * Keeps one host in a static field and replaces it on each restart with a new one on a fresh
 * temporary root, so each caller starts without objects left by earlier tests.
 */
package standin.ibmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Test helper: a fresh IBM i stand-in host in the test JVM, on a temporary
 * root folder with its own settings file.
 */
public final class TestHost {

    /**
     * The QSECOFR password used by every test; restart writes it into the host's settings.
     */
    public static final String QSECOFR_PASSWORD = "Secret1";

    private static IbmiHost host;

    private TestHost() {
    }

    /**
     * synchronized, so two callers cannot overlap stopping and starting hosts; the settings are
     * stored to ibmi.properties and loaded back before the host is built from them.
     */
    public static synchronized void restart() throws Exception {
        if (host != null) {
            host.stop();
        }
        File folder = Files.createTempDirectory("ibmi-test").toFile();
        Properties settings = new Properties();
        settings.setProperty("QSECOFR", QSECOFR_PASSWORD);
        settings.setProperty("release", "V7R3M0");
        settings.setProperty("ccsid", "273");
        settings.setProperty("QTIMZON", "QN0100UTCS");
        settings.setProperty("root", new File(folder, "root").getPath());
        File file = new File(folder, "ibmi.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "test host");
        }
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            loaded.load(in);
        }
        host = new IbmiHost(loaded);
        host.start();
    }
}
