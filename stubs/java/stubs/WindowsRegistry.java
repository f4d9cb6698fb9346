/*
 * Stand-in for the Windows registry. Chosen with
 * -Djava.util.prefs.PreferencesFactory=stubs.WindowsRegistry$Factory, it is the class of
 * Preferences.userRoot(), and carries the private static registry methods that WinRegistry calls
 * on that class, with the int signatures of Java 8's WindowsPreferences. Values are kept in the
 * java.util.Properties file named by the system property stubs.registry, as "HIVE\key\value=data".
 * Every key opens; a value never written reads as null. The Preferences SPI methods do nothing.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class WindowsRegistry extends AbstractPreferences {
    private static final int ERROR_SUCCESS = 0;
    private static final int REG_OPENED_EXISTING_KEY = 2;

    private static final WindowsRegistry ROOT = new WindowsRegistry();
    private static final Map<Integer, String> openKeys = new HashMap<>();
    private static int lastHandle = 0;

    public static class Factory implements PreferencesFactory {
        @Override
        public Preferences userRoot() {
            return ROOT;
        }

        @Override
        public Preferences systemRoot() {
            return ROOT;
        }
    }

    private WindowsRegistry() {
        super(null, "");
    }

    /**
     * The security mask is ignored, so no open is refused for lack of rights, unlike Windows,
     * which returns an error code in that case.
     */
    private static synchronized int[] WindowsRegOpenKey(int hKey, byte[] subKey, int securityMask) {
        openKeys.put(++lastHandle, hive(hKey) + "\\" + string(subKey));
        return new int[] {lastHandle, ERROR_SUCCESS};
    }

    private static synchronized int WindowsRegCloseKey(int handle) {
        openKeys.remove(handle);
        return ERROR_SUCCESS;
    }

    private static synchronized byte[] WindowsRegQueryValueEx(int handle, byte[] valueName) throws IOException {
        String value = load().getProperty(openKeys.get(handle) + "\\" + string(valueName));
        return value == null ? null : (value + "\0").getBytes();
    }

    /**
     * The disposition is always REG_OPENED_EXISTING_KEY, even for a key never written, whereas
     * Windows reports REG_CREATED_NEW_KEY when it makes the key.
     */
    private static synchronized int[] WindowsRegCreateKeyEx(int hKey, byte[] subKey) {
        int[] handle = WindowsRegOpenKey(hKey, subKey, 0);
        return new int[] {handle[0], handle[1], REG_OPENED_EXISTING_KEY};
    }

    private static synchronized int WindowsRegSetValueEx(int handle, byte[] valueName, byte[] value) throws IOException {
        Properties values = load();
        values.setProperty(openKeys.get(handle) + "\\" + string(valueName), string(value));
        // A file that can't be written throws IOException here, whereas the native method reports
        // a failure as a returned error code.
        try (OutputStream out = new FileOutputStream(System.getProperty("stubs.registry"))) {
            values.store(out, "Windows registry stand-in");
        }
        return ERROR_SUCCESS;
    }

    private static Properties load() throws IOException {
        Properties values = new Properties();
        File file = new File(System.getProperty("stubs.registry"));
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            }
        }
        return values;
    }

    private static String hive(int hKey) {
        return hKey == 0x80000001 ? "HKEY_CURRENT_USER" : hKey == 0x80000002 ? "HKEY_LOCAL_MACHINE" : Integer.toHexString(hKey);
    }

    /** A NUL-terminated byte string as a String. */
    private static String string(byte[] cstr) {
        return new String(cstr, 0, cstr.length - 1);
    }

    @Override
    protected void putSpi(String key, String value) {
    }

    @Override
    protected String getSpi(String key) {
        return null;
    }

    @Override
    protected void removeSpi(String key) {
    }

    @Override
    protected void removeNodeSpi() {
    }

    @Override
    protected String[] keysSpi() {
        return new String[0];
    }

    @Override
    protected String[] childrenNamesSpi() {
        return new String[0];
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        return null;
    }

    @Override
    protected void syncSpi() {
    }

    @Override
    protected void flushSpi() {
    }
}
