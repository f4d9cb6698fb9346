/*
 * Collects hardware identifiers of the Windows host into four static fields, once when the class
 * loads and again on each init call. init first sets the Windows Script Host "Enabled" registry
 * value, re-registers the JScript and VBScript engines silently, then writes two temporary
 * VBScript files and runs them with cscript, parsing the echoed "KEY: value" lines. The first
 * script yields the C: volume serial and label, and the second yields the processor name and ID
 * through WMI. Each half has its own try, so a failure in one does not stop the other.
 */
package com.selrivo.utils;

import com.selrivo.registry.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class SysInfo {

    public static String HDD_SERIAL = null;
    public static String HDD_VOLUMENAME = null;
    public static String CPU_ID = null;
    public static String CPU_NAME = null;

    static {
	init();
    }

    /**
     * Synchronized so that concurrent calls do not interleave their writes to the shared static
     * fields.
     */
    public static synchronized void init() {
	try {
	    WinRegistry.writeStringValue(
		    WinRegistry.HKEY_LOCAL_MACHINE,
		    "SOFTWARE\\Microsoft\\Windows Script Host\\Settings",
		    "Enabled", "1");

	    String[] run1 = new String[] {
		    "regsvr32",
		    "/s",
		    System.getenv("windir") + "\\system32\\jscript.dll" };
	    Process p1 = Runtime.getRuntime().exec(run1);
	    // waitFor blocks until regsvr32 ends, so registration finishes before cscript runs; the
	    // exit code is not checked.
	    p1.waitFor();

	    String[] run2 = new String[] {
		    "regsvr32",
		    "/s",
		    System.getenv("windir") + "\\system32\\vbscript.dll" };
	    Process p2 = Runtime.getRuntime().exec(run2);
	    p2.waitFor();

	    File file = File.createTempFile("tmp", ".vbs");
	    // The script is removed only when the JVM exits, not after it runs.
	    file.deleteOnExit();
	    FileWriter fw = new java.io.FileWriter(file);

	    String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n"
		    + "Set colDrives = objFSO.Drives\n"
		    + "Set objDrive = colDrives.item(\"C\")\n"
		    + "Wscript.Echo \"HDD_SERIAL: \" & Hex(objDrive.SerialNumber)\n"
		    + "Wscript.Echo \"HDD_VOLUMENAME: \" & objDrive.VolumeName";

	    fw.write(vbs);
	    fw.close();
	    Process p = Runtime.getRuntime().exec(new String[] {
		    "cscript", "//NoLogo", "//e:vbscript", file.getPath() });
	    BufferedReader input = new BufferedReader(new InputStreamReader(
		    p.getInputStream()));
	    String line;
	    while ((line = input.readLine()) != null) {
		if (line.startsWith("HDD_SERIAL")) {
		    // Skips the key plus the colon after it, and trim drops the leading space.
		    SysInfo.HDD_SERIAL = line.substring("HDD_SERIAL".length()
			    + 1).trim();
		    // Pads to eight hex digits and splits them with a dash, so "1A2B3C" becomes "001A2B3C"
		    // and then "001A-2B3C".
		    SysInfo.HDD_SERIAL = "00000000" + SysInfo.HDD_SERIAL;
		    SysInfo.HDD_SERIAL = SysInfo.HDD_SERIAL.substring(
			    SysInfo.HDD_SERIAL.length() - 8,
			    SysInfo.HDD_SERIAL.length());
		    SysInfo.HDD_SERIAL = SysInfo.HDD_SERIAL.substring(0, 4)
			    + "-" + SysInfo.HDD_SERIAL.substring(4);
		    continue;
		}
		if (line.startsWith("HDD_VOLUMENAME")) {
		    SysInfo.HDD_VOLUMENAME = line.substring(
			    "HDD_VOLUMENAME".length() + 1).trim();
		    continue;
		}
	    }
	    // Volume name, CPU ID and CPU name fall back to the string "NULL" when empty, but
	    // HDD_SERIAL stays null if no line matched.
	    if (SysInfo.HDD_VOLUMENAME == null
		    || SysInfo.HDD_VOLUMENAME.length() == 0) {
		SysInfo.HDD_VOLUMENAME = "NULL";
	    }
	    input.close();

	} catch (Exception e) {
	    e.printStackTrace();
	}
	
	try {
	    File file = File.createTempFile("tmp", ".vbs");
	    file.deleteOnExit();
	    FileWriter fw = new java.io.FileWriter(file);

	    // On Error Resume Next keeps the script running if WMI fails, so its output just lacks
	    // lines and the fallbacks below apply.
	    String vbs = "On Error Resume Next\n"
		    + "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
		    + "Set colItems = objWMIService.ExecQuery(\"Select * from Win32_Processor\",,48)\n"
		    + "For Each objItem in colItems\n"
		    + "    Wscript.Echo \"Name: \" & objItem.Name\n"
		    + "    Wscript.Echo \"ProcessorId: \" & objItem.ProcessorId\n"
		    + "Next\n";
	    fw.write(vbs);
	    fw.close();
	    Process p = Runtime.getRuntime().exec(new String[] {
		    "cscript", "//NoLogo", "//e:vbscript", file.getPath() });
	    BufferedReader input = new BufferedReader(new InputStreamReader(
		    p.getInputStream()));
	    String line;

	    while ((line = input.readLine()) != null) {
		// Lines are matched by prefix, so on a machine with several processors each later one
		// overwrites the earlier values.
		if (line.startsWith("ProcessorId")) {
		    SysInfo.CPU_ID = line.substring("ProcessorId".length() + 1).trim();
		}
		if (line.startsWith("Name")) {
		    SysInfo.CPU_NAME = line.substring("Name".length() + 1).trim();
		}
	    }
	    
	    if (SysInfo.CPU_ID == null || SysInfo.CPU_ID.length() == 0) {
		SysInfo.CPU_ID = "NULL";
	    }

	    if (SysInfo.CPU_NAME == null || SysInfo.CPU_NAME.length() == 0) {
		SysInfo.CPU_NAME = "NULL";
	    }
	    
	    input.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
