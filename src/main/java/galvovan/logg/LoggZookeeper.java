/*
 * Writes the application log to a file. init() adds one FileHandler to the root logger, for
 * records of level INFO and above, with a formatter that writes one line per record plus any stack
 * trace. The file lives in the folder named by the system property, so that property must be set
 * before init() runs. A successful init() is never repeated, while a failed one is only logged.
 */
package galvovan.logg;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Keeps the application's log: at start it adds a handler to the root logger that writes every
 * record of level INFO and above to a log file in the local app-data folder (the folder that the
 * system property {@code 2c8.appdata.local} names), beside the console output.
 */
public final class LoggZookeeper {

    /**
     * The name of the log file in the local app-data folder.
     */
    private static final String LOG_FILE_NAME = "application.log";

    /**
     * The largest size of the log file in bytes; past it the file starts over.
     */
    private static final int LOG_LIMIT = 5 * 1024 * 1024;

    /**
     * Arguments by position: 1 the record time as ISO date and time of day, 2 the source, 3 the
     * logger name (unused here), 4 the level, 5 the message, 6 the stack trace.
     */
    private static final String LOG_FORMAT = "%1$tF %1$tT %4$s %2$s: %5$s%6$s%n";

    /**
     * Stays null until a handler is added, so after a failure a later init() tries again.
     */
    private static Handler fileHandler;

    private LoggZookeeper() {
    }

    /**
     * @return the log file, in the folder that {@code 2c8.appdata.local} names.
     */
    public static File getLogFile() {
        // If the property is unset, the parent is null and the file is taken relative to the
        // working directory.
        return new File(System.getProperty("2c8.appdata.local"), LOG_FILE_NAME);
    }

    /**
     * Adds the file handler to the root logger. Called once at start, after the app-data folders
     * are set; a second call does nothing.
     */
    public static synchronized void init() {
        if (fileHandler != null) {
            return;
        }
        File logFile = getLogFile();
        File folder = logFile.getParentFile();
        if (folder != null) {
            // The result is ignored; a folder that could not be made shows up as an IOException
            // from the FileHandler.
            folder.mkdirs();
        }
        try {
            // One file reused across runs, appended to, and started over once it passes LOG_LIMIT,
            // because the count of 1 keeps no older copies.
            FileHandler handler = new FileHandler(logFile.getPath(), LOG_LIMIT, 1, true);
            handler.setEncoding("UTF-8");
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return formatRecord(record, formatMessage(record));
                }
            });
            // Records below INFO are dropped here, though the root logger's own level still
            // decides what reaches the handler.
            handler.setLevel(Level.INFO);
            Logger.getLogger("").addHandler(handler);
            fileHandler = handler;
            Logger.getLogger(LoggZookeeper.class.getName()).log(Level.INFO, "Logging to {0}",
                    logFile.getPath());
        } catch (IOException | SecurityException ex) {
            Logger.getLogger(LoggZookeeper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * One line per record: time, level, source and message, then the stack trace if any.
     */
    private static String formatRecord(LogRecord record, String message) {
        // Empty without an exception. With one, a newline first ends the message line and the
        // trace follows.
        String thrown = "";
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            thrown = sw.toString();
        }
        // Class and method when the record names them, e.g. "galvovan.X.load", otherwise the
        // logger name.
        String source = record.getSourceClassName() != null
                ? record.getSourceClassName() + "." + record.getSourceMethodName()
                : record.getLoggerName();
        return String.format(LOG_FORMAT, new Date(record.getMillis()), source,
                record.getLoggerName(), record.getLevel().getName(), message == null ? "" : message,
                thrown);
    }
}
