/*
 * Appends timestamped lines to a text file in AppConstants.LOG_DIR named after the current
 * account, or 未登录 when no account is set. Nothing is written when external storage is not mounted.
 * Verbose, debug and warning calls are no-ops. Each write opens the file in append mode, writes
 * one CRLF-terminated entry and closes it.
 */
package com.privivia.channel.utils;

import android.os.Environment;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.common.AppConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

    public static String logTag = "Channel/LogUtils";

    /**
     * The pattern yields zero-padded date and 24-hour time fields, so entries line up.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public final static String now() {
        return dateFormat.format(new Date());
    }

    /**
     * 写入文件
     * 
     * @param name
     * @param str
     */
    private static void writeToFile(String name, StringBuffer str) {
        writeToFile(name, str, true);
    }

    /**
     * An empty name falls back to 未登录.txt. The CRLF is appended to the caller's buffer before
     * writing.
     */
    private static void writeToFile(String name, StringBuffer str, boolean reportFailure) {
        if (AppUtils.isEmptyString(name)) {
            name = "未登录";
        }
        str.append("\r\n");
        String logName = name + ".txt";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File dir = new File(AppConstants.LOG_DIR);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Append mode keeps earlier entries in the file.
                FileWriter fout = new FileWriter(new File(dir, logName).getAbsolutePath(), true);
                fout.write(str.toString());
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Logs the failure to the same file once; a failure of that write is not logged again.
                if (reportFailure) {
                    writeToFile(name, new StringBuffer(now() + ": 文件不存在:" + e.getMessage()), false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (reportFailure) {
                    writeToFile(name, new StringBuffer(now() + ": IO错误:" + e.getMessage()), false);
                }
            }
        }

    }

    /**
     * 记录本地日志
     */
    public final static void logInfo(String msg) {
        // A null message is ignored and nothing is written.
        if (msg != null) {
            AccountBean account = SApplication.getInstance().getAccount();
            if (account == null) {
                writeToFile("未登录", new StringBuffer(now() + ": " + msg));
            } else {
                writeToFile(account.getAccount(), new StringBuffer(now() + ": " + msg));
            }
        }
    }

    /**
     * 记录本地日志
     */
    public final static void logError(String msg) {
        // Only entries for a logged-in account get the 错误 prefix; with no account the line is
        // written like an info entry.
        if (msg != null) {
            AccountBean account = SApplication.getInstance().getAccount();
            if (account == null) {
                writeToFile("未登录", new StringBuffer(now() + ": " + msg));
            } else {
                writeToFile(account.getAccount(), new StringBuffer(now() + ": 错误：" + msg));
            }
        }
    }

    // Console logging is disabled; these do nothing.
    public static void logVerbose(String msg) {
    }

    public static void logDebug(String msg, Object... args) {
    }

    public static void logWarning(String msg, Object... args) {
    }
}
