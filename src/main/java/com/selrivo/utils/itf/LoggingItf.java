/*
 * Declares a logging contract for writing messages or exceptions, switching output on or off, and
 * opening or closing a log file.
 */
package com.selrivo.utils.itf;

import java.io.IOException;

public interface LoggingItf {

    void logMessage(Object message);
    void logMessage(Object preMessage, Exception ex);
    void println();
    void println(Object message);
    void setEnabled(boolean enabled);
    boolean isEnabled();
    void openLogFile() throws IOException;
    void closeLogFile();

}
