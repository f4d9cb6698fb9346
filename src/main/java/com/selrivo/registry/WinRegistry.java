/*
 * Reaches registry string values through the private methods of the Preferences implementation,
 * each time opening a key handle, querying or setting a value and closing the handle. The method
 * handles are looked up once, during class initialisation. Where they are missing, initialisation
 * fails with an error wrapping the IllegalStateException from method. Strings cross as
 * NUL-terminated byte arrays made by toCstr and read back by fromCstr.
 */
package com.selrivo.registry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * String values of the Windows registry, through the private registry methods of the class that
 * serves Preferences.userRoot() (java.util.prefs.WindowsPreferences on Windows).
 */
public class WinRegistry {
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private static final int ERROR_SUCCESS = 0;
    private static final int KEY_READ = 0x20019;
    private static final int KEY_ALL_ACCESS = 0xf003f;

    /**
     * Taken from the live user root, so the methods below are looked up on whatever class this JVM
     * uses for preferences.
     */
    private static final Class<?> prefsClass = Preferences.userRoot().getClass();
    private static final Method regOpenKey = method("WindowsRegOpenKey", int.class, byte[].class, int.class);
    private static final Method regCloseKey = method("WindowsRegCloseKey", int.class);
    private static final Method regQueryValueEx = method("WindowsRegQueryValueEx", int.class, byte[].class);
    private static final Method regCreateKeyEx = method("WindowsRegCreateKeyEx", int.class, byte[].class);
    private static final Method regSetValueEx = method("WindowsRegSetValueEx", int.class, byte[].class, byte[].class);

    private WinRegistry() {
    }

    private static Method method(String name, Class<?>... parameterTypes) {
        try {
            Method m = prefsClass.getDeclaredMethod(name, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Windows registry not available: " + prefsClass.getName(), e);
        }
    }

    /**
     * Vrijednost iz registryja, ili null ako kljuc ili vrijednost ne postoje
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // The open call gives an int array: element 0 is the handle and element 1 the result code.
        int[] handle = (int[]) regOpenKey.invoke(null, hkey, toCstr(key), KEY_READ);
        if (handle[1] != ERROR_SUCCESS) {
            // A key that cannot be opened reads as absent, not as an error, and there is no handle
            // to close.
            return null;
        }
        byte[] value = (byte[]) regQueryValueEx.invoke(null, handle[0], toCstr(valueName));
        regCloseKey.invoke(null, handle[0]);
        return value != null ? fromCstr(value) : null;
    }

    /**
     * Upisi vrijednost u registry; kljuc se stvara ako ne postoji
     */
    public static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // The key is created first and that handle is closed at once. The key is then reopened
        // with full access for the write, so a missing key path exists before the value is set.
        int[] created = (int[]) regCreateKeyEx.invoke(null, hkey, toCstr(key));
        if (created[1] != ERROR_SUCCESS) {
            throw new IllegalArgumentException("rc=" + created[1] + "  key=" + key);
        }
        regCloseKey.invoke(null, created[0]);
        int[] handle = (int[]) regOpenKey.invoke(null, hkey, toCstr(key), KEY_ALL_ACCESS);
        if (handle[1] != ERROR_SUCCESS) {
            throw new IllegalArgumentException("rc=" + handle[1] + "  key=" + key);
        }
        regSetValueEx.invoke(null, handle[0], toCstr(valueName), toCstr(value));
        regCloseKey.invoke(null, handle[0]);
    }

    private static byte[] toCstr(String str) {
        // Appends the terminating NUL and encodes with the platform default charset, so non-ASCII
        // text depends on that charset.
        return (str + "\0").getBytes();
    }

    private static String fromCstr(byte[] cstr) {
        // Drops one trailing NUL if present: the bytes 'C', ':', 0 give "C:", and an empty array
        // gives an empty string.
        int length = cstr.length > 0 && cstr[cstr.length - 1] == 0 ? cstr.length - 1 : cstr.length;
        return new String(cstr, 0, length);
    }
}
