/*
 * Appends timestamped entries to two text files under AppConstants.logDir. Exception stack traces
 * paired with a request URL go to request.data, and free-form strings go to debuglog.txt. Both
 * writers first delete a file that has grown past 10 MiB, then append one entry and close their
 * streams, printing rather than throwing any failure.
 */
package com.privivia.channel.network.http;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import com.privivia.channel.common.AppConstants;
import com.privivia.channel.utils.AppUtils;

/**
 * 网络日志记录
 */
public class FileLogger {
    private final String requestDataFile = "request.data";
    private final String debugLogFile = "debuglog.txt";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FileLogger instance;

    public static FileLogger getInstance() {
        if (instance == null) instance = new FileLogger();
        return instance;
    }

    /**
     * Writes e and url as one entry: a blank line, the timestamp and a colon, the stack trace, the
     * URL, and a separator with no trailing newline. The next entry's leading newLine therefore
     * starts it on a fresh line.
     */
    public void logException(Exception e, String url){
        FileWriter writer = null;
        BufferedWriter out = null;
        File file =null;
        File dir = new File(AppConstants.logDir);
        file= new File(dir, requestDataFile);
        // 10 * 1024 * 1024 is 10,485,760 bytes. length() is 0 for a missing file, so a first write
        // skips the delete.
        boolean oversized = file.length() > 10 * 1024 * 1024;
        boolean delete;
        if (oversized) {
            delete = file.delete();
            if (delete) {
                file = new File(dir, requestDataFile);
                // mkdirs runs only after a successful delete. If the directory is absent, the
                // FileWriter below throws, and the catch prints the exception instead of writing.
                dir.mkdirs();
            }
        }
        try {
            writer = new FileWriter(file, true);
            out = new BufferedWriter(writer);
            out.newLine();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Throwable cause = e.getCause();
            // printStackTrace already includes the cause chain, so each cause is written again
            // here as its own trace.
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
            String result = sw.toString();
            out.write(AppUtils.formatCompactTimestamp(System.currentTimeMillis()) + ":");
            out.newLine();
            out.write(result);
            out.write(url);
            out.newLine();
            out.write("---------------------------华丽的分割线----------------------------");
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(out);
            closeQuietly(writer);
        }
    }
    /**
     * Closes a possibly null stream, printing rather than throwing any IOException.
     */
    public void closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same size check, file handling and entry layout as logException, with err in place
     * of the trace and URL.
     */
    public void logDebug(String err) {
        FileWriter writer = null;
        BufferedWriter out = null;
        File file =null;
        File dir = new File(AppConstants.logDir);
        file= new File(dir, debugLogFile);
        boolean oversized = file.length() > 10 * 1024 * 1024;
        boolean delete;
        if (oversized) {
            delete = file.delete();
            if (delete) {
                file = new File(dir, debugLogFile);
                dir.mkdirs();
            }
        }
        try {
            writer = new FileWriter(file, true);
            out = new BufferedWriter(writer);
            out.newLine();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.close();
            String result = sw.toString();
            out.write(AppUtils.formatCompactTimestamp(System.currentTimeMillis()) + ":");
            out.newLine();
            out.write(result);
            out.write(err);
            out.newLine();
            out.write("---------------------------华丽的分割线----------------------------");
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(out);
            closeQuietly(writer);
        }
    }
}
