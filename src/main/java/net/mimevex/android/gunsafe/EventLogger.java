/*
 * Keeps per-serial, per-day text logs in the app's data directory at files/Logs/<sn>/<six-digit
 * day>.log. The constructor creates the base folder. logEvent creates the serial folder when
 * needed and passes the entry to writeLogFile, which reads the current text through readLogFile
 * and rewrites the file with the new entry first, so the newest entries lead. eventLog returns a
 * whole file through the same reader, and deleteLog removes one day's file. Failures come back as
 * false or null rather than as exceptions.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class EventLogger {

    private static final String FILES_DIR = "files";
    private static final String LOG_DIR = "Logs";

    /**
     * Base log folder, fixed at construction; every method resolves its files under it.
     */
    private File mLogDir = null;

    public EventLogger(@NonNull Context context) {
        mLogDir = getLogDir(context);
        mLogDir.mkdirs(); // Throw away return value - so what
    }

    public static File getLogDir(@NonNull Context context) {
        return new File(new File(context.getDataDir(), FILES_DIR), LOG_DIR);
    }

    public boolean deleteLog(String sn, long day) {
        File logFile = null;
        if (sn != null && !sn.isEmpty() && 0L <= day) {
            File dir = new File(mLogDir, sn);
            // Day 42 gives "000042.log", and a day longer than six digits just gets a longer name;
            // an empty serial or a negative day skips to return false.
            logFile = new File(dir, String.format(Locale.US, "%06d.log", day));
            return logFile.delete();
        }
        return false;
    }

    public String eventLog(String sn, long day) {
        File logFile = null;
        // Invalid input leaves logFile null, which readLogFile turns into a null result.
        if (sn != null && !sn.isEmpty() && 0L <= day) {
            File dir = new File(mLogDir, sn);
            logFile = new File(dir, String.format(Locale.US, "%06d.log", day));
        }
        return readLogFile(logFile);
    }

    public boolean logEvent(String sn, long day, String entry) {
        if (sn != null && !sn.isEmpty() && 0L <= day && entry != null && !entry.isEmpty()) {
            boolean writeFile = true;
            File dir = new File(mLogDir, sn);
            if (!dir.exists()) {
                // mkdir creates only this one folder, so it depends on the base folder made in the
                // constructor.
                writeFile = dir.mkdir();
            }
            if (writeFile) {
                File logFile = new File(dir, String.format(Locale.US, "%06d.log", day));
                return writeLogFile(logFile, entry);
            }
        }
        return false;
    }

    private boolean writeLogFile(File logFile, String entry) {
        if (logFile != null && entry != null && !entry.isEmpty()) {
            // Null here means the file could not be opened, as happens before the first entry for
            // that day.
            String logData = readLogFile(logFile);
            if (logData == null) {
                logData = String.format(Locale.US, "%s\n", entry);
            }
            else {
                // The entry goes before the old text: with "a\n" stored, entry "b" writes
                // "b\na\n", and an existing empty file (read as "") gives "b\n".
                logData = String.format(Locale.US, "%s\n%s", entry, logData);
            }
            // Opened without append, so the combined text replaces the whole file.
            try (FileOutputStream file = new FileOutputStream(logFile)) {
                file.write(logData.getBytes(StandardCharsets.UTF_8));
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private String readLogFile(File logFile) {
        String fileData = null;
        if (logFile != null) {
            try {
                FileInputStream file = new FileInputStream(logFile);
                InputStreamReader reader = new InputStreamReader(file, StandardCharsets.UTF_8);
                StringBuilder buffer = new StringBuilder();
                try (BufferedReader bufferedReader = new BufferedReader(reader)) {
                    // readLine strips line terminators, so each line is re-ended with '\n' and
                    // CRLF lines come back as LF.
                    for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                        buffer.append(readLine).append('\n');
                    }
                    fileData = buffer.toString();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileData;
    }
}
