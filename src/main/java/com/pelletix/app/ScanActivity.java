package com.pelletix.app;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Full-screen camera preview that decodes every preview frame and returns the first code read as
 * the String extra "code". Back cancels. The camera is opened on resume and released on pause.
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = CameraActivity.openCamera(this, preview);
        if (camera != null) {
            camera.setPreviewCallback(this);
        }
    }

    @Override
    protected void onPause() {
        CameraActivity.releaseCamera(camera);
        camera = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraActivity.startPreview(this, camera, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (isFinishing()) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        String code = decode(data, size.width, size.height);
        if (code != null) {
            setResult(RESULT_OK, new Intent().putExtra("code", code));
            finish();
        }
    }

    /**
     * Reads the frame's luminance (the Y plane of NV21) as it comes and turned 90°: a code held
     * level in front of a phone upright reaches the landscape sensor turned.
     */
    private String decode(byte[] data, int width, int height) {
        byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        PlanarYUVLuminanceSource[] sources = {
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false),
                new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false)
        };
        for (PlanarYUVLuminanceSource source : sources) {
            try {
                return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            } catch (ReaderException ignored) {
            } finally {
                reader.reset();
            }
        }
        return null;
    }
}
