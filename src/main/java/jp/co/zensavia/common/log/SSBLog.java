/*
 * Each public method turns its arguments into one message string and passes it to print. print
 * finds the calling code's location from the stack and writes the caller and message to logcat
 * under the fixed tag "SSB". It then appends a quoted CSV line to a shared list and trims the list
 * back to MAX_LOGS. Every access to the list synchronizes on it, so any thread may log and read.
 */
package jp.co.zensavia.common.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger. Each call goes to logcat under the calling class's name and is kept as one
 * CSV line (date, level, caller, message) in a bounded in-memory buffer that the diagnostic log
 * export writes out through {@link #getLogs()}.
 */
public final class SSBLog {
    private static final String TAG = "SSB";
    /**
     * When a line pushes the list to 2001, the oldest line is removed.
     */
    private static final int MAX_LOGS = 2000;
    private static final LinkedList<String> logs = new LinkedList<>();

    private SSBLog() {
    }

    /**
     * With no argument only the caller's location is logged.
     */
    public static void d() {
        print(Log.DEBUG, "D", "");
    }

    public static void d(Object obj) {
        print(Log.DEBUG, "D", toMessage(obj));
    }

    public static void d(String fmt, Object... args) {
        print(Log.DEBUG, "D", format(fmt, args));
    }

    public static void v() {
        print(Log.VERBOSE, "V", "");
    }

    public static void v(Object obj) {
        print(Log.VERBOSE, "V", toMessage(obj));
    }

    public static void v(String fmt, Object... args) {
        print(Log.VERBOSE, "V", format(fmt, args));
    }

    /** Trace: detail (URLs, hosts) that is logged as the other levels are. */
    public static void t() {
        // Logcat shows these lines at VERBOSE, and only the buffered CSV line marks them with "T".
        print(Log.VERBOSE, "T", "");
    }

    public static void t(Object obj) {
        print(Log.VERBOSE, "T", toMessage(obj));
    }

    public static void t(String fmt, Object... args) {
        print(Log.VERBOSE, "T", format(fmt, args));
    }

    public static void w() {
        print(Log.WARN, "W", "");
    }

    public static void w(Object obj) {
        print(Log.WARN, "W", toMessage(obj));
    }

    public static void w(String fmt, Object... args) {
        print(Log.WARN, "W", format(fmt, args));
    }

    public static void e() {
        print(Log.ERROR, "E", "");
    }

    public static void e(Object obj) {
        print(Log.ERROR, "E", toMessage(obj));
    }

    public static void e(String fmt, Object... args) {
        print(Log.ERROR, "E", format(fmt, args));
    }

    /**
     * @return a copy of the buffered log, one CSV line per entry, each ending with CRLF
     */
    public static List<String> getLogs() {
        synchronized (logs) {
            // The copy is taken under the lock, so callers can iterate it while other threads keep
            // logging.
            return new ArrayList<>(logs);
        }
    }

    private static String toMessage(Object obj) {
        if (obj instanceof Throwable) {
            // A Throwable becomes its full stack trace, and any other value becomes
            // String.valueOf, so null becomes "null".
            return Log.getStackTraceString((Throwable) obj);
        }
        return String.valueOf(obj);
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        // Without arguments the format string is used unchanged, so d("100%") logs "100%" rather
        // than failing.
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (RuntimeException e) {
            // A format/argument mismatch, for example ("%d", "x"), logs the raw format string
            // instead of throwing.
            return fmt;
        }
    }

    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (StackTraceElement element : trace) {
            if (!SSBLog.class.getName().equals(element.getClassName())) {
                String className = element.getClassName();
                int dot = className.lastIndexOf('.');
                return className.substring(dot + 1) + "." + element.getMethodName()
                        + ":" + element.getLineNumber();
            }
        }
        // This is reached only if every frame belongs to SSBLog.
        return "";
    }

    private static void print(int priority, String level, String message) {
        String caller = caller();
        Log.println(priority, TAG, caller + " " + message);

        // A new formatter is made on each call because SimpleDateFormat instances are not safe to
        // share between threads.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Quotes inside the message are doubled, so say "hi" becomes "say ""hi""". Newlines, as in
        // stack traces, stay inside the quoted field.
        String line = "\"" + date + "\"," + level + ",\"" + caller + "\",\""
                + message.replace("\"", "\"\"") + "\"\r\n";
        synchronized (logs) {
            logs.add(line);
            while (logs.size() > MAX_LOGS) {
                logs.removeFirst();
            }
        }
    }
}
