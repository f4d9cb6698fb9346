package com.selrivo;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;

import stubs.UpdateServer;

/**
 * The stand-in Windows machine that surefire's settings point the code at (the working directory,
 * windir, the registry file, stubs/bin on PATH), set up as stubs/run sets it up, and a few ways
 * to use the Swing windows as a user does.
 */
public final class TestMachine {
    public static final File DIR = new File(System.getProperty("user.dir"));
    public static final File WINDIR = new File(System.getenv("windir"));
    public static final File SERVER = new File(DIR, "server");
    public static final String INTERNATIONAL = "HKEY_CURRENT_USER\\Control Panel\\International\\";

    static {
        // a System.exit of the windows (on the event thread) throws instead of ending the tests
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                if (EventQueue.isDispatchThread()) {
                    throw new SecurityException(String.valueOf(status));
                }
            }
        });
    }

    private TestMachine() {
    }

    /** A new stand-in Windows machine: empty win.ini, a new Windows' date and time formats. */
    public static void fresh() throws IOException {
        DIR.mkdirs();
        FileUtils.cleanDirectory(DIR);
        WINDIR.mkdirs();
        new File(WINDIR, "win.ini").createNewFile();
        new File(System.getenv("ProgramFiles")).mkdirs();
        new File(System.getenv("COMMONPROGRAMFILES")).mkdirs();
        SERVER.mkdirs();
        Properties registry = new Properties();
        registry.setProperty(INTERNATIONAL + "sShortDate", "d.M.yyyy");
        registry.setProperty(INTERNATIONAL + "sTimeFormat", "H:mm:ss");
        try (OutputStream out = new FileOutputStream(System.getProperty("stubs.registry"))) {
            registry.store(out, null);
        }
    }

    /** The update and time server stand-in, reached as this JVM's HTTP proxy. */
    public static HttpServer server(long offsetMinutes) throws IOException {
        HttpServer server = UpdateServer.start(0, SERVER, offsetMinutes, new File(System.getenv("STUBS_LOG")));
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** A zip in the served folder; entries are given as name, content, name, content... */
    public static void zip(String name, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(SERVER, name)))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public static String log() throws IOException {
        File log = new File(System.getenv("STUBS_LOG"));
        return log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "";
    }

    /** Waits for the stand-ins' log to hold the text (the commands run without being waited for). */
    public static String waitForLog(String text) throws Exception {
        return waitFor(() -> log().contains(text) ? log() : null, "the log to hold " + text);
    }

    public static Properties registry() throws IOException {
        Properties registry = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.registry"))) {
            registry.load(in);
        }
        return registry;
    }

    public static <T> T waitFor(Callable<T> found, String what) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T value = found.call();
            if (value != null) {
                return value;
            }
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** Waits for a showing component of the type that the test accepts. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        return waitFor(() -> onEdt(() -> {
            List<Component> all = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    collect(window, all);
                }
            }
            for (Component component : all) {
                if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
                    return type.cast(component);
                }
            }
            return null;
        }), "a " + type.getSimpleName());
    }

    private static void collect(Component component, List<Component> all) {
        all.add(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, all);
            }
        }
    }

    public static AbstractButton button(String text) throws Exception {
        return find(AbstractButton.class, b -> text.equals(b.getText()));
    }

    public static void click(String text) throws Exception {
        press(button(text));
    }

    private static void press(AbstractButton button) throws Exception {
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /** Answers the message box that shows the text, typing the input first where one is given. */
    public static void answer(String text, String input) throws Exception {
        JOptionPane pane = find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
        if (input != null) {
            JTextField field = find(JTextField.class, pane::isAncestorOf);
            onEdt(() -> {
                field.setText(input);
                return null;
            });
        }
        press(find(AbstractButton.class,
                b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText()) && pane.isAncestorOf(b)));
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    /** Clicks the button and gives the status of the System.exit that the click ends with. */
    public static int clickToExit(String text) throws Exception {
        try {
            click(text);
        } catch (SecurityException e) {
            return Integer.parseInt(e.getMessage());
        }
        fail("no System.exit after " + text);
        return 0;
    }
}
