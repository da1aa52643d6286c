/*
 * Records uncaught exceptions as per-crash text files under the app's internal files directory,
 * then passes each one to the handler that was the default when this object was built.
 * uncaughtException turns the stack trace into a string, names the file from the current time to
 * the second, and writes it through writeStackTrace. removeOldStackTraceFiles prunes the same
 * folder to the ten newest files by parsing those names.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class SSBUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final String folderPath;
    public final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Set on the first exception and never reset, so any later one, including one raised while
     * writing the first, returns at once without being recorded or forwarded.
     */
    public volatile boolean handlingException;

    public static String getFolderPath(Context context) {
        return context.getFilesDir().getPath() + "/stacktrace";
    }

    public SSBUncaughtExceptionHandler(Context context) {
        folderPath = getFolderPath(context);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        handlingException = false;
    }

    public final void writeStackTrace(String stackTraceString, String identifier) {
        File stackTraceFile = new File(folderPath, identifier);
        // If the folder cannot be created, the trace is dropped silently; write errors are only
        // printed, so a failure here never blocks the hand-off to the previous handler.
        if (!stackTraceFile.getParentFile().exists()) {
            if (!stackTraceFile.getParentFile().mkdirs()) {
                return;
            }
        }
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(stackTraceFile));
            bufferedWriter.write(stackTraceString);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void removeOldStackTraceFiles() {
        File stackTraceFolder = new File(folderPath);
        File[] stackTraceFiles = stackTraceFolder.listFiles();
        if (stackTraceFiles != null && stackTraceFiles.length > 10) {
            Arrays.sort(stackTraceFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    String lhsMsecString = lhs.getName();
                    // Names are a fourteen-digit timestamp plus ".stacktrace"; the part before the
                    // last dot is parsed as a long and compared in reverse, so the newest file
                    // sorts first.
                    long lhsMsec = Long.parseLong(lhsMsecString.substring(0, lhsMsecString.lastIndexOf('.')));
                    String rhsMsecString = rhs.getName();
                    long rhsMsec = Long.parseLong(rhsMsecString.substring(0, rhsMsecString.lastIndexOf('.')));
                    if (lhsMsec < rhsMsec) {
                        return 1;
                    }
                    if (lhsMsec > rhsMsec) {
                        return -1;
                    }
                    return 0;
                }
            });
            // With 13 files, indexes 12, 11 and 10 are deleted, leaving the ten newest.
            for (int i = stackTraceFiles.length - 1; i >= 10; i--) {
                stackTraceFiles[i].delete();
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (handlingException) {
            return;
        }
        handlingException = true;
        // Two crashes in the same second share a name, and FileWriter overwrites the earlier file.
        String identifier = DateFormat.format("yyyyMMddHHmmss", new Date()) + ".stacktrace";
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        String stackTraceString = stringWriter.toString();
        printWriter.close();
        writeStackTrace(stackTraceString, identifier);
        defaultHandler.uncaughtException(thread, throwable);
    }
}
