/*
 * Process-wide uncaught-exception hook: it logs the stack trace, passes it to LogToFile.get with
 * the thread name, and then hands the exception to the handler that was installed before init.
 */
package com.zallenix.bluetoothmeter.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 * 全局异常捕获：未捕获的异常写入日志文件，再交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // A second init must not chain the handler to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            // The previous handler is saved first so it can still run after this handler has taken
            // over.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        Log.e(TAG, writer.toString());
        LogToFile.get("crash in " + thread.getName() + ": " + writer);
        // When no earlier handler was saved, nothing runs after logging.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
