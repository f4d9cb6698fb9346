/*
 * Runs the installer's main entry end to end as a user would. Each test serves zip packages from a
 * local HTTP server used as the proxy. It clicks through the licence, the program choice and the
 * message boxes. It then checks the progress text, the unpacked files, the INI files, win.ini, the
 * registry file and the command log. The install goes on after main returns, so every check first
 * waits for the window text or the log.
 */
package com.selrivo.update;

import static com.selrivo.TestMachine.DIR;
import static com.selrivo.TestMachine.INTERNATIONAL;
import static com.selrivo.TestMachine.WINDIR;
import static com.selrivo.TestMachine.answer;
import static com.selrivo.TestMachine.button;
import static com.selrivo.TestMachine.click;
import static com.selrivo.TestMachine.clickToExit;
import static com.selrivo.TestMachine.disposeAll;
import static com.selrivo.TestMachine.find;
import static com.selrivo.TestMachine.fresh;
import static com.selrivo.TestMachine.log;
import static com.selrivo.TestMachine.onEdt;
import static com.selrivo.TestMachine.registry;
import static com.selrivo.TestMachine.server;
import static com.selrivo.TestMachine.waitFor;
import static com.selrivo.TestMachine.waitForLog;
import static com.selrivo.TestMachine.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrivo.license.LicenseDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VictoryInstallerTest {
    /**
     * One server per test, started after fresh() has emptied the served folder, so no test sees
     * another test's packages.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        fresh();
        // An offset of 0 gives the server the same clock as this JVM.
        server = server(0);
        // pp.zip is served in every test, with setup.exe as its only entry.
        zip("pp.zip", "setup.exe", "pdf");
    }

    @After
    public void tearDown() throws Exception {
        // Stopping with delay 0 frees the port at once. disposeAll closes any window a failed test
        // left open, so the next find cannot match it.
        server.stop(0);
        disposeAll();
    }

    /** As a user: agrees to the licence, picks the program and goes on; gives the window's text. */
    private JTextArea install(String program) throws Exception {
        // Cleared first, so the later assertion shows that this run's licence click set the flag.
        LicenseDialog.I_AGREE = false;
        VictoryInstaller.main(new String[0]);
        click("Prihva\u0107am");
        // Waiting for the program button shows that the licence dialog has closed, so the flag is
        // read only after its listener has run.
        button(program);
        assertTrue(LicenseDialog.I_AGREE);
        click(program);
        click("Nastavi");
        // The progress area is found by its opening line, so its text must start with that phrase.
        return find(JTextArea.class, t -> t.getText().startsWith("Uspostavljanje veze"));
    }

    private static String text(JTextArea out) throws Exception {
        return onEdt(out::getText);
    }

    private static void waitForEnd(JTextArea out) throws Exception {
        // Polls the text for the closing line, for up to the 30 seconds that waitFor allows.
        waitFor(() -> text(out).contains("\nInstalacija zavr\u0161ena!\n") ? out : null, "the end of the install");
    }

    private static void assertFetched(String text, String zip) {
        // For each package, the name line is followed by a newline and then by the size and
        // completion phrases in that order; Pattern.quote keeps the dot in the zip name literal.
        assertTrue(text, Pattern.compile("Preuzimanje: " + Pattern.quote(zip)
                + "\n\\.\\.\\.velicina datoteke za preuzimanje: \\d+ bajtova \\.\\.\\.preuzimanje zavrseno!").matcher(text).find());
    }

    private static String read(String file) throws Exception {
        return FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8);
    }

    @Test
    public void hospitalityInstallSetsUpIniWinIniAndRegistry() throws Exception {
        // Serves every package that this path fetches, each with one small entry whose content is
        // checked after unpacking.
        zip("kasa.zip", "EpsonHR.ini", "[EPSON]");
        zip("i.zip", "Idapi01.dll", "idapi");
        zip("d.zip", "dbd.exe", "dbd");
        zip("update.zip", "release/VICTORY.EXE", "victory");
        new File("C:\\KASA\\JRE").mkdir();
        JTextArea out = install("Instalacija programa za ugostiteljstvo");
        // the last step copies the release folder by a Windows path, which finds nothing here
        answer("Dogodila se pogreska prilikom preuzimanja!", null);

        // Read after the error box is answered, so the text holds every step up to the failure.
        String text = text(out);
        for (String zip : new String[] {"kasa.zip", "i.zip", "d.zip", "pp.zip", "update.zip"}) {
            assertFetched(text, zip);
        }
        // i.zip and d.zip unpack into the system folder under windir.
        assertEquals("idapi", read(WINDIR + "\\system/Idapi01.dll"));
        assertEquals("dbd", read(WINDIR + "\\system/dbd.exe"));
        String ini = read(WINDIR + "/VictoryKasa.INI");
        // A fresh hospitality install writes exactly three lines under [KASE], with KASA_ZA_HOTEL
        // set to 0.
        assertEquals("[KASE]\nVAR_SHUT_DOWN=shutdown -c \"Racunalo se gasi...\" -s -f -t 5\nKASA_ZA_HOTEL=0\n", ini);
        // win.ini started empty, so both sections are added whole, with paths under windir.
        assertEquals("[IDAPI]\nCONFIGFILE01=" + WINDIR + "\\system\\IDAPI.CFG\nDLLPATH=" + WINDIR + "\\system\\\n"
                + "[Borland Language Drivers]\nLDPATH=" + WINDIR + "\\system\\LANGDRV\n", read(WINDIR + "/win.ini"));
        Properties registry = registry();
        // The date and time formats that fresh() set are replaced by forms with two-digit day,
        // month and hour.
        assertEquals("dd.MM.yyyy", registry.getProperty(INTERNATIONAL + "sShortDate"));
        assertEquals("HH:mm:ss", registry.getProperty(INTERNATIONAL + "sTimeFormat"));

        // Cancelling after the error still exits with status 0.
        assertEquals(0, clickToExit("Opozovi instalaciju"));
        // The shutdown command stored in the INI is not run on cancel.
        assertFalse(log().contains("shutdown"));
    }

    @Test
    public void hospitalityReinstallKeepsTheProgramsOwnSettings() throws Exception {
        zip("kasa.zip", "EpsonHR.ini", "[EPSON]");
        zip("update.zip", "release/VICTORY.EXE", "victory");
        new File("C:\\KASA").mkdir();
        new File("C:\\KASA\\JRE").mkdir();
        // An existing program file, a data file, both system files and a win.ini with its own
        // DLLPATH set up a reinstall over an existing setup.
        FileUtils.write(new File("C:\\KASA\\VICTORY.EXE"), "stari", StandardCharsets.UTF_8);
        FileUtils.write(new File("C:\\KASA\\dbf\\GOST_KNJ.DBF"), "gosti", StandardCharsets.UTF_8);
        new File(WINDIR + "\\system\\Idapi01.dll").createNewFile();
        new File(WINDIR + "\\system\\dbd.exe").createNewFile();
        FileUtils.write(new File(WINDIR, "win.ini"), "[IDAPI]\nDLLPATH=D:\\BDE\n", StandardCharsets.UTF_8);
        JTextArea out = install("Instalacija programa za ugostiteljstvo");
        answer("Dogodila se pogreska prilikom preuzimanja!", null);

        String text = text(out);
        // With both system files already present, the two driver packages are not fetched.
        assertFalse(text, text.contains("i.zip") || text.contains("d.zip"));
        // The old program file is kept with a .backup suffix.
        assertEquals("stari", read("C:\\KASA\\VICTORY.EXE.backup"));
        // Both process-ending commands are logged, one straight after the other.
        assertTrue(log().contains("tskill ntvdm /a\ntaskkill /im ntvdm.exe\n"));
        // On this reinstall [KASE] holds only KASA_ZA_HOTEL=1, with no shutdown line.
        assertEquals("[KASE]\nKASA_ZA_HOTEL=1\n", read(WINDIR + "/VictoryKasa.INI"));
        // The existing DLLPATH is kept, and only the missing section is appended.
        assertEquals("[IDAPI]\nDLLPATH=D:\\BDE\n[Borland Language Drivers]\nLDPATH=" + WINDIR + "\\system\\LANGDRV\n",
                read(WINDIR + "/win.ini"));
    }

    @Test
    public void invoicingInstallFillsTheChosenFolder() throws Exception {
        zip("faktura.zip", "licenca.txt", "licenca");
        zip("updatefak.zip", "Faktura.exe", "faktura", "FORMS/racun.frm", "racun");
        File folder = new File(DIR, "C:\\Faktura");
        // A JRE folder already exists inside the chosen folder before the install starts.
        new File(folder + "\\JRE").mkdir();
        JTextArea out = install("Instalacija programa za fakturiranje");
        // The chooser's confirm button is found by the look-and-feel's own label, so the test
        // depends on no fixed text.
        click(UIManager.getString("FileChooser.saveButtonText"));
        // the Windows programs in faktura.zip can't run here
        answer("7z910.exe", null);
        answer("vcredist_x86.exe", null);
        waitForEnd(out);

        assertEquals("faktura", read(folder + "/Faktura.exe"));
        assertEquals("racun", read(folder + "/FORMS/racun.frm"));
        String ini = read(WINDIR + "/VictoryKasa.INI");
        // The chosen folder's path is recorded as MAPA_FAKTURA_ROOT, next to the invoicing flag.
        assertEquals("[KASE]\nKASA_ZA_FAKTURIRANJE=1\nMAPA_FAKTURA_ROOT=" + folder + "\n", ini);
        // This path changes the date format too, as the hospitality path does.
        assertEquals("dd.MM.yyyy", registry().getProperty(INTERNATIONAL + "sShortDate"));

        // The restart exits with status 0; the restart command reaches the log only later, so the
        // log is polled.
        assertEquals(0, clickToExit("Ponovno pokreni ra\u010dunalo"));
        waitForLog("shutdown -r -t 5 -c \"Racunalo ce se ponovno pokrenuti...\"");
    }

    @Test
    public void invoicingInstallCancelledAtTheFolderIsNotDone() throws Exception {
        JTextArea out = install("Instalacija programa za fakturiranje");
        // Cancelling the folder chooser ends the install early.
        click(UIManager.getString("FileChooser.cancelButtonText"));
        waitFor(() -> text(out).contains("\nInstalacija je prekinuta!\n") ? out : null, "the cancelled install");
        assertFalse(text(out).contains("Instalacija zavr\u0161ena!"));
        // The cancel button keeps its label, as it does after an error.
        assertEquals("Opozovi instalaciju", button("Opozovi instalaciju").getText());
        // readFileToString would throw on a missing file, so this shows that the INI file exists
        // and is empty.
        assertEquals("", read(WINDIR + "/VictoryKasa.INI"));
    }

    @Test
    public void hospitality7NewInstallAsksForThePrinterPort() throws Exception {
        zip("faktura.zip", "licenca.txt", "licenca");
        zip("update7.zip", "VICTORY7.EXE", "v7");
        new File("C:\\KASA\\JRE").mkdir();
        // The 7.0 path also fetches faktura.zip, and its programs fail here as they do in the
        // invoicing test.
        JTextArea out = install("Instalacija programa za ugostiteljstvo ver. 7.0 64/32-bit");
        answer("7z910.exe", null);
        answer("vcredist_x86.exe", null);
        // The printer-port box takes typed input: answer fills its text field before pressing OK.
        answer("POS \u0161tampa\u010d", "lpt2:");
        waitForEnd(out);

        // Version 7 keeps its INI in the DBF folder under C:\KASA, not in windir.
        assertEquals("[KASE]\nKASA_ZA_UGOSTITELJSTVO7=1\n",
                read("C:\\KASA" + File.separator + "DBF" + File.separator + "VictoryKasa.INI"));
        assertEquals("v7", read("C:\\KASA/VICTORY7.EXE"));
        // The typed port reaches a logged command as a strPort assignment.
        waitForLog("strPort = \"lpt2:\"");
    }

    @Test
    public void missingPackageStopsWithAnErrorBox() throws Exception {
        JTextArea out = install("Instalacija programa za ugostiteljstvo ver. 7.0 64/32-bit");
        // With faktura.zip not served, the install stops at an error box that names the package.
        // The end line never appears, and the cancel button remains.
        answer("faktura.zip", null);
        assertFalse(text(out).contains("Instalacija zavr\u0161ena!"));
        assertEquals("Opozovi instalaciju", button("Opozovi instalaciju").getText());
    }

    @Test
    public void sendFilePostsToTheUpdateServer() throws Exception {
        // Called on a new instance with no install run; the server logs the posted body.
        new VictoryInstaller().sendFile();
        assertTrue(log().contains("data=some_post_data\n"));
    }
}
