/*
 * Finds the validator's Swing windows and components by title, text and layout order, works them
 * on the event thread, and polls for results instead of sleeping for fixed times. Lookups walk the
 * component tree depth first, so index-based field lookups depend on layout order and on which
 * components are showing. Two helpers bypass the window: ui builds a proxy user interface that
 * answers every question itself, and hostWithAuditing restarts the test host and enables auditing
 * through ControlAuditing.
 */
package nl.cyrofen.iseries.validator;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import standin.ibmi.TestHost;

/**
 * Test helper: finds and works the validator's windows as a user would, and
 * sets up auditing on the test host through ControlAuditing.
 */
public final class Gui {

    private Gui() {
    }

    /**
     * Polls every 100 ms for up to 600 tries, about 60 seconds, then fails the test naming what
     * was awaited; the condition runs on the test thread, not the event thread.
     */
    static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Depth first, each parent before its children, in getComponents order, and a matching
     * container is searched as well; with no match the list is empty, so a caller's get(0) throws
     * IndexOutOfBoundsException.
     */
    static <T extends Component> List<T> all(Container container, Class<T> type, Predicate<T> match) {
        List<T> result = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                result.add(type.cast(child));
            }
            if (child instanceof Container) {
                result.addAll(all((Container) child, type, match));
            }
        }
        return result;
    }

    static AbstractButton button(Container container, String text) {
        // Only showing buttons count, so a same-named button on a hidden tab is skipped; the first
        // match in tree order wins.
        return all(container, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()).get(0);
    }

    /** The i-th visible text field (passwords included) of a window, in layout order. */
    static JTextComponent field(Container container, int index) {
        // Text panes such as the results log are left out so they do not shift the indexes: in the
        // main window 0 is the host name, 1 the user and 2 the password.
        return all(container, JTextComponent.class, f -> !(f instanceof JTextPane) && f.isShowing()).get(index);
    }

    static void click(AbstractButton button) {
        // invokeLater, so a click that opens a modal dialog does not block the test thread;
        // callers wait for the outcome themselves.
        SwingUtilities.invokeLater(button::doClick);
    }

    static void type(JTextComponent field, String text) throws Exception {
        // invokeAndWait, so the text and any listeners reacting to it are done before the next
        // step reads button states.
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    /** The visible window whose title starts with the text. */
    static Window window(String title) throws InterruptedException {
        Window[] found = new Window[1];
        waitFor("window " + title, () -> {
            for (Window window : Window.getWindows()) {
                // Only Dialog and JFrame titles are compared; any other window gets an empty
                // title, which matches only an empty prefix.
                String windowTitle = window instanceof Dialog ? ((Dialog) window).getTitle()
                        : window instanceof JFrame ? ((JFrame) window).getTitle() : "";
                if (window.isShowing() && windowTitle != null && windowTitle.startsWith(title)) {
                    // An array, because the lambda cannot assign a local variable to hand the
                    // window back.
                    found[0] = window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static JDialog dialog(String title) throws InterruptedException {
        return (JDialog) window(title);
    }

    static String results(Container frame) {
        // The first text pane in the frame holds the results log.
        return all(frame, JTextPane.class, p -> true).get(0).getText();
    }

    static void closeAll() throws Exception {
        // Disposes every window the JVM knows of, showing or not, on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** A user interface that answers as given, has QSECOFR's credentials and logs into the builder. */
    static ISeriesValidatorUI ui(boolean allowInsecure, StringBuilder log) {
        // requestRootCredentials answers with QSECOFR's name and password, any method named log*
        // appends its first argument and a newline to log, every boolean method returns
        // allowInsecure, and all other methods return null.
        return (ISeriesValidatorUI) java.lang.reflect.Proxy.newProxyInstance(Gui.class.getClassLoader(),
                new Class[] {ISeriesValidatorUI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestRootCredentials")) {
                        return new String[] {"QSECOFR", TestHost.QSECOFR_PASSWORD};
                    } else if (method.getName().startsWith("log")) {
                        log.append(args[0]).append('\n');
                    }
                    return method.getReturnType() == boolean.class ? allowInsecure : null;
                });
    }

    /** Starts a fresh host and enables auditing on it with collect user TCIM and UIS collect. */
    public static void hostWithAuditing(String collectPassword) throws Exception {
        TestHost.restart();
        StringBuilder log = new StringBuilder();
        // Fixed answers: host localhost, collect user TCIM with the given password, admin QSECOFR
        // and audit library AUDITLIB; the char arrays are new on each call.
        Credentials credentials = new Credentials() {
            public String getHostName() {
                return "localhost";
            }

            public String getCollectUserName() {
                return "TCIM";
            }

            public char[] getCollectPassword() {
                return collectPassword.toCharArray();
            }

            public String getAdminUserName() {
                return "QSECOFR";
            }

            public char[] getAdminPassword() {
                return TestHost.QSECOFR_PASSWORD.toCharArray();
            }

            public String getAuditLib() {
                return "AUDITLIB";
            }
        };
        // Success is judged only from the text the proxy UI collected, since enableAuditing
        // reports through the log methods.
        ControlAuditing.enableAuditing(credentials, ui(true, log), true, true, 16);
        if (!log.toString().contains("is configured for collecting")) {
            fail("Auditing not enabled: " + log);
        }
    }
}
