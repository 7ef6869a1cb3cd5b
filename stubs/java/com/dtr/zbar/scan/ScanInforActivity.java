/*
 * Stand-in for the ZBar scanner's scan screen (com.dtr.zbar.scan.ScanInforActivity). No registry
 * serves it. Started for a result with the extra "title"; it shows the camera preview, decodes the
 * frames inside the scan frame (CameraManager, CameraPreview, ZBarDecoder) and returns the text
 * read as the extra "scan_result" with RESULT_OK. The code can also be typed in and confirmed.
 * Back returns RESULT_CANCELED. Layout: res/layout/zbar_scan_infor.xml.
 */
package com.dtr.zbar.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtr.zbar.build.ZBarDecoder;

import java.io.IOException;

public class ScanInforActivity extends Activity {
    private static final String TAG = "ScanInforActivity";
    private static final int PERMS_REQUEST_CODE = 1;

    private FrameLayout scanPreview;
    private View scanContainer;
    private View scanCropView;
    private EditText scanInput;

    private CameraManager cameraManager;
    private Camera camera;
    private final ZBarDecoder decoder = new ZBarDecoder();
    private final Handler autoFocusHandler = new Handler();
    private boolean previewing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zbar_scan_infor);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.scan_title)).setText(title);
        }
        scanPreview = (FrameLayout) findViewById(R.id.scan_preview);
        scanContainer = findViewById(R.id.scan_container);
        scanCropView = findViewById(R.id.scan_crop_view);
        scanInput = (EditText) findViewById(R.id.scan_input);

        findViewById(R.id.scan_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = scanInput.getText().toString().trim();
                if (code.length() > 0) {
                    returnResult(code);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMS_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMS_REQUEST_CODE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            // Without the camera the code can still be typed in.
            Toast.makeText(this, R.string.need_camera_permission, Toast.LENGTH_SHORT).show();
        }
    }

    private void startScan() {
        if (camera != null) {
            return;
        }
        cameraManager = new CameraManager(this);
        try {
            cameraManager.openDriver();
        } catch (IOException e) {
            Log.e(TAG, "no camera, the code can only be typed in", e);
            return;
        }
        camera = cameraManager.getCamera();
        previewing = true;
        scanPreview.addView(new CameraPreview(this, camera, previewCb, autoFocusCb));
    }

    private void stopScan() {
        previewing = false;
        autoFocusHandler.removeCallbacks(doAutoFocus);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera = null;
        }
        if (cameraManager != null) {
            cameraManager.closeDriver();
            cameraManager = null;
        }
        scanPreview.removeAllViews();
    }

    private void returnResult(String text) {
        Intent data = new Intent();
        data.putExtra("scan_result", text);
        setResult(RESULT_OK, data);
        finish();
    }

    private final Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (!previewing || cameraManager == null) {
                return;
            }
            Point resolution = cameraManager.getCameraResolution();
            int width = resolution.x;
            int height = resolution.y;
            if (data == null || data.length < width * height) {
                return;
            }
            // The preview is shown turned by 90 degrees (portrait), so the Y plane is turned the
            // same way before decoding: the turned frame is height wide and width high.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[height * x + height - y - 1] = data[width * y + x];
                }
            }
            int frameWidth = height;
            int frameHeight = width;

            // The scan frame's place in the container, scaled to the turned frame (the preview
            // fills the container).
            int cropX = 0;
            int cropY = 0;
            int cropW = frameWidth;
            int cropH = frameHeight;
            int containerWidth = scanContainer.getWidth();
            int containerHeight = scanContainer.getHeight();
            if (containerWidth > 0 && containerHeight > 0) {
                cropX = scanCropView.getLeft() * frameWidth / containerWidth;
                cropY = scanCropView.getTop() * frameHeight / containerHeight;
                cropW = scanCropView.getWidth() * frameWidth / containerWidth;
                cropH = scanCropView.getHeight() * frameHeight / containerHeight;
            }

            String result = decoder.decodeCrop(rotated, frameWidth, frameHeight, cropX, cropY, cropW, cropH);
            if (!TextUtils.isEmpty(result)) {
                stopScan();
                returnResult(result);
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCb = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            // Focus again 800 ms after each focus, while the preview runs.
            autoFocusHandler.postDelayed(doAutoFocus, 800);
        }
    };

    private final Runnable doAutoFocus = new Runnable() {
        @Override
        public void run() {
            if (previewing && camera != null) {
                camera.autoFocus(autoFocusCb);
            }
        }
    };
}
