/*
 * Writes the same value name under one key path in both hives and checks that each reads back on
 * its own. Also checks that a missing value or key gives null.
 */
package com.selrivo.registry;

import static com.selrivo.TestMachine.fresh;
import static com.selrivo.registry.WinRegistry.HKEY_CURRENT_USER;
import static com.selrivo.registry.WinRegistry.HKEY_LOCAL_MACHINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WinRegistryTest {

    @Test
    public void valueWrittenReadsBackUnderItsHiveAndKey() throws Exception {
        // fresh() empties the working directory and rewrites the registry file that
        // TestMachine.registry() reads.
        fresh();
        WinRegistry.writeStringValue(HKEY_CURRENT_USER, "Software\\Selrivo\\Kasa", "Mapa", "C:\\Faktura");
        WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, "Software\\Selrivo\\Kasa", "Mapa", "C:\\KASA");
        assertEquals("C:\\Faktura", WinRegistry.readString(HKEY_CURRENT_USER, "Software\\Selrivo\\Kasa", "Mapa"));
        assertEquals("C:\\KASA", WinRegistry.readString(HKEY_LOCAL_MACHINE, "Software\\Selrivo\\Kasa", "Mapa"));
        assertNull(WinRegistry.readString(HKEY_CURRENT_USER, "Software\\Selrivo\\Kasa", "Nema"));
        // A value set on a subkey is not visible from its parent key.
        assertNull(WinRegistry.readString(HKEY_CURRENT_USER, "Software\\Selrivo", "Mapa"));
    }
}
