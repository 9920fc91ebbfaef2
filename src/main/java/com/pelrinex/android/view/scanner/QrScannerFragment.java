/*
 * Runs the device camera while the fragment is resumed, passes each preview frame to a zxing QR
 * reader, and reports the first decoded text to the host activity once. onResume opens the camera
 * and onPause releases it. The SurfaceHolder callbacks track the preview surface, which may appear
 * before or after the camera opens, and whichever comes second attaches the two. The scanned flag
 * is shared by every frame and stops decoding after the first success.
 */
package com.pelrinex.android.view.scanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;

/**
 * Reads a QR code from the camera preview and hands its text to the host activity, together with
 * the QR_CODE_FRAGMENT_ACTION it was started with, so the host knows what the code is for.
 */
public class QrScannerFragment extends BaseFragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public static final String QR_CODE_FRAGMENT_ACTION = "QR_CODE_FRAGMENT_ACTION";

    /**
     * Set in onAttach from the host activity, so the host must implement Callbacks before the
     * fragment is attached.
     */
    private Callbacks callbacks;
    private Camera camera;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed; startCamera attaches the display
     * only when this is set.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * One reader serves every frame, which is why onPreviewFrame resets it after each decode
     * attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Set after the first decoded code and never cleared in this class, so the host is told at
     * most once per fragment instance.
     */
    private boolean scanned;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity, so a host without the interface fails
            // at attach time instead of at the first scan.
            throw new ClassCastException(activity.toString() + " must implement QrScannerFragment.Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_qr_scanner, container, false);
        SurfaceView preview = (SurfaceView) view.findViewById(R.id.qr_scanner_preview);
        preview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
    }

    private void startCamera() {
        try {
            // Camera.open throws if the camera is in use or unreachable, and returns null when
            // there is no back-facing camera; both cases end in the error snackbar below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            UiHelper.showErrorSnackbar(getView(), getString(R.string.screens_camera_unavailable));
            return;
        }
        try {
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
        } catch (Exception e) {
            // The frames still arrive through the callback without a display.
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames come in the camera's default NV21 format, whose first width * height bytes are the
     * luminance that zxing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned || data == null || camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Drops frames shorter than the luminance plane; for example, a 640x480 preview needs at
        // least 307200 bytes.
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No readable code in this frame; the next one is tried.
            return;
        } finally {
            // Runs on success and on failure alike, clearing the state the reader keeps between
            // decodes.
            reader.reset();
        }
        scanned = true;
        // Defaults to -1 when there are no arguments or the key is missing.
        int action = getArguments() == null ? -1 : getArguments().getInt(QR_CODE_FRAGMENT_ACTION, -1);
        callbacks.onHomeItemUpdated(result.getText(), action);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // If onResume opened the camera before the surface existed, the preview is restarted on
        // this surface.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                UiHelper.showErrorSnackbar(getView(), getString(R.string.screens_camera_unavailable));
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the holder is dropped; the camera keeps running until onPause.
        surfaceHolder = null;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.screens_qr_scanner_title);
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return true;
    }

    /**
     * Told the text of the scanned code and the action the scanner was started with.
     */
    public interface Callbacks {
        void onHomeItemUpdated(String value, int action);
    }
}
