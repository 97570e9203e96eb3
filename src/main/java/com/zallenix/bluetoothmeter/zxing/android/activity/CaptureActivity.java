/*
 * Scans a QR code with the camera and returns its text to the caller. When the preview surface
 * exists, surfaceCreated opens the default camera, records its preview size and registers the
 * activity for preview frames. Each frame's luminance plane then goes through one shared
 * QRCodeReader. The first frame that decodes sets RESULT_OK, releases the camera and finishes. If
 * opening the camera fails, the activity shows a toast and finishes without a result.
 */
package com.zallenix.bluetoothmeter.zxing.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zallenix.bluetoothmeter.R;

/**
 * 二维码扫描：相机预览的每一帧交给zxing解码，解出第一个码后以"codedContent"返回，返回键取消
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader serves every frame, so it is reset after each decode attempt, successful or not.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    /**
     * Set in surfaceCreated before the preview callback is registered, so onPreviewFrame always
     * sees it filled.
     */
    private Camera.Size mSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            mSize = mCamera.getParameters().getPreviewSize();
            // Only the on-screen preview is turned; the frames handed to onPreviewFrame keep the
            // sensor's orientation and size.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
            closeCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after a result was set, and this stops a second decode and a
        // second setResult.
        if (isFinishing()) {
            return;
        }
        // NV21帧的前width*height字节即亮度(Y)平面
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mSize.width, mSize.height,
                0, 0, mSize.width, mSize.height, false);
        try {
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Intent intent = new Intent();
            intent.putExtra("codedContent", text);
            setResult(RESULT_OK, intent);
            // The camera is released before finish so that no further frames arrive once the
            // result is set.
            closeCamera();
            finish();
        } catch (ReaderException e) {
            // 本帧没有二维码，等下一帧
        } finally {
            mReader.reset();
        }
    }

    /**
     * Called from the open-failure path, after a decode and from surfaceDestroyed; the null check
     * and the reset to null make a second call do nothing.
     */
    private void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared first so no frame is delivered while the preview stops and
            // the camera is released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
