/*
 * Installs one of three desktop application variants on Windows, using this dialog as both the
 * progress log and the holder of every install routine. main shows a license dialog and then a
 * choice dialog, builds this dialog with initComponents, and starts exactly one worker thread:
 * downloadFaktura, downloadKasa7 or downloadKasa. Each worker follows the same pattern. It fetches
 * password-protected zip archives from updateURL with downloadFile and unzip, places files with
 * moveFile, copyIfNotExists and copyFiles, and runs bundled setup programs with Runtime.exec,
 * waiting for each to finish. It then edits INI files and registry values and finishes with
 * checkInstalledSW. The workers share the outText log and the cancel button. On success a worker
 * relabels the button so that the next click restarts the machine instead of only exiting.
 */
package com.selrivo.update;

import com.selrivo.gui.InstallChoiceDlg;
import com.selrivo.license.LicenseDialog;
import com.selrivo.mime.MimeEncoder;
import com.selrivo.registry.WinRegistry;
import com.selrivo.utils.IniFile;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;

/**
 * Dialog that holds the log area, the cancel/restart button and all download and install helpers.
 * The constructor only sets the window icon. The components are built separately by
 * initComponents, which main calls before starting any worker.
 */
public class VictoryInstaller extends JDialog {

    /**
     * Base URL for every download. downloadFile appends the archive name directly, so this value
     * must keep its trailing slash; for example "kasa.zip" resolves to this URL followed by
     * kasa.zip.
     */
    private static final String updateURL = "http://download.vendor.example/update/fiscalization/";
    /**
     * Fixed install root for both point-of-sale variants; downloadKasa and downloadKasa7 install
     * here without asking the user.
     */
    private static final String kasaRoot = "C:\\KASA";
    /**
     * Folder the directory chooser in downloadFaktura opens on. It is created first if missing,
     * and removed again if the user picks another folder.
     */
    private static final String fakturaRoot = "C:\\Faktura";
    /**
     * INI path in the Windows directory, built once when the class loads from the windir
     * environment variable. downloadFaktura and downloadKasa write their KASE settings here;
     * downloadKasa7 uses its own INI under kasaRoot instead.
     */
    private final static String victoryKasaIni =
            System.getenv("windir") + File.separatorChar + "VictoryKasa.INI";

    /**
     * Short-date pattern written to the current user's sShortDate regional value whenever the
     * value read there differs from it.
     */
    public static final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * Time pattern written to the current user's sTimeFormat regional value whenever the value
     * read there differs from it.
     */
    private static final String TIME_FORMAT = "HH:mm:ss";
    
    /**
     * Thread started by whichever download method runs. Each method assigns a new thread to this
     * field and starts it at once.
     */
    private Thread worker;
    /**
     * Progress log. Download methods, moveFile, downloadFile and checkPrinterList append to it;
     * main sets its first line before the worker starts.
     */
    private JTextArea outText;
    /**
     * Single button that either aborts or restarts. Its label is changed only at the end of a
     * successful install, and the click handler decides what to do by reading that label.
     */
    private JButton cancel;
    private JScrollPane sp;
    private JPanel pan1;
    private JPanel pan2;

    /**
     * The icon is resolved through InstallChoiceDlg's class; the leading slash makes the path
     * absolute on the classpath. All other components come later, from initComponents.
     */
    public VictoryInstaller() {
        setIconImage(
                Toolkit.getDefaultToolkit().getImage(
                InstallChoiceDlg.class.getResource("/com/selrivo/images/v4.gif")));
    }
    
    /**
     * Builds the window: a scrollable monospaced text area in the centre and the button in a flow
     * panel at the bottom. It must run before any download method, because the workers use outText
     * and cancel as soon as they start.
     */
    private void initComponents() {

        setTitle("VICTORY® Fiscalization Application Installer");

        // Closing the window only disposes it. The JVM exits through System.exit in the button
        // handler or in main, or once no non-daemon thread remains.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        pan1 = new JPanel();
        pan1.setLayout(new BorderLayout());

        pan2 = new JPanel();
        pan2.setLayout(new FlowLayout());

        outText = new JTextArea();
        outText.setFont(new Font("Monospaced", Font.PLAIN, 12));

        sp = new JScrollPane();
        sp.setViewportView(outText);

        cancel = new JButton("Opozovi instalaciju");
        cancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The listener is attached only to the cancel button, so the source check is
                // expected to pass; the cast needs it.
                if (e.getSource() instanceof JButton) {
                    JButton btn = (JButton) e.getSource();
                    // After a successful install the label starts with the restart text. The click
                    // then runs the Windows shutdown command with -r (restart), -t 5 (five-second
                    // delay) and -c (message shown to the user). Before that, a click only exits.
                    if (btn.getText().startsWith("Ponovno")) {
                        String[] run1 = new String[] {"shutdown", "-r", "-t", "5",
                            "-c", "\"Racunalo ce se ponovno pokrenuti...\""};
                        try {
                            // If launching shutdown fails, the trace is printed and the process
                            // still exits on the next statement.
                            Runtime.getRuntime().exec(run1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Exits in both cases. A click while a worker is still running ends the
                    // process and stops the install at whatever step it had reached.
                    System.exit(0);
                }
            }
        });
        pan2.add(cancel);

        pan1.add(sp, BorderLayout.CENTER);
        pan1.add(pan2, BorderLayout.SOUTH);

        add(pan1);

        // Fixed 800 by 400 window, centred on the screen by the following call.
        setSize(800, 400);
        setLocationRelativeTo(null);
    }

    /**
     * Adds a font name under the machine-wide Fonts registry key only when the entry named by
     * description is absent or empty, so existing registrations are never changed. Example: if
     * "Renfrew (TrueType)" reads back as null, it is set to "Renfrewn.ttf". The checked exceptions
     * declared for WinRegistry calls propagate to the calling worker's catch block, which ends the
     * install.
     */
    private void checkFontRegistry(String description, String fontName)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {

        String value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Fonts", description);
        if (value == null || value.length() < 1) {
            WinRegistry.writeStringValue(WinRegistry.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Fonts",
                    description, fontName);
        }
    }

    /**
     * Installs a PDF printer package when its folder under ProgramFiles is missing. It downloads
     * pp.zip as pdfprinter.zip into the working directory and extracts it to .\PDF_Printer. It
     * then runs two setup programs one after the other, each to completion, and deletes the
     * extracted folder. Failures of the setup programs are printed and skipped; download, unzip
     * and delete failures propagate to the worker.
     */
    private void checkInstalledSW() throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException,
            MalformedURLException, IOException, ZipException {

        // Only the ProgramFiles location is checked, not the ProgramFiles(x86) one.
        if (!(new File(System.getenv("ProgramFiles") + "\\Acro Software\\CutePDF Writer")).exists()) {
            downloadFile(updateURL, "pp.zip", "pdfprinter.zip");
            unzip("pdfprinter.zip", ".\\PDF_Printer");
            // The archive is removed as soon as it is extracted; from here on only the
            // .\PDF_Printer folder is used.
            new File("pdfprinter.zip").delete();
            // The absolute path of "." keeps the trailing dot. With a working directory of C:\inst
            // the command becomes C:\inst\.\PDF_Printer\converter\setup.exe, which Windows still
            // resolves. The -s argument is passed unchanged.
            String[] run1 = new String[] {(new File(".")).getAbsolutePath()
                        + "\\PDF_Printer\\converter\\setup.exe", "-s"};
            try {
                Process p = Runtime.getRuntime().exec(run1);
                // Waiting keeps the two setups from overlapping and keeps the folder from being
                // deleted below while a setup is still running.
                p.waitFor();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The second setup program sits in the root of the extracted folder. Its two switches
            // are passed to it exactly as written.
            String[] run2 = new String[] {(new File(".")).getAbsolutePath()
                        + "\\PDF_Printer\\setup.exe", "/cpw07012009", "/W1"};
            try {
                Process p = Runtime.getRuntime().exec(run2);
                p.waitFor();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Removed only after both setup processes have returned or failed to start.
            FileUtils.deleteDirectory(new File(".\\PDF_Printer"));
        }
    }

    /**
     * Copies only when the destination is missing and the source exists. It never overwrites, and
     * it does nothing without any message when the source is absent. The install routines use it
     * for helper tools, configuration files and shortcuts that may already be present or edited on
     * the machine.
     */
    private void copyIfNotExists(File srcFile, File destFile) throws IOException {
        if (!destFile.exists() && srcFile.exists()) {
            FileUtils.copyFile(srcFile, destFile);
        }
    }
    
    /**
     * Installs the invoicing variant on a background thread. It marks the KASE section of
     * victoryKasaIni, asks for an install folder and extracts faktura.zip into its install
     * subfolder. It then installs prerequisites, DLLs and fonts, removes that subfolder, lays
     * updatefak.zip over the install root, copies the running JRE, sets regional formats and calls
     * checkInstalledSW. The INI is saved only after all of these succeed.
     */
    private void downloadFaktura() {

        worker = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The INI is created empty when missing, so ini.read always has a file to
                    // open.
                    if (!new File(victoryKasaIni).exists()) {
                        new File(victoryKasaIni).createNewFile();
                    }
                    IniFile ini = new IniFile();
                    ini.read(victoryKasaIni);
                    // When setActualHeader("KASE") returns false, addNewHeader is called before
                    // the KASE values are set.
                    if (!ini.setActualHeader("KASE")) {
                        ini.addNewHeader();
                    }
                    // The flag exists only in memory until ini.save after the install steps; a
                    // cancel or an exception leaves it unwritten.
                    ini.setValue("KASE", "KASA_ZA_FAKTURIRANJE", "1");
                    // dohvati direktorij za instalaciju
                    boolean fakExists = new File(fakturaRoot).exists();
                    // fakExists records whether the default folder was there before, so a folder
                    // created here only to seed the chooser can be removed again.
                    if (!fakExists) {
                        new File(fakturaRoot).mkdir();
                    }
                    // Directories only. showSaveDialog blocks this worker thread until the user
                    // approves or cancels.
                    JFileChooser j = new JFileChooser(fakturaRoot);
                    j.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if (j.showSaveDialog(VictoryInstaller.this) == JFileChooser.APPROVE_OPTION) {
                        // Example: C:\Faktura did not exist and the user picks D:\Fak. The freshly
                        // created C:\Faktura is deleted. File.delete only removes an empty
                        // directory, so a folder with content would stay.
                        if (!fakExists && !fakturaRoot.equals(j.getSelectedFile().getAbsoluteFile().toString())) {
                            new File(fakturaRoot).delete();
                        }
                        // A folder name typed into the chooser that does not yet exist is created
                        // here.
                        if (!j.getSelectedFile().exists()) {
                            j.getSelectedFile().mkdir();
                        }
                        // If the selection is not a directory, every install step is skipped and
                        // control still reaches ini.save and the completion message.
                        if (j.getSelectedFile().isDirectory()) {
                            String installRoot = j.getSelectedFile().getAbsolutePath();
                            // Records the chosen folder in the INI so the installed program can
                            // find its root.
                            ini.setValue("KASE", "MAPA_FAKTURA_ROOT", installRoot);
                            // The archive is saved in the working directory and extracted into
                            // installRoot\install. That subfolder is the source for the moves and
                            // copies below and is deleted afterwards.
                            downloadFile(updateURL, "faktura.zip", "faktura.zip");
                            unzip("faktura.zip", installRoot + "\\install");

                            // instaliraj 7-Zip ako nije instaliran
                            if (!new File(System.getenv("ProgramFiles") + "\\7-Zip").exists()
                                    && (System.getenv("ProgramFiles(x86)") == null
                                    || !new File(System.getenv("ProgramFiles(x86)") + "\\7-Zip").exists())) {
                                // The bundled silent installer runs only when the folder is absent
                                // under ProgramFiles and also under ProgramFiles(x86). On a system
                                // without the x86 variable, only the first location is checked.
                                String[] run = new String[] {installRoot +
                                            "\\install\\7z910.exe", "/S"};
                                try {
                                    Process p = Runtime.getRuntime().exec(run);
                                    // Waiting keeps later steps from running alongside the
                                    // installer. A launch failure is shown as an error dialog and
                                    // the install continues.
                                    p.waitFor();
                                } catch (Exception ex) {
                                    JOptionPane.showMessageDialog(VictoryInstaller.this,
                                            ex.getLocalizedMessage(),
                                            "Greška", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                            // moveFile replaces any existing copy in installRoot; a source file
                            // missing from the archive is skipped without a message.
                            moveFile(new File(installRoot + "\\install\\licenca.txt"),
                                    new File(installRoot + "\\licenca.txt"));
                            moveFile(new File(installRoot + "\\install\\EpsonHR.ini"),
                                        new File(installRoot + "\\EpsonHR.ini"));
                            // install BDE
                            String systemFiles = System.getenv("COMMONPROGRAMFILES(x86)") != null ?
                                new File(System.getenv("COMMONPROGRAMFILES(x86)")).getAbsolutePath() :
                                new File(System.getenv("COMMONPROGRAMFILES")).getAbsolutePath();
                            // systemFiles is the 32-bit common program files folder when
                            // COMMONPROGRAMFILES(x86) is defined, otherwise COMMONPROGRAMFILES.
                            // One DLL goes into a shared folder under it and the other into the
                            // Windows System32 folder, each replacing an existing file.
                            moveFile(new File(installRoot + "\\install\\bde-fix\\idapi32.dll"),
                                        new File(systemFiles + "\\Borland Shared\\BDE\\idapi32.dll"));
                            moveFile(new File(installRoot + "\\install\\bde-fix\\bdeker32.dll"),
                                        new File(System.getenv("WinDir") + "\\System32\\bdeker32.dll"));
                            // Registration happens only if the archive contained the DLL.
                            // REGSVR32.EXE is looked up in windir\system first and then in
                            // windir\system32. /S keeps it silent; a missing executable or a
                            // launch failure is reported in a dialog and the install goes on.
                            if (new File(installRoot + "\\install\\BDEINST.DLL").exists()) {
                                String regServ = System.getenv("windir") + "\\system\\REGSVR32.EXE";
                                if (!new File(regServ).exists()) {
                                    regServ = System.getenv("windir") + "\\system32\\REGSVR32.EXE";
                                }
                                if (new File(regServ).exists()) {
                                    String[] run = new String[] {regServ,
                                            "/S", installRoot + "\\install\\BDEINST.DLL"};
                                    try {
                                        Process p = Runtime.getRuntime().exec(run);
                                        p.waitFor();
                                    } catch (Exception ex) {
                                        JOptionPane.showMessageDialog(VictoryInstaller.this,
                                                ex.getLocalizedMessage(),
                                                "Greška", JOptionPane.ERROR_MESSAGE);
                                    }
                                } else {
                                    JOptionPane.showMessageDialog(VictoryInstaller.this,
                                            "Ne mogu pronaći 'REGSVR32.EXE'",
                                            "Greška", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                            
                            // Visual Studio 2010 Visual C++ Redistributable ...
                            String value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                                "SOFTWARE\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x86", "Installed");
                            // The redistributable installer runs only when none of the x86, x64
                            // and ia64 registry keys has Installed equal to "1". Putting the
                            // literal first makes a null read count as not installed.
                            if (!"1".equals(value)) {
                                value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                                    "SOFTWARE\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x64", "Installed");
                                if (!"1".equals(value)) {
                                    value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                                        "SOFTWARE\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\ia64", "Installed");
                                    if (!"1".equals(value)) {
                                        String[] run = new String[] {installRoot +
                                            "\\install\\vcredist_x86.exe", "/q", "/norestart"};
                                        try {
                                            Process p = Runtime.getRuntime().exec(run);
                                            // Waiting keeps the installer from running alongside
                                            // later steps; a launch failure is reported and the
                                            // install continues.
                                            p.waitFor();
                                        } catch (Exception ex) {
                                            JOptionPane.showMessageDialog(VictoryInstaller.this,
                                                ex.getLocalizedMessage(),
                                                "Greška", JOptionPane.ERROR_MESSAGE);
                                        }
                                    }
                                }
                            }
                            // copy fonts
                            outText.append("...provjera instaliranih fontova!\n");
                            // Each file in install\FONTS is copied to windir\FONTS unless a file
                            // with that name already exists. dir.list returns null when the folder
                            // is absent, which skips both the copies and the registry entries.
                            File dir = new File(installRoot + "\\install\\FONTS");
                            String[] chld = dir.list();
                            if (chld != null) {
                                for (int i = 0; i < chld.length; i++) {
                                    String fileName = chld[i];
                                    File destFile = new File(System.getenv("windir") + "\\FONTS\\" + fileName);
                                    if (!destFile.exists()) {
                                        FileUtils.copyFile(new File(installRoot + "\\install\\FONTS\\" + fileName), destFile);
                                    }
                                }
                                // Only these three font names are registered, whatever else the
                                // FONTS folder contains.
                                checkFontRegistry("Renfrew (TrueType)", "Renfrewn.ttf");
                                checkFontRegistry("Decorated 035 BT (TrueType)", "Tt0605m_.ttf");
                                checkFontRegistry("Windsor Normal (TrueType)", "Winds30.ttf");
                            }
                            // Cleanup must come after the moves and font copies above, because
                            // they all read from installRoot\install.
                            new File("faktura.zip").delete();
                            FileUtils.deleteDirectory(new File(installRoot + "\\install"));
                            downloadFile(updateURL, "updatefak.zip", "updatefak.zip");
                            unzip("updatefak.zip", ".\\update");
                            File srcFile = new File(".\\update");
                            File destFile = new File(installRoot);
                            copyFiles(srcFile, destFile.getAbsolutePath());
                            new File("updatefak.zip").delete();
                            FileUtils.deleteDirectory(new File(".\\update"));
                            // The running JVM's java.home directory is copied to installRoot\JRE
                            // only when that folder is missing; an existing JRE folder is left as
                            // it is.
                            File dest = new File(installRoot + "\\JRE");
                            if (!dest.exists()) {
                                dest.mkdir();
                                File src = new File(System.getProperty("java.home"));
                                FileUtils.copyDirectory(src, dest);
                            }
                            // setup registry
                            value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                                    "Control Panel\\International", "sShortDate");
                            // Each regional value is rewritten only when it differs from the
                            // constant, so a machine already set up is not touched.
                            if (!value.equals(DATE_FORMAT)) {
                                WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER,
                                        "Control Panel\\International", "sShortDate", DATE_FORMAT);
                            }
                            value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                                    "Control Panel\\International", "sTimeFormat");
                            if (!value.equals(TIME_FORMAT)) {
                                WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER,
                                        "Control Panel\\International", "sTimeFormat", TIME_FORMAT);
                            }
                            // Runs last among the install steps. An exception from it jumps to the
                            // catch block, skipping ini.save and the restart label.
                            checkInstalledSW();
                        }
                    } else {
                        // The cancel path returns before ini.save, so the KASE values are not
                        // stored, although the INI file created above remains.
                        outText.append("\nInstalacija je prekinuta!\n");
                        return;
                    }
                    // Reached after approval, and also when the selection was not a directory.
                    ini.save();
                    // Changing the label arms the restart branch of the button handler.
                    cancel.setText("Ponovno pokreni računalo");
                    outText.append("\nInstalacija završena!\n\nPrije upotrebe ponovno pokrenite računalo!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception ends the install here. The INI is not saved and the button
                    // keeps its abort label, so a click only exits.
                    JOptionPane.showMessageDialog(VictoryInstaller.this,
                            "Dogodila se pogreska prilikom preuzimanja!\n\n" +
                            ex.getLocalizedMessage() +
                            (ex.getCause() != null ? ("\n" + ex.getCause().getLocalizedMessage()) : ""));
                }
            }
        });
        worker.start();
    }

    /**
     * Installs the version 7 point-of-sale variant into kasaRoot on a background thread. It keeps
     * its INI in kasaRoot\DBF and uses the same faktura.zip archive as downloadFaktura. It also
     * places launcher and shortcut files and a support shortcut on the desktop, then lays
     * update7.zip over the root. Printer setup runs only when the INI did not exist at the start.
     */
    private void downloadKasa7() {

        worker = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // On Windows this builds C:\KASA\DBF and C:\KASA\DBF\VictoryKasa.INI.
                    String iniFileRoot = kasaRoot + File.separatorChar + "DBF";
                    String iniFilename = iniFileRoot + File.separatorChar + "VictoryKasa.INI";
                    // Read before the INI is created, so kasaExists is false only on a first
                    // install; it later decides whether checkPrinterList runs.
                    boolean kasaExists = new File(iniFilename).exists();
                    if (!kasaExists) {
                        // mkdirs creates C:\KASA and its DBF subfolder together.
                        new File(iniFileRoot).mkdirs();
                    }
                    if (!new File(iniFilename).exists()) {
                        new File(iniFilename).createNewFile();
                    }
                    IniFile ini = new IniFile();
                    ini.read(iniFilename);
                    if (!ini.setActualHeader("KASE")) {
                        ini.addNewHeader();
                    }
                    ini.setValue("KASE", "KASA_ZA_UGOSTITELJSTVO7", "1");
                    // dohvati direktorij za instalciju Kase za ugostiteljstvo
                    String installRoot = kasaRoot;
                    // Same archive name as the invoicing variant, extracted into kasaRoot\install.
                    downloadFile(updateURL, "faktura.zip", "faktura.zip");
                    unzip("faktura.zip", installRoot + "\\install");

                    // instaliraj 7-Zip ako nije instaliran
                    if (!new File(System.getenv("ProgramFiles") + "\\7-Zip").exists()
                            && (System.getenv("ProgramFiles(x86)") == null
                            || !new File(System.getenv("ProgramFiles(x86)") + "\\7-Zip").exists())) {
                        // Runs only when the folder is absent under ProgramFiles and under
                        // ProgramFiles(x86), if that variable is defined; waiting keeps later
                        // steps in order.
                        String[] run = new String[] {installRoot + "\\install\\7z910.exe", "/S"};
                        try {
                            Process p = Runtime.getRuntime().exec(run);
                            p.waitFor();
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(VictoryInstaller.this,
                                    ex.getLocalizedMessage(),
                                    "Greška", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    // Each move replaces an existing copy in the root; any file missing from the
                    // archive is skipped.
                    moveFile(new File(installRoot + "\\install\\licenca.txt"),
                            new File(installRoot + "\\licenca.txt"));
                    moveFile(new File(installRoot + "\\install\\EpsonHR.ini"),
                                new File(installRoot + "\\EpsonHR.ini"));
                    moveFile(new File(installRoot + "\\install\\runVictory32.bat"),
                            new File(installRoot + "\\runVictory32.bat"));
                    moveFile(new File(installRoot + "\\install\\VICTORY® Program za ugostiteljstvo v7.0.lnk"),
                                new File(installRoot + "\\VICTORY® Program za ugostiteljstvo v7.0.lnk"));
                    // The root shortcut moved in just above is copied to the startup folder under
                    // user.home and then to the desktop, each only when no file with that name is
                    // there yet.
                    copyIfNotExists(new File(installRoot + "\\VICTORY® Program za ugostiteljstvo v7.0.lnk"), 
                                new File(System.getProperty("user.home")
                                + "\\Start Menu\\Programs\\StartUp\\VICTORY" +
                                        "® Program za ugostiteljstvo v7.0.lnk"));
                    copyIfNotExists(new File(installRoot + "\\VICTORY® Program za ugostiteljstvo v7.0.lnk"),
                                new File(System.getProperty("user.home")
                                + "\\Desktop\\VICTORY® Program za ugostiteljstvo v7.0.lnk"));
                    // install VNC support
                    moveFile(new File(installRoot + "\\install\\Victory VNC Support.lnk"),
                                new File(installRoot + "\\Victory VNC Support.lnk"));
                    // The support shortcut is copied to the desktop only if one is not already
                    // there.
                    copyIfNotExists(new File(installRoot + "\\Victory VNC Support.lnk"),
                                new File(System.getProperty("user.home")
                                + "\\Desktop\\Victory VNC Support.lnk"));
                    // install BDE
                    String systemFiles = System.getenv("COMMONPROGRAMFILES(x86)") != null ?
                                new File(System.getenv("COMMONPROGRAMFILES(x86)")).getAbsolutePath() :
                                new File(System.getenv("COMMONPROGRAMFILES")).getAbsolutePath();
                    // Same DLL placement as in downloadFaktura: one into the shared folder under
                    // the 32-bit or plain common program files folder, one into System32.
                    moveFile(new File(installRoot + "\\install\\bde-fix\\idapi32.dll"),
                                        new File(systemFiles + "\\Borland Shared\\BDE\\idapi32.dll"));
                    moveFile(new File(installRoot + "\\install\\bde-fix\\bdeker32.dll"),
                                new File(System.getenv("WinDir") + "\\System32\\bdeker32.dll"));
                    // Registers the DLL silently when the archive has it, preferring windir\system
                    // over windir\system32 for REGSVR32.EXE.
                    if (new File(installRoot + "\\install\\BDEINST.DLL").exists()) {
                        String regServ = System.getenv("windir") + "\\system\\REGSVR32.EXE";
                        if (!new File(regServ).exists()) {
                            regServ = System.getenv("windir") + "\\system32\\REGSVR32.EXE";
                        }
                        if (new File(regServ).exists()) {
                            String[] run = new String[] {regServ,
                                "/S", installRoot + "\\install\\BDEINST.DLL"};
                            try {
                                Process p = Runtime.getRuntime().exec(run);
                                p.waitFor();
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(VictoryInstaller.this,
                                    ex.getLocalizedMessage(),
                                    "Greška", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(VictoryInstaller.this,
                                "Ne mogu pronaći 'REGSVR32.EXE'",
                                "Greška", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    // Visual Studio 2010 Visual C++ Redistributable ...
                    String value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x86", "Installed");
                    // The bundled redistributable installer runs only when none of the three
                    // architecture keys reports Installed as "1"; a null read counts as not
                    // installed.
                    if (!"1".equals(value)) {
                        value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                            "SOFTWARE\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x64", "Installed");
                        if (!"1".equals(value)) {
                            value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                                "SOFTWARE\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\ia64", "Installed");
                            if (!"1".equals(value)) {
                                String[] run = new String[] {installRoot +
                                    "\\install\\vcredist_x86.exe", "/q", "/norestart"};
                                try {
                                    Process p = Runtime.getRuntime().exec(run);
                                    p.waitFor();
                                } catch (Exception ex) {
                                    JOptionPane.showMessageDialog(VictoryInstaller.this,
                                        ex.getLocalizedMessage(),
                                        "Greška", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    }
                    // copy fonts
                    outText.append("\n\n...provjera instaliranih fontova!\n");
                    // Copies each bundled font file into windir\FONTS unless already there; a
                    // missing FONTS folder skips the copies and the registrations.
                    File dir = new File(installRoot + "\\install\\FONTS");
                    String[] chld = dir.list();
                    if (chld != null) {
                        for (int i = 0; i < chld.length; i++) {
                            String fileName = chld[i];
                            File destFile = new File(System.getenv("windir") + "\\FONTS\\" + fileName);
                            if (!destFile.exists()) {
                                FileUtils.copyFile(new File(installRoot + "\\install\\FONTS\\" + fileName), destFile);
                            }
                        }
                        // Twelve registrations, including the three used by the invoicing variant;
                        // each one is added only when its registry entry is empty.
                        checkFontRegistry("Caslon Three-Roman (TrueType)", "Caslo1.ttf");
                        checkFontRegistry("Caslon FiveForty-Roman (TrueType)", "Caslo2.ttf");
                        checkFontRegistry("Cour_MI 10,12,15 (8514)", "Comi1.fon");
                        checkFontRegistry("Cour_MI 8,10,12 (VGA)", "Coumi.fon");
                        checkFontRegistry("Courier 8,10,12 (VGA)", "Coure__0.fon");
                        checkFontRegistry("Courier 10,12,15 (VGA res)", "COUREE.FON");
                        checkFontRegistry("Courier 10,12,15 (8514)", "Courf__0.fon");
                        checkFontRegistry("HRGaramondLight (TrueType)", "Croatian-HRGaramondLight.TTF");
                        checkFontRegistry("HRGaramondBold (TrueType)", "Croatian-HRGaramondBold.TTF");
                        checkFontRegistry("Renfrew (TrueType)", "Renfrewn.ttf");
                        checkFontRegistry("Decorated 035 BT (TrueType)", "Tt0605m_.ttf");
                        checkFontRegistry("Windsor Normal (TrueType)", "Winds30.ttf");
                    }
                    // The install subfolder is deleted only after every move and copy that reads
                    // from it.
                    new File("faktura.zip").delete();
                    FileUtils.deleteDirectory(new File(installRoot + "\\install"));
                    downloadFile(updateURL, "update7.zip", "update7.zip");
                    unzip("update7.zip", ".\\update");
                    File srcFile = new File(".\\update");
                    File destFile = new File(installRoot);
                    copyFiles(srcFile, destFile.getAbsolutePath());
                    new File("update7.zip").delete();
                    FileUtils.deleteDirectory(new File(".\\update"));
                    // Copies the running JVM's java.home into kasaRoot\JRE only when that folder
                    // does not exist.
                    File dest = new File(installRoot + "\\JRE");
                    if (!dest.exists()) {
                        dest.mkdir();
                        File src = new File(System.getProperty("java.home"));
                        FileUtils.copyDirectory(src, dest);
                    }
                    // setup registry
                    value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                            "Control Panel\\International", "sShortDate");
                    // Regional formats are rewritten only where the current value differs.
                    if (!value.equals(DATE_FORMAT)) {
                        WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER,
                                "Control Panel\\International", "sShortDate", DATE_FORMAT);
                    }
                    value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                            "Control Panel\\International", "sTimeFormat");
                    if (!value.equals(TIME_FORMAT)) {
                        WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER,
                                "Control Panel\\International", "sTimeFormat", TIME_FORMAT);
                    }

                    // Printer setup only on a first install, judged by whether the INI existed
                    // when the thread began.
                    if (!kasaExists) {
                        checkPrinterList();
                    }
                    // checkInstalledSW runs before ini.save; if it throws, the flag is not
                    // persisted.
                    checkInstalledSW();
                    ini.save();
                    // Arms the restart branch of the button handler.
                    cancel.setText("Ponovno pokreni računalo");
                    outText.append("\nInstalacija završena!\n\nPrije upotrebe ponovno pokrenite računalo!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception stops the install and leaves the INI unsaved and the button
                    // label unchanged.
                    JOptionPane.showMessageDialog(VictoryInstaller.this,
                            "Dogodila se pogreska prilikom preuzimanja!\n\n" +
                            ex.getLocalizedMessage() +
                            (ex.getCause() != null ? ("\n" + ex.getCause().getLocalizedMessage()) : ""));
                }
            }
        });
        worker.start();
    }
    
    /**
     * Installs the original point-of-sale variant into kasaRoot on a background thread. On an
     * existing install it ends processes named ntvdm and backs up VICTORY.EXE. It then extracts
     * kasa.zip, places tools, configuration files and fonts without overwriting, and copies the
     * JRE. Where missing, it fetches two extra archives into windir\system. It edits
     * victoryKasaIni and win.ini, and finally installs executables from update.zip chosen by
     * KASA_ZA_HOTEL.
     */
    private void downloadKasa() {

        worker = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // kasaDirExists is false only when kasaRoot had to be created. It gates the
                    // launcher and startup shortcut, the VAR_SHUT_DOWN default and the printer
                    // check.
                    boolean kasaDirExists = true;
                    File dest = new File(kasaRoot);
                    if (!dest.exists()) {
                        kasaDirExists = false;
                        dest.mkdir();
                    } else {
                        // On an existing install, two commands that end ntvdm processes are both
                        // tried in order; each is waited for and any launch failure is only
                        // printed.
                        String[] run1 = new String[] {"tskill", "ntvdm", "/a"};
                        try {
                            Process p = Runtime.getRuntime().exec(run1);
                            p.waitFor();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        String[] run2 = new String[] {"taskkill", "/im", "ntvdm.exe"};
                        try {
                            Process p = Runtime.getRuntime().exec(run2);
                            p.waitFor();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Any older backup is deleted first so the rename can take its name.
                        // Neither result is checked; if VICTORY.EXE is absent nothing changes. A
                        // new VICTORY.EXE is moved in later from update.zip.
                        File destFile = new File(kasaRoot + "\\VICTORY.EXE");
                        File backupFile = new File(kasaRoot + "\\VICTORY.EXE.backup");
                        backupFile.delete();
                        destFile.renameTo(backupFile);
                    }
                    // Windows paths ignore case, so this is the same folder as the DBF paths used
                    // below.
                    dest = new File(kasaRoot + "\\dbf");
                    if (!dest.exists()) {
                        dest.mkdir();
                    }
                    downloadFile(updateURL, "kasa.zip", "kasa.zip");
                    unzip("kasa.zip", kasaRoot + "\\install");

                    // The two archive tools are copied into windir\system, windir, kasaRoot and
                    // kasaRoot\DBF. Each copy is skipped where a file already exists.
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkunzip.exe"),
                            new File(System.getenv("windir") + "\\system\\pkunzip.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkzip.exe"),
                            new File(System.getenv("windir") + "\\system\\pkzip.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkunzip.exe"),
                            new File(System.getenv("windir") + "\\pkunzip.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkzip.exe"),
                            new File(System.getenv("windir") + "\\pkzip.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkunzip.exe"),
                            new File(kasaRoot + "\\pkunzip.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkzip.exe"),
                            new File(kasaRoot + "\\pkzip.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkunzip.exe"),
                            new File(kasaRoot + "\\DBF\\pkunzip.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\pkzip.exe"),
                            new File(kasaRoot + "\\DBF\\pkzip.exe"));

                    // Batch file, help file, tool and configuration files are copied only when
                    // absent; prfile.ini goes into the Windows directory rather than kasaRoot.
                    copyIfNotExists(new File(kasaRoot + "\\install\\runVictoryFiscalServer.bat"),
                            new File(kasaRoot + "\\runVictoryFiscalServer.bat"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\prfile.chm"),
                            new File(kasaRoot + "\\prfile.chm"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\prfile32.exe"),
                            new File(kasaRoot + "\\prfile32.exe"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\prfile.ini"),
                            new File(System.getenv("windir") + "\\prfile.ini"));
                    copyIfNotExists(new File(kasaRoot + "\\install\\EpsonHR.ini"),
                            new File(kasaRoot + "\\EpsonHR.ini"));
                    // Launcher and startup shortcut only on a first install, so on updates
                    // existing ones are never replaced.
                    if (!kasaDirExists) {
                        copyIfNotExists(new File(kasaRoot + "\\install\\runVictory.bat"),
                                new File(kasaRoot + "\\runVictory.bat"));
                        copyIfNotExists(new File(kasaRoot + "\\install\\VICTORY® Program za ugostiteljstvo.lnk"),
                                new File(System.getProperty("user.home")
                                + "\\Start Menu\\Programs\\StartUp\\VICTORY" +
                                        "® Program za ugostiteljstvo.lnk"));
                    }

                    // Unlike the other two variants, only ProgramFiles is checked here, and a
                    // launch failure is only printed.
                    if (!new File(System.getenv("ProgramFiles") + "\\7-Zip").exists()) {
                        String[] run = new String[] {kasaRoot + "\\install\\7z910.exe", "/S"};
                        try {
                            Process p = Runtime.getRuntime().exec(run);
                            p.waitFor();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // copy fonts
                    outText.append("...provjera instaliranih fontova!\n");
                    // Same font copy as the other variants; a missing FONTS folder skips the
                    // copies and all twelve registrations.
                    File dir = new File(kasaRoot + "\\install\\FONTS");
                    String[] chld = dir.list();
                    if (chld != null) {
                        for (int i = 0; i < chld.length; i++) {
                            String fileName = chld[i];
                            File destFile = new File(System.getenv("windir") + "\\FONTS\\" + fileName);
                            if (!destFile.exists()) {
                                FileUtils.copyFile(new File(kasaRoot + "\\install\\FONTS\\" + fileName), destFile);
                            }
                        }
                        checkFontRegistry("Caslon Three-Roman (TrueType)", "Caslo1.ttf");
                        checkFontRegistry("Caslon FiveForty-Roman (TrueType)", "Caslo2.ttf");
                        checkFontRegistry("Cour_MI 10,12,15 (8514)", "Comi1.fon");
                        checkFontRegistry("Cour_MI 8,10,12 (VGA)", "Coumi.fon");
                        checkFontRegistry("Courier 8,10,12 (VGA)", "Coure__0.fon");
                        checkFontRegistry("Courier 10,12,15 (VGA res)", "COUREE.FON");
                        checkFontRegistry("Courier 10,12,15 (8514)", "Courf__0.fon");
                        checkFontRegistry("HRGaramondLight (TrueType)", "Croatian-HRGaramondLight.TTF");
                        checkFontRegistry("HRGaramondBold (TrueType)", "Croatian-HRGaramondBold.TTF");
                        checkFontRegistry("Renfrew (TrueType)", "Renfrewn.ttf");
                        checkFontRegistry("Decorated 035 BT (TrueType)", "Tt0605m_.ttf");
                        checkFontRegistry("Windsor Normal (TrueType)", "Winds30.ttf");
                    }
                    // The archive and install subfolder are removed here; none of the later steps
                    // read from kasaRoot\install.
                    new File("kasa.zip").delete();
                    FileUtils.deleteDirectory(new File(kasaRoot + "\\install"));
                    // Copies the running JVM's java.home into kasaRoot\JRE only when that folder
                    // is missing.
                    dest = new File(kasaRoot + "\\JRE");
                    if (!dest.exists()) {
                        dest.mkdir();
                        File src = new File(System.getProperty("java.home"));
                        FileUtils.copyDirectory(src, dest);
                    }
                    dest = new File(kasaRoot + "\\Server");
                    if (!dest.exists()) {
                        dest.mkdir();
                    }
                    dest = new File(kasaRoot + "\\Server\\updater");
                    if (!dest.exists()) {
                        dest.mkdir();
                    }
                    // When Idapi01.dll is missing from windir\system, i.zip is fetched as
                    // idapi.zip, extracted straight into windir\system and deleted.
                    dest = new File(System.getenv("windir") + "\\system\\Idapi01.dll");
                    if (!dest.exists()) {
                        downloadFile(updateURL, "i.zip", "idapi.zip");
                        unzip("idapi.zip", System.getenv("windir") + "\\system");
                        new File("idapi.zip").delete();
                    }

                    // The INI is created empty when missing so read has a file to open.
                    IniFile ini = new IniFile();
                    if (!new File(victoryKasaIni).exists()) {
                        new File(victoryKasaIni).createNewFile();
                    }
                    ini.read(victoryKasaIni);
                    // A KASE header is added when setActualHeader("KASE") returns false.
                    if (!ini.setActualHeader("KASE")) {
                        ini.addNewHeader();
                    }
                    // The shutdown command default is written only on a first install and only
                    // when no non-empty value is present.
                    if (!kasaDirExists) {
                        String VAR_SHUT_DOWN = ini.getValue("KASE",
                                "VAR_SHUT_DOWN", null);
                        if (VAR_SHUT_DOWN == null || VAR_SHUT_DOWN.length() < 1) {
                            ini.setValue("KASE", "VAR_SHUT_DOWN",
                                    "shutdown -c \"Racunalo se gasi...\" -s -f -t 5");
                        }
                    }
                    // When KASA_ZA_HOTEL is missing or empty it becomes "1" if dbf\GOST_KNJ.DBF
                    // exists and "0" otherwise, and it is stored. Example: a missing key with that
                    // file present gives "1", which selects the hotel executables below.
                    String KASA_ZA_HOTEL = ini.getValue("KASE",
                            "KASA_ZA_HOTEL", null);
                    if (KASA_ZA_HOTEL == null || KASA_ZA_HOTEL.length() < 1) {
                        KASA_ZA_HOTEL = new File(kasaRoot + "\\dbf\\GOST_KNJ.DBF").exists() ?
                            "1" : "0";
                        ini.setValue("KASE", "KASA_ZA_HOTEL", KASA_ZA_HOTEL);
                    }
                    // Saved before the same IniFile object is reused to read win.ini.
                    ini.save();

                    // The same IniFile instance now reads win.ini from the Windows directory.
                    ini.read(System.getenv("windir") + File.separatorChar + "win.ini");
                    // Both sections are added with their values only when absent; an existing
                    // section is left untouched. The save at the end runs in every case.
                    if (!ini.setActualHeader("IDAPI")) {
                        ini.addNewHeader();
                        ini.addValue("CONFIGFILE01",
                                System.getenv("windir") + "\\system\\IDAPI.CFG");
                        ini.addValue("DLLPATH",
                                System.getenv("windir") + "\\system\\");
                        ini.save();
                    }
                    if (!ini.setActualHeader("Borland Language Drivers")) {
                        ini.addNewHeader();
                        ini.addValue("LDPATH",
                                System.getenv("windir") + "\\system\\LANGDRV");
                    }
                    ini.save();

                    // When dbd.exe is missing from windir\system, d.zip is fetched as dbd.zip,
                    // extracted there and deleted.
                    dest = new File(System.getenv("windir") + "\\system\\dbd.exe");
                    if (!dest.exists()) {
                        downloadFile(updateURL, "d.zip", "dbd.zip");
                        unzip("dbd.zip", System.getenv("windir") + "\\system");
                        new File("dbd.zip").delete();
                    }

                    // setup information
                    String value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                            "Control Panel\\International", "sShortDate");
                    // Regional formats are rewritten only where the current value differs.
                    if (!value.equals(DATE_FORMAT)) {
                        WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER,
                                "Control Panel\\International", "sShortDate", DATE_FORMAT);
                    }
                    value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                            "Control Panel\\International", "sTimeFormat");
                    if (!value.equals(TIME_FORMAT)) {
                        WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER,
                                "Control Panel\\International", "sTimeFormat", TIME_FORMAT);
                    }
                    // Runs before update.zip is fetched; an exception here skips the executable
                    // update entirely.
                    checkInstalledSW();
                    // download update file
                    downloadFile(updateURL, "update.zip", "update.zip");
                    unzip("update.zip", ".\\update");
                    // The hotel flag picks which executable becomes VICTORY.EXE. With "1", the
                    // hotel build and two extra programs are installed and the plain build is
                    // deleted; otherwise the plain build is installed and the three hotel files
                    // are deleted. Either way the unused files leave the release folder, so
                    // copyFiles below does not copy them into Server.
                    if ("1".equals(KASA_ZA_HOTEL)) {
                        moveFile(new File(".\\update\\release\\VICTORY.Hotel.EXE"),
                                new File(kasaRoot + "\\VICTORY.EXE"));
                        moveFile(new File(".\\update\\release\\VICTFisk.EXE"),
                                new File(kasaRoot + "\\VictFisk.EXE"));
                        moveFile(new File(".\\update\\release\\VictRnRp.EXE"),
                                new File(kasaRoot + "\\VictRnRp.EXE"));
                        new File(".\\update\\release\\VICTORY.EXE").delete();
                    } else {
                        moveFile(new File(".\\update\\release\\VICTORY.EXE"),
                                new File(kasaRoot + "\\VICTORY.EXE"));
                        new File(".\\update\\release\\VICTORY.Hotel.EXE").delete();
                        new File(".\\update\\release\\VICTFisk.EXE").delete();
                        new File(".\\update\\release\\VictRnRp.EXE").delete();
                    }
                    // These moves also take the files out of the release folder before the
                    // remainder is copied.
                    moveFile(new File(".\\update\\release\\runVictoryFiscalServer.bat"),
                            new File(kasaRoot + "\\runVictoryFiscalServer.bat"));
                    moveFile(new File(".\\update\\release\\licenca.txt"),
                            new File(kasaRoot + "\\licenca.txt"));
                    moveFile(new File(".\\update\\release\\WaitDlg.exe"),
                                new File(kasaRoot + "\\WaitDlg.exe"));
                    // Everything still in release, including subfolders, is copied recursively
                    // into kasaRoot\Server with overwrite.
                    copyFiles(new File(".\\update\\release"),
                            new File(kasaRoot + "\\Server").getAbsolutePath());
                    outText.append("\nBrisanje privremenih datoteka...\n");
                    new File("update.zip").delete();
                    // Printer setup only on a first install.
                    if (!kasaDirExists) {
                        checkPrinterList();
                    }
                    // Arms the restart branch of the button handler.
                    cancel.setText("Ponovno pokreni računalo");
                    outText.append("\nInstalacija završena!\n\nPrije upotrebe ponovno pokrenite računalo!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Reports any failure and stops the install; the button keeps its abort label.
                    JOptionPane.showMessageDialog(null,
                            "Dogodila se pogreska prilikom preuzimanja!\n\n" +
                            ex.getLocalizedMessage() +
                            (ex.getCause() != null ? ("\n" + ex.getCause().getLocalizedMessage()) : ""));
                }
            }
        });
        worker.start();
    }
    
    /**
     * Does nothing when the source is missing. Otherwise it deletes an existing destination, logs
     * the path and moves the file with commons-io. If the delete fails, the failure is logged and
     * the move is still attempted; FileUtils.moveFile throws when the destination exists, and that
     * ends the calling worker.
     */
    private void moveFile(File srcFile, File destFile) throws IOException {
        if (srcFile.exists()) {
            if (destFile.exists()) {
                if (!destFile.delete()) {
                    outText.append("\n...ne mogu obrisati: " + destFile.getAbsolutePath());
                }
            }
            outText.append("\n...instalacija datoteke: " + destFile.getAbsolutePath());
            FileUtils.moveFile(srcFile, destFile);
        }
    }
    
    private void copyFiles(File f, String dir) throws IOException {
        for (File child : f.listFiles()) {
            if (child.isDirectory()) {
                new File(dir + "/" + child.getName()).mkdir();
                copyFiles(child, dir + "/" + child.getName());
            } else {
                copy(child.getAbsolutePath(), dir + "/" + child.getName());
            }
        }
    }

    /**
     * Copies bytes through a 1 KB buffer, creating or truncating the destination. Both streams are
     * closed in finally even when a read or write fails.
     */
    public void copy(String srFile, String dtFile) throws FileNotFoundException, IOException {
        File f1 = new File(srFile);
        File f2 = new File(dtFile);

        InputStream in = new FileInputStream(f1);
        OutputStream out = new FileOutputStream(f2);

        byte[] buf = new byte[1024];

        int len;
        try {
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
            // loop ends exactly at the end of the file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Extracts every entry of the zip4j archive into destPath, creating it as needed, with the
     * fixed password. ZipException from a missing archive, a wrong password or a write failure
     * propagates to the caller.
     */
    private void unzip(String fileName, String destPath) throws ZipException {
        ZipFile zipFile = new ZipFile(fileName);
        zipFile.setPassword("<zip-password>".toCharArray());
        zipFile.extractAll(destPath);
    }
    
    /**
     * Fetches downloadHome plus downloadFileName and saves it under fileName, relative to the
     * working directory. Example: (updateURL, "i.zip", "idapi.zip") fetches the i.zip URL and
     * writes .\idapi.zip. Every call sends the same Basic credentials, and connection or HTTP
     * errors surface as IOException from getInputStream.
     */
    private void downloadFile(String downloadHome, String downloadFileName,
            String fileName) throws MalformedURLException, IOException {

        outText.append("\nPreuzimanje: " + downloadFileName + "\n");
        URL url = new URL(downloadHome + downloadFileName);

        URLConnection conn = url.openConnection();
        String userpass = "<username>:<password>"; //username & pass
        // HTTP Basic authentication sends the Base64 form of "user:password" after the word Basic.
        String basicAuth = "Basic " + MimeEncoder.encodeB64(userpass.getBytes());
        conn.setRequestProperty("Authorization", basicAuth);
        InputStream is = conn.getInputStream();
        // getContentLength is -1 when the server sends no length, and it is logged as received.
        long max = conn.getContentLength();
        outText.append("...velicina datoteke za preuzimanje: " + max + " bajtova");

        BufferedOutputStream fOut
                = new BufferedOutputStream(new FileOutputStream(
                new File(fileName)));
        byte buffer[] = new byte[32 * 1024];
        int bytesRead = 0;
        int in = 0;
        try {
            // Streams in 32 KB chunks until read returns -1, writing exactly the bytes read each
            // time.
            while ((bytesRead = is.read(buffer)) != -1) {
                in += bytesRead;
                fOut.write(buffer, 0, bytesRead);
            }
            fOut.flush();
        } finally {
            // Output is closed before input; both closes run even if a read or write fails.
            fOut.close();
            is.close();
        }
        outText.append(" ...preuzimanje zavrseno!\n");
    }

    /**
     * Sends a fixed form body by POST. Content-length is taken from the same byte array that is
     * written, so header and body agree; the response code is read and then dropped.
     */
    public void sendFile() throws IOException {
        URL url = new URL("http://download.vendor.example/update.php");
        HttpURLConnection m_connection = (HttpURLConnection) url.openConnection();
        String parameters = "data=some_post_data";

        m_connection.setDoOutput(true);
        m_connection.setRequestMethod("POST");
        m_connection.setRequestProperty("Content-Type", "MultiPart/Form-Data");

        // getBytes uses the platform default charset; the body is plain ASCII, so the length
        // equals the character count.
        byte[] bytes = parameters.getBytes();

        m_connection.setRequestProperty("Content-length", String.valueOf(bytes.length));

        m_connection.connect();

        OutputStream out = m_connection.getOutputStream();
        out.write(bytes);
        out.flush();
        out.close();
        // the request is sent when its response is asked for
        m_connection.getResponseCode();
    }
    
    /**
     * Returns as soon as any print service is named POS, ignoring case. Otherwise, including when
     * no services are found, it asks for the port and installs the printer through
     * installPOSPrinter.
     */
    private void checkPrinterList() {
        outText.append("\nInstalacija POS štampača (Generic / Text)!");
        PrintService printServices[] = 
                PrintServiceLookup.lookupPrintServices(null, null);
        if (printServices != null && printServices.length > 0) {
            for (final PrintService printer : printServices) {
                if("POS".equalsIgnoreCase(printer.getName())) {
                    return;
                }
            }
        }
        installPOSPrinter();
    }
    
    /**
     * Asks for the printer port, offering com1: as default, and returns on cancel or empty input.
     * It writes a temporary VBScript that adds a printer named POS with the generic text driver on
     * that port and makes it the default printer. It runs the script with cscript, echoes the
     * script's output, and only prints errors.
     */
    private void installPOSPrinter() {
        try {
            String posPrnPort = "com1:";
            posPrnPort = JOptionPane.showInputDialog(
                "Upišite naziv priključka na koji je spojen POS štampač\n" +
                "(lpt1:, lpt2:, com1:, com2:,...):", posPrnPort);
            if (posPrnPort == null || posPrnPort.length() < 1) {
                return;
            }
            // deleteOnExit removes the script when the JVM ends, which is after the script has
            // already run.
            File file = File.createTempFile("tmp", ".vbs");
            file.deleteOnExit();
            FileWriter fw = new java.io.FileWriter(file);

            // quotes are doubled so the port stays inside the VBScript string literal
            String vbs = "strPort = \"" + posPrnPort.replace("\"", "\"\"") + "\"\n"
                    + "strDriver = \"Generic / Text Only\"\n"
                    + "strName = \"POS\"\n"
                    + "Set objShell = WScript.CreateObject(\"WScript.Shell\")\n"
                    + "objShell.Run \"rundll32 printui.dll PrintUIEntry /if /f %windir%\\inf\\ntprint.inf /r \"\"\" & strPort & \"\"\" /m \"\"\" & strDriver & \"\"\" /b \"\"\" & strName & \"\"\" /Z\", 0, True\n"
                    + "objShell.Run \"rundll32 printui.dll PrintUIEntry /y /n \" & strName\n";

            // In the script, the first Run uses printui with /if to install from ntprint.inf with
            // the given port, model and name; 0, True hides the window and waits. The second Run
            // uses /y to set POS as the default.
            fw.write(vbs);
            fw.close();
            // //NoLogo suppresses the banner and //e:vbscript forces the engine regardless of
            // extension.
            Process p = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo",
                    "//e:vbscript", file.getPath()});
            BufferedReader input =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Reading standard output until it closes keeps this method from returning before the
            // script finishes; standard error is not read.
            while ((line = input.readLine()) != null) {
                System.out.println(line);
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On the event thread, shows the license dialog and reads LicenseDialog.I_AGREE right after
     * setVisible returns. If accepted, it shows the choice dialog and reads MY_CHOICE.
     * MY_CHOICE_FAK selects downloadFaktura, MY_CHOICE_UGO7 selects downloadKasa7, and any other
     * positive value selects downloadKasa. Declining, or a choice of zero or less, shows the abort
     * message and exits.
     */
    public static void main(String[] args) {
        
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                LicenseDialog ld = new LicenseDialog();
                ld.setVisible(true);
                
                boolean install = false;
                if (LicenseDialog.I_AGREE) {
                    InstallChoiceDlg installChoiceDlg = new InstallChoiceDlg();
                    installChoiceDlg.setVisible(true);
                    if (InstallChoiceDlg.MY_CHOICE > 0) {
                        install = true;
                        VictoryInstaller vi = new VictoryInstaller();
                        // initComponents has to run before the worker starts, since the worker
                        // appends to outText and relabels cancel.
                        vi.initComponents();
                        // setText replaces the log content before any worker output, so the first
                        // download message appears after this line.
                        vi.outText.setText("Uspostavljanje veze sa poslužiteljem...\n");
                        if (InstallChoiceDlg.MY_CHOICE == InstallChoiceDlg.MY_CHOICE_FAK) {
                            vi.downloadFaktura();
                        } else
                        if (InstallChoiceDlg.MY_CHOICE == InstallChoiceDlg.MY_CHOICE_UGO7) {
                            vi.downloadKasa7();
                        } else {
                            vi.downloadKasa();
                        }
                        // The worker is already running when the window is shown, so early log
                        // lines can appear before it is visible.
                        vi.setVisible(true);
                    }
                }
                // Reached when the license was declined or no positive choice was made; when
                // install is true, the worker and the dialog keep the program running.
                if (!install) {
                    JOptionPane.showMessageDialog(null, "Instalacija je prekinuta!");
                    System.exit(0);
                }
            }
        });
    }
}
