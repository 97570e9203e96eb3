/*
 * Streams a response body into a named file in the app's external Downloads folder on the calling
 * thread. Progress is posted to the main thread at most every 100 ms and once more at the end.
 */
package com.zallenix.bluetoothmeter.okgo.callback;

import android.os.Environment;
import android.os.SystemClock;

import com.zallenix.bluetoothmeter.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * 下载文件的回调，文件存到应用外部存储的 Download 目录，下载中报告进度。
 */
public abstract class FileCallback extends AbsCallback<File> {

    private final String mFileName;

    public FileCallback(String fileName) {
        mFileName = fileName;
    }

    @Override
    public File convertResponse(Response response) throws Exception {
        File file = new File(OkGo.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mFileName);
        long total = response.body().contentLength();
        long current = 0;
        long start = SystemClock.elapsedRealtime();
        long lastReport = start;
        byte[] buffer = new byte[8192];
        // FileOutputStream replaces any existing file of that name, and both streams are closed
        // even when a read or write throws.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= 100) {//最多每100毫秒报告一次
                    lastReport = now;
                    postProgress(current, total, now - start);
                }
            }
        }
        // For the final report, when contentLength is unknown (-1) or 0, the bytes read stand in
        // as the total; 5000 bytes with unknown length therefore end at progress 1.0.
        postProgress(current, total > 0 ? total : current, SystemClock.elapsedRealtime() - start);
        return file;
    }

    private void postProgress(final long current, final long total, long millis) {
        final float progress = total > 0 ? (float) current / total : 0;
        // Bytes per second averaged over the whole download so far; Math.max avoids dividing by
        // zero. Example: 200000 bytes after 400 ms gives 500000.
        final long speed = current * 1000 / Math.max(1, millis);
        OkGo.getInstance().getDelivery().post(() -> downloadProgress(current, total, progress, speed));
    }

    /** 主线程：已下载字节数、总字节数（未知时为 -1）、进度 0~1、每秒字节数 */
    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }
}
