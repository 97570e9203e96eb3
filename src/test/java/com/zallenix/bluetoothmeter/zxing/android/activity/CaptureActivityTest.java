/*
 * Drives CaptureActivity under Robolectric's camera shadows: scan registers a camera, starts the
 * activity, raises its preview surface and hands one synthetic NV21 frame to the camera's preview
 * callback. A frame holding a QR code must finish the activity with RESULT_OK and the text in
 * codedContent; a blank frame must leave it open until back cancels it.
 */
package com.zallenix.bluetoothmeter.zxing.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallenix.bluetoothmeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private static final int W = 640, H = 480;

    /** Starts the scanner as MainActivity does, brings up its camera and feeds it one NV21 frame. */
    private CaptureActivity scan(byte[] nv21) {
        // Registers camera 0 with the shadow so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView preview = activity.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself, so surfaceCreated is called here by
        // hand to run what the activity does when its preview surface appears.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // The camera the activity opened, read from its private field so the test can drive its
        // preview callback.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        shadowOf(camera).invokePreviewCallback(nv21);
        return activity;
    }

    private static byte[] frame() {
        // NV21 is a W*H luminance plane followed by interleaved chroma at quarter resolution:
        // 640*480*3/2 = 460800 bytes. Chroma 128 is neutral and luma 200 is a light gray.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, W * H, (byte) 200);
        return nv21;
    }

    @Test
    public void qrCodeInFrameIsReturnedAsCodedContent() throws Exception {
        byte[] nv21 = frame();
        BitMatrix qr = new QRCodeWriter().encode("12345678901234", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Dark modules become luma 20; offsets 170 and 90 center the 300x300 code in the
                // frame: (640-300)/2 and (480-300)/2.
                if (qr.get(x, y)) nv21[(y + 90) * W + x + 170] = 20;
            }
        }
        CaptureActivity activity = scan(nv21);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("12345678901234", shadow.getResultIntent().getStringExtra("codedContent"));
    }

    @Test
    public void frameWithoutCodeGivesNoResultAndBackCancels() {
        CaptureActivity activity = scan(frame());
        // With no code decoded the activity stays open and sets no result until back is pressed.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
