/*
 * Checks that MessageLogger writes nothing before enable() or after disable(). While it is
 * enabled, its string, Properties and exception forms of logMessage and println must all land in
 * one file for the day, in a fixed layout.
 */
package com.selrivo.utils;

import static com.selrivo.TestMachine.DIR;
import static com.selrivo.TestMachine.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class MessageLoggerTest {

    @Test
    public void enabledWritesTheDayLogAndDisabledWritesNothing() throws Exception {
        fresh();
        File logDir = new File(DIR, "log");
        MessageLogger logger = new MessageLogger();
        logger.logMessage("prije");
        logger.println("prije");
        // Calls made before enable() must not even create the log folder.
        assertFalse(logDir.exists());

        logger.enable();
        Properties properties = new Properties();
        properties.setProperty("KASA_ZA_HOTEL", "1");
        logger.logMessage("poruka");
        logger.logMessage(properties);
        logger.logMessage("kvar", new IOException("disk pun"));
        logger.println("redak");
        logger.disable();
        logger.logMessage("poslije");

        List<File> files = new ArrayList<>(FileUtils.listFiles(logDir, null, true));
        assertEquals(1, files.size());
        String name = files.get(0).getPath().substring(DIR.getPath().length());
        // The year folder and the year at the end of the file name must be the same four digits,
        // as in /log/Y/aa_bb_Y.LOG.
        assertTrue(name, name.matches("/log/(\\d{4})/\\d\\d_\\d\\d_\\1\\.LOG"));
        String text = FileUtils.readFileToString(files.get(0), StandardCharsets.UTF_8);
        assertTrue(text, text.matches("(?s)\n\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d =>\nporuka\n.*"));
        assertTrue(text, text.contains(" =>\n-- listing properties --\nKASA_ZA_HOTEL=1\n"));
        // The message and the exception are joined with no separator, and the stack trace follows,
        // with its first frame in this test class.
        assertTrue(text, text.contains(" =>\nkvarjava.io.IOException: disk pun\n\tat " + getClass().getName()));
        // println ends its line with CRLF, while logMessage entries use bare newlines.
        assertTrue(text, text.endsWith("redak\r\n"));
        assertFalse(text, text.contains("prije") || text.contains("poslije"));
    }
}
