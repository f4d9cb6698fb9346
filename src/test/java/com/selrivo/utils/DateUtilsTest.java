/*
 * Checks DateUtils.updateSystemDateTime against the local HTTP server set to a chosen clock
 * offset. With a two-day offset, it sets the date and the time through logged commands. With no
 * offset, it reports the clock as correct, and with a stopped server it gives an error result.
 */
package com.selrivo.utils;

import static com.selrivo.TestMachine.fresh;
import static com.selrivo.TestMachine.server;
import static com.selrivo.TestMachine.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class DateUtilsTest {
    /**
     * The prefix that each result checked here begins with.
     */
    private static final String RESULT = DateUtils.class.getName() + ".updateSystemDateTime : ";

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    @Test
    public void clockTwoDaysOffIsSetFromTheServer() throws Exception {
        // 2 * 24 * 60 = 2880 minutes, which is two days ahead.
        HttpServer server = server(2 * 24 * 60);
        try {
            String result = DateUtils.updateSystemDateTime();
            Matcher m = Pattern.compile(" azurirano sa: (\\S+) (\\S+)$").matcher(result);
            assertTrue(result, result.startsWith(RESULT + " Sistemsko vrijeme ") && m.find());
            // The server time parsed from the result, compared in seconds with local time: 2 * 24
            // * 3600 = 172800 is expected, within 60 seconds either way.
            long serverTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(m.group(1) + " " + m.group(2)).getTime();
            assertEquals(2 * 24 * 3600, (serverTime - System.currentTimeMillis()) / 1000.0, 60);
            // The date and the time are set by separate commands run without waiting, so the log
            // is polled for each.
            waitForLog("cmd /C date " + m.group(1) + "\n");
            waitForLog("cmd /C time " + m.group(2) + "\n");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sameMinuteIsCorrect() throws Exception {
        HttpServer server = server(0);
        try {
            String result = DateUtils.updateSystemDateTime();
            // A single retry is enough, because two calls in a row cannot both straddle a minute
            // boundary.
            if (!result.endsWith(" ispravno!")) {
                // the minute turned over between the server's clock and ours: once more
                result = DateUtils.updateSystemDateTime();
            }
            assertTrue(result, result.endsWith(" ispravno!"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noServerGivesTheError() throws Exception {
        // Starting and stopping at once leaves the proxy port pointing at a port with nothing
        // listening.
        server(0).stop(0);
        String result = DateUtils.updateSystemDateTime();
        assertTrue(result, result.startsWith(RESULT + "Error:"));
    }
}
