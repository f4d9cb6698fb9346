/*
 * Checks IniFile on files in a temporary folder. One test reads a file with a byte order mark,
 * comment lines and an empty value, then changes a value, adds a section, saves to a new path and
 * reads that back. One saves non-ASCII letters, and one expects a key line before any section
 * header to fail.
 */
package com.selrivo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {
    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it, with all its files,
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String text) throws Exception {
        // newFile() without a name gives each call a file of its own, so a test may call write()
        // more than once.
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsSetsSavesAsAndReadsBack() throws Exception {
        File file = write("\uFEFF[KASE]\n# VAR_SKIPPED=1\n;KOMENTAR=1\nVAR_SHUT_DOWN = shutdown -s\nPRAZNO=\n\n"
                + "[IDAPI]\nDLLPATH=C:\\WINDOWS\\system\\\n");
        IniFile ini = new IniFile();
        ini.read(file.getPath());
        assertEquals("shutdown -s", ini.getValue("KASE", "VAR_SHUT_DOWN", null));
        assertEquals("[VAR_SHUT_DOWN, PRAZNO]", ini.getSectVariables().toString());
        // PRAZNO is listed among the variables above, yet its empty value must still give the
        // default.
        assertEquals("zadano", ini.getValue("KASE", "PRAZNO", "zadano"));
        assertEquals("C:\\WINDOWS\\system\\", ini.getValue("IDAPI", "DLLPATH", "zadano"));
        assertNull(ini.getValue("IDAPI", "NEMA", null));

        ini.setValue("IDAPI", "DLLPATH", "D:\\BDE");
        // setValue on a section that does not exist creates it, which the count of three sections
        // after reading back confirms.
        ini.setValue("NOVA", "KLJUC", "1");
        File saved = new File(tmp.getRoot(), "saved.ini");
        ini.saveAs(saved.getPath());

        IniFile back = new IniFile();
        back.read(saved.getPath());
        assertEquals("shutdown -s", back.getValue("KASE", "VAR_SHUT_DOWN", null));
        assertEquals("D:\\BDE", back.getValue("IDAPI", "DLLPATH", null));
        assertEquals("1", back.getValue("NOVA", "KLJUC", null));
        assertEquals(3, back.getSections().size());
    }

    /** Run once more in windows-1250 (pom.xml), where the letters must stay in that charset. */
    @Test
    public void savesLettersAndSavesAsAnUnchangedFile() throws Exception {
        IniFile ini = new IniFile();
        ini.read(write("[KASE]\n").getPath());
        ini.setValue("KASE", "NAZIV", "\u010Ca\u010Dak");
        ini.save();
        File copy = new File(tmp.getRoot(), "copy.ini");
        ini.saveAs(copy.getPath());

        IniFile back = new IniFile();
        back.read(copy.getPath());
        assertEquals("\u010Ca\u010Dak", back.getValue("KASE", "NAZIV", null));
    }

    @Test(expected = AssertionError.class)
    public void refusesValueBeforeAnySection() throws Exception {
        new IniFile().read(write("KLJUC=1\n[KASE]\n").getPath());
    }
}
