package com.selrivo.utils;

import static com.selrivo.TestMachine.fresh;
import static com.selrivo.TestMachine.onEdt;
import static com.selrivo.TestMachine.registry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SysInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the Windows Script Host answers to a script that asks for the name. */
    private String cscript(String script, String name) throws Exception {
        // newFile fails if script.vbs already exists, so the file is deleted once the name is
        // found, which lets a later call in the same test create it again.
        File file = tmp.newFile("script.vbs");
        FileUtils.write(file, script, StandardCharsets.UTF_8);
        Process p = new ProcessBuilder("cscript", "//NoLogo", "//e:vbscript", file.getPath()).start();
        for (String line : IOUtils.readLines(p.getInputStream(), StandardCharsets.UTF_8)) {
            if (line.startsWith(name + ": ")) {
                file.delete();
                return line.substring(name.length() + 2).trim();
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void readsDriveAndCpuThroughTheWindowsScriptHost() throws Exception {
        fresh();
        SysInfo.init();
        // Padding with eight zeros and keeping the last eight gives a fixed width: Hex 1A2B
        // becomes 00001A2B, expected as 0000-1A2B.
        String serial = "00000000" + cscript("Wscript.Echo \"HDD_SERIAL: \" & Hex(objDrive.SerialNumber)", "HDD_SERIAL");
        serial = serial.substring(serial.length() - 8);
        assertTrue(SysInfo.HDD_SERIAL, SysInfo.HDD_SERIAL.matches("[0-9A-F]{4}-[0-9A-F]{4}"));
        assertEquals(serial.substring(0, 4) + "-" + serial.substring(4), SysInfo.HDD_SERIAL);
        assertEquals(cscript("Select * from Win32_Processor", "Name"), SysInfo.CPU_NAME);
        assertEquals("1", registry().getProperty("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows Script Host\\Settings\\Enabled"));
    }

    @Test
    public void registryThatCantBeWrittenDoesNotEndTheProgram() throws Exception {
        fresh();
        String registry = System.getProperty("stubs.registry");
        // as for a user without the rights to HKEY_LOCAL_MACHINE
        System.setProperty("stubs.registry", new File(tmp.getRoot(), "nema/registry.properties").getPath());
        try {
            // on the event thread a System.exit throws
            onEdt(() -> {
                // Cleared so that the final assertion shows init filled the name again.
                SysInfo.CPU_NAME = null;
                SysInfo.init();
                return null;
            });
        } finally {
            // System.setProperty throws on a null value, so this restore needs stubs.registry to
            // be set before the test.
            System.setProperty("stubs.registry", registry);
        }
        assertEquals(cscript("Select * from Win32_Processor", "Name"), SysInfo.CPU_NAME);
    }
}
