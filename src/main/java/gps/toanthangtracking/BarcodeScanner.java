package gps.toanthangtracking;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the back camera and reads every preview frame until one holds a QR code; its text is
 * returned as the extra "qr_code" with RESULT_OK. Leaving without a code returns RESULT_CANCELED.
 * The camera is held only while the screen is in front.
 */
public class BarcodeScanner extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder holder;
    private boolean hasSurface = false;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcodescanner);
        SurfaceView surfaceView = findViewById(R.id.surface_barcodescanner);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException ex) {
            camera = null;
        }
        // No back camera, or another app holds it
        if (camera == null) {
            finish();
            return;
        }
        // Frames come from the sensor in landscape; a portrait screen turns the preview upright.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (hasSurface) StartPreview();
    }

    private void StartPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ex) {
            ex.getMessage();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Preview frames are NV21: the first width*height bytes are the luminance the reader needs.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("qr_code", result.getText());
            setResult(RESULT_OK, intent);
            ReleaseCamera();
            finish();
        } catch (ReaderException ex) {
            // No readable code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }

    private void ReleaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) StartPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReleaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReleaseCamera();
    }
}
