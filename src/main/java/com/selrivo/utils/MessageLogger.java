/*
 * Appends messages to a per-day file log/<year>/dd_MM_yyyy.LOG, and only while the enabled flag is
 * set. logMessage opens the file and writes a timestamped header, the message and an optional
 * stack trace, then closes the file. println writes a bare line and opens and closes the file only
 * when no stream is already open. Properties are rendered through list(), and write failures are
 * sent to a commons-logging warning instead of being thrown.
 */
package com.selrivo.utils;

import com.selrivo.utils.itf.LoggingItf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageLogger implements LoggingItf {
    private static final Log log = LogFactory.getLog(MessageLogger.class);
    private boolean enabled = false;
    private FileOutputStream fileOutputStream = null;
    private String logFileName = null;

    @Override
    public void openLogFile() throws IOException {
	// The date is read on each open, so after midnight the next open switches to the new day's
	// file.
	Calendar calendar = Calendar.getInstance();
	String pathName = "log" + File.separator + calendar.get(Calendar.YEAR);
	logFileName = pathName + File.separator
		+ new SimpleDateFormat("dd_MM_yyyy").format(calendar.getTime())
		+ ".LOG";
	File file = new File(pathName);
	if (!file.exists()) {
	    file.mkdirs();
	}
	file = new File(logFileName);
	if (!file.exists()) {
	    file.createNewFile();
	}
	// Append mode keeps entries written earlier that day.
	fileOutputStream = new FileOutputStream(file, true);
    }

    @Override
    public void closeLogFile() {
	// Close errors are swallowed, and the field keeps the closed stream, which
	// isFileOutputStreamClosed later detects through its channel.
	if (fileOutputStream != null)
	    try {
		fileOutputStream.close();
	    } catch (IOException e) {
	    }

    }

    @Override
    public void println() {
	// The "\n" passed here is followed by "\r\n" from println(Object), giving two line breaks.
	if (enabled)
	    println("\n");
    }

    public boolean isFileOutputStreamClosed() {
	if (fileOutputStream == null) {
	    return true;
	}
	try {
	    FileChannel fc = fileOutputStream.getChannel();
	    // position() throws ClosedChannelException once the stream is closed
	    if (fc.position() >= 0l) {
		return false;
	    } else {
		return true;
	    }

	} catch (ClosedChannelException cce) {
	    return true;
	} catch (IOException e) {
	    return true;
	}

    }

    @Override
    public void println(Object message) {
	if (enabled) {
	    boolean streamClosed = isFileOutputStreamClosed();
	    try {
		// A stream opened here exists only for this line and is closed in finally, while a stream
		// that was already open is left open.
		if (streamClosed)
		    openLogFile();
		if (message != null && (message instanceof Properties)) {
		    StringWriter writer = new StringWriter();
		    ((Properties) message).list(new PrintWriter(writer));
		    fileOutputStream.write(writer.getBuffer().toString()
			    .getBytes());
		} else
		    fileOutputStream.write(message.toString().getBytes());
		fileOutputStream.write("\r\n".getBytes());
	    } catch (Exception e) {
		log.warn("Error writing message to file : " + logFileName
			+ " :: " + e.getMessage(), e);
	    } finally {
		if (streamClosed)
		    closeLogFile();
	    }
	}
    }

    @Override
    public void logMessage(Object message, Exception exception) {

	if (enabled && message != null) {
	    try {
		// Every call opens a fresh stream into the field, and closeLogFile at the end closes that
		// one.
		openLogFile();

		if (message instanceof Properties) {
		    StringWriter writer = new StringWriter();
		    ((Properties) message).list(new PrintWriter(writer));
		    message = writer.getBuffer().toString();
		}

		fileOutputStream.write(("\n"
			+ new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
				.format(Calendar.getInstance().getTime()) + " =>\n")
			.getBytes());
		fileOutputStream.write(message.toString().getBytes());
		if (exception != null)
		    exception.printStackTrace(new PrintStream(fileOutputStream));

	    } catch (Exception e) {
		log.warn("Error writing message to file : " + logFileName
			+ " :: " + e.getMessage(), e);
	    }
	    // This call sits outside the try, so the file is closed even after a write error.
	    closeLogFile();
	}
    }

    @Override
    public void logMessage(Object message) {
	logMessage(message, null);
    }

    @Override
    public boolean isEnabled() {
	return enabled;
    }

    public void disable() {
	if (enabled) {
	    enabled = false;
	    // Logs only on a real state change, whereas setEnabled sets the flag without logging.
	    log.info("VICTORY\u00ae Logger disabled!");
	}
    }

    public void enable() {
	if (!enabled) {
	    enabled = true;
	    log.info("VICTORY\u00ae Logger enabled!");
	}
    }

    @Override
    public void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }
}
