/*
 * Takes photos for the caller. onCreate builds a preview surface and a two-button row in code.
 * onResume opens the camera and onPause releases it, and surfaceCreated starts the preview once
 * the holder exists. Each shutter press writes the JPEG bytes into the directory named by the
 * intent and appends the file's absolute path to outputPaths. The done button returns that list
 * with RESULT_OK. The static openCamera, startPreview and releaseCamera helpers are shared with
 * ScanActivity, which follows the same open-on-resume, release-on-pause order.
 */
package com.pelletix.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * In-app camera: a preview, a shutter button that writes each shot as a JPEG into the "output_dir"
 * extra, and a done button that returns the paths taken as the "output_paths" extra. Back cancels.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Paths in shot order. A path is added only after its file was written without an IOException,
     * so a failed save leaves no entry behind.
     */
    private final ArrayList<String> outputPaths = new ArrayList<>();
    private SurfaceView preview;
    /**
     * Null while paused or when no camera could be opened; takePhoto and startPreview both check
     * for this before touching it.
     */
    private Camera camera;
    private File outputDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "output_dir" extra is required: getStringExtra gives null when it is absent, and the
        // File constructor throws NullPointerException on a null path.
        outputDir = new File(getIntent().getStringExtra("output_dir"));
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);

        Button shutterButton = new Button(this);
        shutterButton.setText("拍照");
        shutterButton.setOnClickListener(v -> takePhoto());
        Button doneButton = new Button(this);
        doneButton.setText("完成");
        doneButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("output_paths", outputPaths));
            finish();
        });
        LinearLayout buttons = new LinearLayout(this);
        // Width 0 with weight 1 on both buttons splits the row evenly between them.
        buttons.addView(shutterButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(doneButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        FrameLayout root = new FrameLayout(this);
        root.addView(preview);
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopened on every resume because onPause released it. openCamera returns null and
        // finishes the activity when no camera opens.
        camera = openCamera(this, preview);
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the device is free while this activity is in the
        // background, including for ScanActivity, which opens it the same way.
        releaseCamera(camera);
        camera = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the preview when the surface appears after onResume. When the surface already
        // existed at resume, openCamera started it instead.
        startPreview(this, camera, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void takePhoto() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, shotCamera) -> {
            // The timestamp plus the current count keeps names distinct even for two shots in the
            // same millisecond, e.g. photo_<millis>_0.jpg and then photo_<millis>_1.jpg.
            File file = new File(outputDir, "photo_" + System.currentTimeMillis() + "_" + outputPaths.size() + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(data);
                outputPaths.add(file.getAbsolutePath());
            } catch (IOException e) {
                // The shot is dropped and only a toast reports it; the preview below still
                // restarts.
                Toast.makeText(this, "照片保存失败。", Toast.LENGTH_SHORT).show();
            }
            // The preview stops after a shot; restart it for the next one.
            shotCamera.startPreview();
        });
    }

    /** Opens the back camera, starting its preview at once when the surface already exists. */
    static Camera openCamera(Activity activity, SurfaceView preview) {
        Camera camera = null;
        try {
            // Camera.open() returns null when the device has no back-facing camera and throws a
            // RuntimeException when the camera cannot be opened; both cases end in the branch
            // below.
            camera = Camera.open();
        } catch (RuntimeException ignored) {
        }
        if (camera == null) {
            Toast.makeText(activity, "无法打开相机。", Toast.LENGTH_SHORT).show();
            activity.finish();
            return null;
        }
        Surface surface = preview.getHolder().getSurface();
        // The surface is valid only after surfaceCreated. Otherwise starting the preview is left
        // to that callback.
        if (surface != null && surface.isValid()) {
            startPreview(activity, camera, preview.getHolder());
        }
        return camera;
    }

    static void startPreview(Activity activity, Camera camera, SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // Turns only what the screen shows, by 90 degrees for an upright phone. Preview frame
            // data keeps the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A preview that cannot attach to the surface is handled like a missing camera.
            Toast.makeText(activity, "无法打开相机。", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    static void releaseCamera(Camera camera) {
        if (camera != null) {
            // The preview callback is cleared first so ScanActivity's frame handler is not called
            // while the camera stops and is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }
}
