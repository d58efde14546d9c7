/*
 * Full-screen back-camera screen: a TextureView shows the preview, optionally under a guide image,
 * and the shutter saves a photo and opens a preview screen. Once that screen returns RESULT_OK, it
 * hands the image path back and finishes. Camera work runs on a HandlerThread that onResume starts
 * and onPause stops, and openCamera needs both that thread and an available surface. The device
 * opens on the background thread, and the preview session is built on the UI thread. A capture
 * lands in the ImageReader, whose listener saves the file and then starts the preview screen on
 * the UI thread.
 */
package com.cynelor.customcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/**
 * 全屏相机界面
 * 后置摄像头预览（Camera2 + TextureView），可叠加引导图；拍照后打开预览界面，完成时把图片路径返回
 */
public class CameraActivity extends Activity {

    private static final String TAG = "CameraActivity";

    // 预览界面请求码
    private static final int REQUEST_CODE_PREVIEW = 1002;

    private TextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;
    private Surface mPreviewSurface;
    private Size mPreviewSize;
    /**
     * Read by savePicture to turn the photo upright; 0 when the camera does not report it.
     */
    private int mSensorOrientation = 0;

    // 后台线程
    private HandlerThread mBackgroundThread;
    /**
     * Null whenever the thread is stopped, which openCamera takes as its sign not to open.
     */
    private Handler mBackgroundHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mTextureView = findViewById(R.id.camera_preview);

        // 引导图（可选），无法解码时不显示
        String guideImagePath = getIntent().getStringExtra("guideImagePath");
        Bitmap guide = guideImagePath != null ? BitmapFactory.decodeFile(guideImagePath) : null;
        if (guide != null) {
            ImageView guideView = findViewById(R.id.guide_image);
            guideView.setImageBitmap(guide);
            guideView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btn_shutter).setOnClickListener(v -> takePicture());
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Opens only if onResume has already started the background thread; otherwise
                // onResume opens the camera once the surface is available.
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started before openCamera, which returns early without a handler.
        startBackgroundThread();
        // 从预览界面返回时 Surface 仍可用，直接重新打开相机
        if (mTextureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed first, while its handler still exists; stopping the thread then
        // clears the handler so a late openCamera returns early.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * 拍照后的预览界面
     */
    protected Class<? extends Activity> previewActivityClass() {
        return PhotoPreviewActivity.class;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 完成：把图片路径返回给模块；重新拍摄：留在相机界面
        if (requestCode == REQUEST_CODE_PREVIEW && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putExtra("imagePath", data.getStringExtra("imagePath"));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void startBackgroundThread() {
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraActivityBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets messages already due run before the looper ends; the fields are
            // cleared so the next start makes a new thread.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * 打开后置摄像头，预览和拍照都取最大尺寸
     */
    private void openCamera() {
        // Nothing happens while a camera is open or while no background thread exists, before
        // onResume or after onPause.
        if (mCameraDevice != null || mBackgroundHandler == null) {
            return;
        }
        CameraManager manager = getSystemService(CameraManager.class);
        try {
            // The first back-facing camera is used and the loop returns after opening it; if none
            // faces back, only an error is logged.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that does not report its facing is treated as not back-facing.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                mSensorOrientation = orientation != null ? orientation : 0;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Sizes are chosen by pixel count alone, not by the view's aspect ratio.
                mPreviewSize = largest(map.getOutputSizes(SurfaceTexture.class));
                Size captureSize = largest(map.getOutputSizes(ImageFormat.JPEG));
                // At most one image is held at a time; savePicture frees it by closing it.
                mImageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);
                // The listener runs on the background handler, so saving the file stays off the UI
                // thread.
                mImageReader.setOnImageAvailableListener(this::savePicture, mBackgroundHandler);
                // The reader exists before the device opens, since the session created after
                // onOpened lists its surface.
                manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
                return;
            }
            Log.e(TAG, "未找到后置摄像头");
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "打开相机失败", e);
        }
    }

    /**
     * Widths and heights are multiplied as long so large sizes cannot overflow int; comparing
     * 4000×3000 with 1440×1080, 12,000,000 beats 1,555,200.
     */
    private static Size largest(Size[] sizes) {
        return Collections.max(Arrays.asList(sizes),
                (a, b) -> Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight()));
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            // onOpened runs on the background thread; building the session reads the TextureView's
            // SurfaceTexture, so it is moved to the UI thread.
            runOnUiThread(() -> createPreviewSession());
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "相机错误: " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private void createPreviewSession() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // The camera may have closed, or the surface been destroyed, between onOpened and this
        // posted call.
        if (mCameraDevice == null || texture == null) {
            return;
        }
        try {
            // The buffer size sets the preview stream's resolution to the largest size chosen in
            // openCamera.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewSurface = new Surface(texture);
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mPreviewSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Both surfaces join one session, so a still capture can target the reader without
            // rebuilding the session.
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // If closeCamera ran before configuration finished, the session is not
                            // kept.
                            if (mCameraDevice == null) {
                                return;
                            }
                            mCaptureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                Log.e(TAG, "预览失败", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "预览会话配置失败");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "创建预览失败", e);
        }
    }

    /**
     * 快门：拍一张照片，由 ImageReader 收到后保存
     */
    private void takePicture() {
        // A shutter press before the session is configured, or after the camera closed, is
        // ignored.
        if (mCameraDevice == null || mCaptureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader is targeted, so this frame goes to savePicture and not to the
            // preview.
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 98);
            // No capture callback is needed; the photo arrives through the reader's listener.
            mCaptureSession.capture(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "拍照失败", e);
        }
    }

    /**
     * 把照片转正后保存为 IMG_<毫秒>.jpg，再打开预览界面
     */
    private void savePicture(ImageReader reader) {
        // Closing the image at the end frees the reader's only slot for the next shot.
        try (Image image = reader.acquireLatestImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // getRotation gives 0 to 3 for quarter turns, so the display angle is subtracted from
            // the sensor's, and adding 360 keeps the value positive before the modulo. With sensor
            // 90: rotation 0 gives 90, rotation 1 gives 0, rotation 3 gives (90 − 270 + 360) % 360
            // = 180.
            int rotation = (mSensorOrientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, output);
            }
            // This method runs on the background thread, so the preview screen is started on the
            // UI thread.
            runOnUiThread(() -> {
                Intent intent = new Intent(this, previewActivityClass());
                intent.putExtra("imagePath", file.getAbsolutePath());
                startActivityForResult(intent, REQUEST_CODE_PREVIEW);
            });
        } catch (Exception e) {
            // Any failure is logged and no preview screen opens; the camera stays open for another
            // shot.
            Log.e(TAG, "保存图片失败", e);
        }
    }

    private void closeCamera() {
        // Session, device, reader, then surface are closed and each field cleared, so a second
        // call does nothing and openCamera can run again.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }
}
