/*
 * Appends timestamped, tagged lines to one log file per day. init must run first to set the
 * directory; until then every write is dropped with a logcat error. The five public entry points
 * differ only in the type tag they pass to writeToFile. That method opens the day's file in append
 * mode, writes one GBK-encoded line and closes the file again on each call.
 */
package com.zallenix.bluetoothmeter.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {
    private static String logPath;
    /**
     * Because the file name holds only the date, all writes from one local calendar day go to the
     * same file.
     */
    private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);          // 日志文件格式
    private static SimpleDateFormat contentTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private static String TAG = "LogToFile";

    public static void init(Context context) {
        logPath = getFilePath(context);
    }

    public static String getFilePath(Context context) {
        // Mounted external storage selects a fixed folder; otherwise logs go to the app's internal
        // files directory.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdCardExist) {
            return context.getFilesDir().getPath();
        }
        return "/sdcard/BleMeterLogs/";
    }

    public static void get(String msg) {
        writeToFile("get",msg);
    }

    public static void send(String msg) {
        writeToFile("send",msg);
    }

    public static void broadcast(String msg) {
        writeToFile("broadcast",msg);
    }

    public static void connect(String msg) {
        writeToFile("connect",msg);
    }

    public static void request(String msg) {
        writeToFile("request",msg);
    }

    private static void writeToFile(String type,String text) {
        // Calling before init silently loses the message apart from this logcat entry.
        if (logPath == null) {
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }

        Date now = new java.util.Date();
        String date = fileNameFormat.format(now);
        String fileName = logPath + "/log_" + date + ".log";

        String time = contentTimeFormat.format(now);

        // 传递进来的text参数可以是任何的String格式。这里拼接上时间和行尾便于输出有个log文件。
        String toWrite = time + " " + type + " " + text + System.getProperty("line.separator");

        File fPath = new File(logPath);
        if (!fPath.exists()) {
            // If mkdirs fails, opening the stream below throws FileNotFoundException, which is
            // only printed.
            fPath.mkdirs();
        }

        BufferedWriter writer = null;
        try {
            // The second argument, true, appends, so earlier lines of the same day are kept.
            FileOutputStream outputStream = new FileOutputStream(fileName,true);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("gbk")));
            writer.write(toWrite);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the buffered line to disk; without it the text could stay in the
            // buffer and be lost.
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the same formatter that names the files, so callers can build matching file names.
     */
    public static SimpleDateFormat getFileNameFormat() {
        return fileNameFormat;
    }
}
