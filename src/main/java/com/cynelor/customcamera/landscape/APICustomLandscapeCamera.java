/*
 * Drives a landscape-only back camera for script callers, either by launching
 * LandscapeCameraActivity for a result or by embedding a Camera2 preview in the current window.
 * For the embedded view, openCameraView inserts a TextureView. Its surface callback starts a
 * background thread and opens the camera, onOpened builds the preview session, and
 * takePictureFromView sends a still. The ImageReader listener decodes, rotates, center-crops,
 * saves and reports that still. Tap focus maps view points onto the sensor array and runs an AF
 * trigger sequence. Lifecycle counting closes the camera in the background and reopens it on
 * return, and orientation sensors block captures unless the device is held sideways.
 */
package com.cynelor.customcamera.landscape;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The jsmethod_ methods each take a UZModuleContext, read their arguments from it and answer
 * through its success or error calls. Several paths cast context() to Activity for runOnUiThread,
 * so the module's context must be an Activity for focus feedback to work.
 */
public class APICustomLandscapeCamera extends UZModule {

    private static final String TAG = "APICustomCamera";
    /**
     * Matched in onActivityResult so that only results from this module's own camera activity are
     * handled.
     */
    private static final int REQUEST_CODE_CAMERA = 1001;

    /**
     * Shared by both capture paths: each takePicture or takePictureFromView call overwrites it, so
     * only the latest caller gets the result, delivered either in onActivityResult or in the
     * ImageReader listener.
     */
    private UZModuleContext mTakePictureCallback;
    /**
     * Kept from the last openCameraView call and reused later to report that the camera could not
     * be opened because the app was in the background.
     */
    private UZModuleContext mOpenCameraCallback;

    private Application mApplication;              // 应用实例
    /**
     * True only after callbacks were registered; while true, isAppInForeground trusts
     * mIsForeground instead of querying ActivityManager.
     */
    private boolean mLifecycleRegistered;          // 生命周期是否已注册
    /**
     * Started minus stopped activities of this package; registration seeds it at 1 so the hosting
     * activity's own later stop brings it to 0.
     */
    private int mStartedActivities = 0;            // 可见 Activity 数量（started 计数）
    private boolean mIsForeground = true;          // 是否位于前台
    
    // 相机相关
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    private String mCameraId;
    /**
     * Chosen by chooseOptimalSize; it sets the SurfaceTexture buffer size and is the basis for the
     * scale factors in configureTransform.
     */
    private Size mPreviewSize;
    /**
     * Chosen by chooseCaptureSize; the ImageReader is created at exactly this size, so every still
     * arrives at it.
     */
    private Size mCaptureSize;
    /**
     * Active pixel array, used as the coordinate space for both zoom crop regions and focus
     * metering rectangles.
     */
    private Rect mSensorArraySize;  // 传感器有效区域尺寸
    /**
     * Read from SCALER_AVAILABLE_MAX_DIGITAL_ZOOM in openCamera; until a camera has been opened it
     * stays 1.0, so setZoom clamps every request to 1.0 before then.
     */
    private float mMaxZoom = 1.0f;  // 最大数字变焦倍数（硬件实际能力）
    /**
     * Set by setZoom and reset to 1.0 on every openCamera; a value above 1.0 is reapplied as a
     * crop region in still captures and shifts the tap-to-sensor mapping.
     */
    private float mCurrentZoom = 1.0f;  // 当前缩放倍数（硬件缩放）
    
    // UI相关
    private FrameLayout mCameraContainer;
    private TextureView mCameraTextureView;
    private View mFocusBoxView;
    
    // 方向相关
    private int mSensorOrientation = 0;  // 传感器方向
    
    // 宽高比相关
    private float mTargetAspectRatio = 4f / 3f;  // 用户指定的宽高比，默认为4:3
    /**
     * Parsed from the aspectRatio argument; the saved JPEG is center-cropped to this ratio, while
     * mTargetAspectRatio, set equal to it, steers preview and capture size choice.
     */
    private float mOriginalAspectRatio = 4f / 3f;  // 保存原始宽高比
    
    // 闪光灯模式
    private int mFlashlightMode = 0; // 0:关闭, 1:持续开启
    
    // 点击对焦相关
    private boolean mEnableTapToFocus = true;  // 是否启用点击对焦（默认开启）
    private FocusView mFocusView;              // 对焦动画View
    
    // 相册保存相关
    private boolean mSaveToAlbum = false;  // 是否保存到相册，默认不保存
    
    // 拍照计时相关
    private long mCaptureStartTime = 0;  // 拍照开始时间戳（毫秒）
    
    // 方向检测相关（使用方向传感器检测物理横竖屏，不依赖 Activity）
    private android.view.OrientationEventListener mOrientationEventListener;
    /**
     * Written by the orientation listener and read by isPhysicallyLandscape on capture, hence
     * volatile; -1 until the listener has reported a known angle.
     */
    private volatile int mDeviceOrientationDegrees = -1;  // 设备方向角度（0-359），-1表示未知
    
    // 加速度传感器相关（仅在方向未知时使用）
    private android.hardware.SensorManager mSensorManager;
    private android.hardware.Sensor mAccelerometer;
    /**
     * Weight of the previous filtered value; each new sample contributes the remaining 0.2.
     */
    private final float ALPHA = 0.8f;  // 低通滤波系数
    // 保存最近一次的低通滤波结果（供辅助判断）
    private volatile float[] mGravityValues = null;
    /**
     * Keeps a smoothed gravity vector for the fallback in isPhysicallyLandscape; it is registered
     * only between enableOrientationListener and disableOrientationListener.
     */
    private final android.hardware.SensorEventListener mAccelerometerListener = new android.hardware.SensorEventListener() {
        @Override
        public void onSensorChanged(android.hardware.SensorEvent event) {
            if (event.sensor.getType() == android.hardware.Sensor.TYPE_ACCELEROMETER) {
                // 使用低通滤波平滑加速度数据
                if (mGravityValues == null) {
                    // The first sample seeds the filter directly so the average does not start
                    // from zero and lag behind the real gravity.
                    mGravityValues = new float[3];
                    mGravityValues[0] = event.values[0];
                    mGravityValues[1] = event.values[1];
                    mGravityValues[2] = event.values[2];
                } else {
                    // Exponential smoothing: with the stored x at 0 and a sample of 9.8, x becomes
                    // 0.8*0 + 0.2*9.8 = 1.96, and repeated samples of 9.8 move it steadily toward
                    // 9.8.
                    mGravityValues[0] = ALPHA * mGravityValues[0] + (1 - ALPHA) * event.values[0];
                    mGravityValues[1] = ALPHA * mGravityValues[1] + (1 - ALPHA) * event.values[1];
                    mGravityValues[2] = ALPHA * mGravityValues[2] + (1 - ALPHA) * event.values[2];
                }
                // 只更新滤波值，不做即时判定
            }
        }
        
        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
            // 不需要处理
        }
    };
    
    // Surface 旋转到JPEG旋转角度的映射表
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        // Only the ROTATION_90 entry (0) is ever read, because getSurfaceRotationCompat always
        // returns ROTATION_90.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    
    // 后台线程
    private HandlerThread mBackgroundThread;
    /**
     * Camera open, session, capture, ImageReader and delayed focus-reset callbacks all run on this
     * handler; it is null whenever the thread has been stopped.
     */
    private Handler mBackgroundHandler;
    
    /**
     * Sensors and lifecycle tracking are set up once here, but the sensor listeners are only
     * switched on when openCameraView runs.
     */
    public APICustomLandscapeCamera(UZWebView webView) {
        super(webView);
        Log.d(TAG, "APICustomCamera 构造函数被调用");
        
        // 初始化方向检测
        initOrientationListener();
        
        // 初始化加速度传感器（用于横竖屏检测）
        initAccelerometer();

        // 注册应用生命周期回调，监控前后台
        registerActivityLifecycleCallbacks();
    }
    
    /**
     * 初始化方向检测
     */
    private void initOrientationListener() {
        // The listener only records the angle; if creating it throws, the field stays null, which
        // both enable and disable tolerate.
        try {
            mOrientationEventListener = new android.view.OrientationEventListener(context()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // orientation 取值：0-359 表示设备朝向；-1 表示不知道
                    mDeviceOrientationDegrees = orientation;
                }
            };
        } catch (Exception e) {
            Log.w(TAG, "initOrientationListener 失败: " + e.getMessage());
            mOrientationEventListener = null;
        }
    }
    
    /**
     * 初始化加速度传感器（用于横竖屏检测）
     */
    private void initAccelerometer() {
        // A missing service or accelerometer just leaves the fields null; isPhysicallyLandscape
        // then has no gravity fallback and reports not landscape whenever the angle is unknown.
        try {
            mSensorManager = (android.hardware.SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                mAccelerometer = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
                if (mAccelerometer != null) {
                    Log.d(TAG, "加速度传感器初始化成功");
                } else {
                    Log.w(TAG, "设备不支持加速度传感器");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "initAccelerometer 失败: " + e.getMessage());
            mSensorManager = null;
            mAccelerometer = null;
        }
    }

    /**
     * 注册 Activity 生命周期回调，维护前后台状态
     */
    private void registerActivityLifecycleCallbacks() {
        // Registration needs the application context to be an Application; otherwise
        // mLifecycleRegistered stays false and isAppInForeground falls back to ActivityManager
        // queries.
        try {
            Context ctx = context();
            if (ctx == null) return;
            Application application = ctx.getApplicationContext() instanceof Application
                    ? (Application) ctx.getApplicationContext() : null;
            if (application != null) {
                mApplication = application;
                mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                mLifecycleRegistered = true;
                mIsForeground = true;
                // Counts the hosting activity as already started, so its own stop later drops the
                // count to 0 and closes the camera.
                mStartedActivities = 1;
                Log.d(TAG, "生命周期回调已注册");
            }
        } catch (Exception e) {
            Log.w(TAG, "注册生命周期回调失败: " + e.getMessage());
        }
    }

    /**
     * Tracks start and stop of this package's activities to maintain mIsForeground: the stop that
     * leaves no started activity closes the camera and background thread, and a later start tries
     * to reopen the camera.
     */
    private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) {
            // Activities of other packages are ignored so they cannot shift the count.
            if (!isSameApp(activity)) return;
            mStartedActivities++;
            mIsForeground = mStartedActivities > 0;
            // Every start of an activity of this app may reopen the camera; the call returns early
            // when the embedded view is gone or a device is already open.
            tryResumeCameraWhenForeground();
        }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!isSameApp(activity)) return;
            // Clamped at zero so an extra stop cannot drive the count negative, which would make
            // the next start still look like background.
            mStartedActivities = Math.max(0, mStartedActivities - 1);
            mIsForeground = mStartedActivities > 0;
            if (!mIsForeground) {
                // 进入后台后关闭相机
                closeCamera();
                // Both are undone by tryResumeCameraWhenForeground on the next start, which starts
                // a fresh thread before reopening.
                stopBackgroundThread();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    };

    /**
     * Compares package names, so any activity of this app counts toward the started total; a null
     * activity or context returns false and is ignored.
     */
    private boolean isSameApp(Activity activity) {
        Context ctx = context();
        if (activity == null || ctx == null) return false;
        String pkg = ctx.getPackageName();
        return pkg.equals(activity.getPackageName());
    }

    /**
     * Reopens only when the embedded view still exists and no device is open; if the surface is
     * not available yet, nothing is opened here and the surface-available callback is left to do
     * it.
     */
    private void tryResumeCameraWhenForeground() {
        if (!mIsForeground) return;
        if (mCameraTextureView != null && mCameraContainer != null) {
            if (mCameraDevice == null) {
                // 有相机预览但未打开，尝试重建
                if (mCameraTextureView.isAvailable()) {
                    Log.d(TAG, "前台恢复，重建相机预览");
                    startBackgroundThread();
                    openCamera(mCameraTextureView.getWidth(), mCameraTextureView.getHeight());
                } else {
                    Log.d(TAG, "前台恢复但 TextureView 不可用，等待回调");
                }
            }
        }
    }
    
    /**
     * 启用方向检测监听器（页面显示时）
     */
    private void enableOrientationListener() {
        // The listener is enabled only when it can detect orientation; otherwise
        // mDeviceOrientationDegrees keeps its last value, initially -1, and capture relies on the
        // accelerometer fallback.
        try {
            if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
                mOrientationEventListener.enable();
                Log.d(TAG, "方向监听器已启用");
            } else {
                Log.w(TAG, "方向监听器不可用或无法检测方向");
            }
        } catch (Exception e) {
            Log.w(TAG, "enableOrientationListener 失败: " + e.getMessage());
        }
        
        // 启用加速度传感器
        try {
            if (mSensorManager != null && mAccelerometer != null) {
                // Registered on every openCameraView call and removed again in
                // disableOrientationListener.
                mSensorManager.registerListener(mAccelerometerListener, mAccelerometer,
                        android.hardware.SensorManager.SENSOR_DELAY_UI);
                Log.d(TAG, "加速度传感器已启用");
            }
        } catch (Exception e) {
            Log.w(TAG, "enableAccelerometer 失败: " + e.getMessage());
        }
    }
    
    /**
     * 禁用方向检测监听器（页面隐藏时）
     */
    private void disableOrientationListener() {
        // Disabling does not reset mDeviceOrientationDegrees or mGravityValues; their last values
        // remain until the listeners report again.
        try {
            if (mOrientationEventListener != null) {
                mOrientationEventListener.disable();
                Log.d(TAG, "方向监听器已禁用");
            }
        } catch (Exception e) {
            Log.w(TAG, "disableOrientationListener 失败: " + e.getMessage());
        }
        
        // 禁用加速度传感器
        try {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(mAccelerometerListener);
                Log.d(TAG, "加速度传感器已禁用");
            }
        } catch (Exception e) {
            Log.w(TAG, "disableAccelerometer 失败: " + e.getMessage());
        }
    }
    
    /**
     * 判断当前设备是否是物理横屏
     * 
     * 使用 OrientationEventListener 的角度值判断，不依赖 Activity
     * 同时使用加速度传感器作为降级方案（当方向传感器返回 UNKNOWN 时）
     * 
     * @return true: 设备物理横屏，false: 设备物理竖屏或无法判断
     */
    private boolean isPhysicallyLandscape() {
        // 优先使用方向传感器的角度值
        if (mDeviceOrientationDegrees != -1) {
            // Angles in the two bands count as landscape: 75 and 270 return true, while 0, 45, 135
            // and 180 return false.
            int angle = mDeviceOrientationDegrees;
            
            // 横屏判定：60°-120° 或 240°-300°
            boolean isLandscape = (angle >= 60 && angle <= 120) || (angle >= 240 && angle <= 300);
            
            Log.d(TAG, "isPhysicallyLandscape: 角度=" + angle + "°, 结果=" + isLandscape);
            return isLandscape;
        }
        
        // 降级方案：使用加速度传感器判断（仅在方向传感器返回 UNKNOWN 时使用）
        Log.d(TAG, "isPhysicallyLandscape: 方向传感器返回 UNKNOWN，尝试使用加速度传感器判断");
        // With no filtered sample yet (accelerometer missing or not yet reported) the check fails
        // closed, so the capture is refused.
        if (mGravityValues == null) {
            Log.d(TAG, "isPhysicallyLandscape: 加速度数据不可用，返回 false（保守处理）");
            return false;
        }
        float gravityX = mGravityValues[0];
        float gravityY = mGravityValues[1];
        // 重力主要落在 X 轴上时视为横屏
        boolean isLandscape = Math.abs(gravityX) > Math.abs(gravityY);
        Log.d(TAG, String.format("isPhysicallyLandscape: 方向未知，通过加速度判断 x=%.2f, y=%.2f, |X|>|Y|=%b, 结果=%b",
                gravityX, gravityY, isLandscape, isLandscape));
        return isLandscape;
    }

    /**
     * Launches the separate full-screen camera activity; the result returns through
     * onActivityResult under REQUEST_CODE_CAMERA. Only a non-empty guideImagePath is forwarded as
     * an extra.
     */
    public void jsmethod_takePicture(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_takePicture 被调用");
        
        // 保存回调上下文用于返回结果
        mTakePictureCallback = moduleContext;
        
        // 获取引导图路径参数
        String guideImagePath = moduleContext.optString("guideImagePath");
        Log.d(TAG, "引导图片路径: " + guideImagePath);
        
        try {
            // 创建 Intent 启动 CameraActivity
            Intent intent = new Intent(context(), LandscapeCameraActivity.class);
            
            // 传递引导图路径参数
            if (guideImagePath != null && !guideImagePath.isEmpty()) {
                intent.putExtra("guideImagePath", guideImagePath);
            }
            
            // 启动 Activity 并等待结果
            Log.d(TAG, "准备启动 CameraActivity");
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
            Log.d(TAG, "CameraActivity 已启动");
        } catch (Exception e) {
            Log.e(TAG, "启动相机失败", e);
            errorCallback("启动相机失败: " + e.getMessage());
        }
    }

    /**
     * 处理 Activity 返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        // Results for other request codes, or when no picture callback is pending, are ignored;
        // the callback is cleared after handling so a second result cannot reply twice.
        if (requestCode == REQUEST_CODE_CAMERA && mTakePictureCallback != null) {
            // Any result other than RESULT_OK with data is reported to the caller as a cancel.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 拍照成功
                String imagePath = data.getStringExtra("imagePath");
                Log.d(TAG, "拍照成功，图片路径: " + imagePath);
                
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    // If the activity returned no imagePath extra the value is null, and
                    // JSONObject.put then drops the path key instead of storing null.
                    ret.put("path", imagePath);
                    mTakePictureCallback.success(ret, false);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON 解析错误", e);
                    errorCallback("数据解析错误");
                }
            } else {
                // 用户取消或拍照失败
                Log.d(TAG, "用户取消拍照");
                errorCallback("用户取消拍照");
            }
            
            // 清空回调
            mTakePictureCallback = null;
        }
    }
    
    /**
     * 错误回调辅助方法
     */
    private void errorCallback(String message) {
        // Replies only to mTakePictureCallback and does not clear it; callers that need it cleared
        // do so themselves, as onActivityResult does.
        Log.d(TAG, "错误回调: " + message);
        if (mTakePictureCallback != null) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", false);
                ret.put("message", message);
                mTakePictureCallback.error(ret, false);
            } catch (JSONException e) {
                Log.e(TAG, "错误回调 JSON 解析失败", e);
            }
        }
    }

    /**
     * Builds the preview container and answers success at once; the camera itself opens later,
     * when the TextureView's surface becomes available, so success here does not mean the camera
     * is running.
     */
    public void jsmethod_openCameraView(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_openCameraView 被调用");
        mOpenCameraCallback = moduleContext;
        
        // 页面显示时启用方向检测
        enableOrientationListener();
        
        // 检查相机是否已经打开
        if (mCameraContainer != null && mCameraDevice != null) {
            Log.w(TAG, "相机已打开，忽略重复调用");
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                ret.put("message", "相机已打开");
                mOpenCameraCallback.success(ret, false);
            } catch (JSONException e) {
                Log.e(TAG, "JSON 错误", e);
            }
            return;
        }
        
        // 清理可能存在的旧 View
        if (mCameraContainer != null) {
            Log.w(TAG, "检测到残留 View，先清理");
            closeCamera();
            stopBackgroundThread();
            removeViewFromCurWindow(mCameraContainer);
            mCameraContainer = null;
            mCameraTextureView = null;
        }
        
        // 获取参数 - x 和 y 是原点坐标
        int originX = moduleContext.optInt("x", 0);
        int originY = moduleContext.optInt("y", 0);
        int width = moduleContext.optInt("w", 300);
        int height = moduleContext.optInt("h", 400);
        String aspectRatio = moduleContext.optString("aspectRatio", "4:3");
        mEnableTapToFocus = moduleContext.optBoolean("enableTapToFocus", true);  // 获取点击对焦参数
        
        // 保存原始宽高比
        mOriginalAspectRatio = parseAspectRatio(aspectRatio);
        Log.d(TAG, "用户指定宽高比: " + aspectRatio + " = " + mOriginalAspectRatio);
        Log.d(TAG, "点击对焦: " + (mEnableTapToFocus ? "启用" : "禁用"));
        
        // 横屏端直接使用用户指定的宽高比，不进行旋转调整
        mTargetAspectRatio = mOriginalAspectRatio;
        
        // 创建相机容器 FrameLayout
        mCameraContainer = new FrameLayout(context());
        
        // 创建 TextureView
        mCameraTextureView = new TextureView(context());
        // The TextureView fills the container; the focus view is added after it so it draws on top
        // of the preview.
        mCameraContainer.addView(mCameraTextureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        // 创建对焦动画 View
        mFocusView = new FocusView(context());
        // Hidden until showFocusViewAtPoint positions it by setting margins on these WRAP_CONTENT
        // params.
        mFocusView.setVisibility(View.GONE);
        FrameLayout.LayoutParams focusViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mCameraContainer.addView(mFocusView, focusViewParams);
        
        // 设置容器位置和大小
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // The margins place the container at (x, y) inside the window's RelativeLayout.
        layoutParams.leftMargin = originX;
        layoutParams.topMargin = originY;

        insertViewToCurWindow(mCameraContainer, layoutParams);
        
        // 设置 TextureView 监听器
        mCameraTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Surface callbacks can arrive while the app is backgrounded; opening is then
                // refused and the last openCameraView caller receives an error.
                Log.d(TAG, "onSurfaceTextureAvailable - TextureView size: " + width + "x" + height);
                // 打开相机
                if (!isAppInForeground()) {
                    Log.e(TAG, "应用在后台，禁止打开相机");
                    if (mOpenCameraCallback != null) {
                        sendError(mOpenCameraCallback, "应用在后台，无法打开相机");
                    }
                    return;
                }
                // The thread is started before openCamera because openCamera binds the ImageReader
                // and camera callbacks to mBackgroundHandler.
                startBackgroundThread();
                openCamera(width, height);
            }
            
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // 配置变换
                configureTransform(width, height);
            }
            
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture; the camera and
                // thread are shut down first so no session keeps drawing into it.
                closeCamera();
                stopBackgroundThread();
                return true;
            }
            
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // 非常频繁，不需要每次都打印
            }
        });
        
        // 设置点击对焦（如果启用）
        if (mEnableTapToFocus) {
            // Only ACTION_DOWN is consumed, moves and ups return false; the listener is installed
            // only when tap focus was enabled at open time.
            mCameraTextureView.setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    handleTapToFocus(event.getX(), event.getY());
                    return true;
                }
                return false;
            });
        }
        
        // 成功回调
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            mOpenCameraCallback.success(ret, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * Closes device and thread, stops sensors and removes the view; it replies success even when
     * nothing was open.
     */
    public void jsmethod_closeCameraView(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_closeCameraView 被调用");
        closeCamera();
        stopBackgroundThread();
        
        // 页面隐藏时禁用方向检测
        disableOrientationListener();
        
        if (mCameraContainer != null) {
            removeViewFromCurWindow(mCameraContainer);
            mCameraContainer = null;
            mCameraTextureView = null;
        }
        
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * Needs the preview builder from a configured session; unknown modes fall back to
     * AF_MODE_AUTO. The mode stays in the builder until resetFocusToDefault or a new session sets
     * CONTINUOUS_PICTURE again.
     */
    public void jsmethod_setFocusMode(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFocusMode 被调用");
        String mode = moduleContext.optString("mode", "auto");
        
        if (mPreviewRequestBuilder == null) {
            sendError(moduleContext, "相机未打开");
            return;
        }
        
        try {
            switch (mode) {
                case "auto":
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                    break;
                case "continuous":
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    break;
                case "manual":
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                            CaptureRequest.CONTROL_AF_MODE_OFF);
                    break;
                default:
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                    break;
            }
            
            // updatePreview does nothing without a session, yet success is still returned.
            updatePreview();
            
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            moduleContext.success(ret, false);
        } catch (Exception e) {
            Log.e(TAG, "设置对焦模式失败", e);
            sendError(moduleContext, "设置对焦模式失败: " + e.getMessage());
        }
    }
    
    /**
     * Same AF path as a tap but with script coordinates; they are treated as dp and scaled, so
     * density 3 turns (100, 50) into view pixels (300, 150) before sensor mapping.
     */
    public void jsmethod_setFocusRegion(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFocusRegion 被调用");
        
        if (mPreviewRequestBuilder == null || mSensorArraySize == null) {
            sendError(moduleContext, "相机未打开");
            return;
        }
        
        // 接收逻辑像素坐标（UI坐标），需要转换为物理像素坐标
        int logicalX = moduleContext.optInt("x", 0);
        int logicalY = moduleContext.optInt("y", 0);
        
        // 逻辑像素 -> 物理像素（乘以 density）
        float density = context().getResources().getDisplayMetrics().density;
        int x = Math.round(logicalX * density);
        int y = Math.round(logicalY * density);
        
        Log.d(TAG, "setFocusRegion: 逻辑像素 (" + logicalX + ", " + logicalY + ") -> 物理像素 (" + x + ", " + y + "), density=" + density);
        if (mCameraTextureView != null) {
            Log.d(TAG, "setFocusRegion: TextureView尺寸 " + mCameraTextureView.getWidth() + "x" + mCameraTextureView.getHeight());
        }
        
        try {
            // 在设置区域前先显示对焦框
            if (mFocusView != null) {
                // The focus view is shown before conversion, so it appears even if the conversion
                // then fails.
                showFocusViewAtPoint(x, y);
            }
            
            MeteringRectangle focusRect = convertTapToMeteringRectangle(x, y);
            if (focusRect == null) {
                sendError(moduleContext, "坐标转换失败");
                return;
            }
            
            startAfTrigger(focusRect);
            
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            moduleContext.success(ret, false);
        } catch (Exception e) {
            Log.e(TAG, "设置对焦区域失败", e);
            sendError(moduleContext, "设置对焦区域失败: " + e.getMessage());
        }
    }
    
    /**
     * Moves or hides the focus animation only; no camera request is changed and no focus is
     * triggered.
     */
    public void jsmethod_setFocusBox(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFocusBox 被调用");
        boolean showFocusBox = moduleContext.optBoolean("show", true);
        int x = moduleContext.optInt("x", 0);
        int y = moduleContext.optInt("y", 0);
        
        if (mCameraContainer == null) {
            sendError(moduleContext, "相机视图未打开");
            return;
        }
        
        if (!showFocusBox) {
            // 隐藏所有对焦UI
            if (mFocusView != null) {
                ((Activity) context()).runOnUiThread(() -> mFocusView.setVisibility(View.GONE));
            }
        } else {
            // x,y入参为逻辑像素，需要转换到物理像素再显示动画
            float density = context().getResources().getDisplayMetrics().density;
            int physicalX = Math.round(x * density);
            int physicalY = Math.round(y * density);
            Log.d(TAG, "setFocusBox: 逻辑像素 (" + x + ", " + y + ") -> 物理像素 (" + physicalX + ", " + physicalY + ")");
            if (mFocusView != null) {
                showFocusViewAtPoint(physicalX, physicalY);
            }
        }
        
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * Checks orientation, then camera readiness, then sends one still capture; the image is
     * handled later in mOnImageAvailableListener, which replies on mTakePictureCallback, so no
     * success reply is sent from here.
     */
    public void jsmethod_takePictureFromView(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_takePictureFromView 被调用");
        
        // 记录拍照开始时间
        mCaptureStartTime = System.currentTimeMillis();
        Log.d(TAG, "拍照开始，开始时间: " + new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date(mCaptureStartTime)));
        
        // Stored before any check, so it replaces a pending picture callback even when this call
        // is then rejected.
        mTakePictureCallback = moduleContext;
        // 获取是否保存到相册参数
        mSaveToAlbum = moduleContext.optBoolean("saveToAlbum", false);
        Log.d(TAG, "保存到相册: " + mSaveToAlbum);

        // 抓拍前校验：若当前不是物理横屏，则不拍照
        if (!isPhysicallyLandscape()) {
            // The landscape check comes before the camera check, so a portrait device gets the
            // orientation error even when the camera is closed.
            Log.w(TAG, "拦截拍照：当前设备不是物理横屏，orientation=" + mDeviceOrientationDegrees);
            // 清空开始时间，因为拍照被拦截
            mCaptureStartTime = 0;
            sendError(moduleContext, "请将手机横屏后再拍照");
            // Cleared, so an image that arrives afterwards finds no callback and produces no
            // reply.
            mTakePictureCallback = null;
            return;
        }
        
        // The ImageReader is created alongside the device in openCamera and the session is
        // configured with its surface, so a non-null device and session imply the reader target
        // below exists.
        if (mCameraDevice == null || mCaptureSession == null) {
            // 清空开始时间，因为拍照失败
            mCaptureStartTime = 0;
            sendError(moduleContext, "相机未打开");
            return;
        }
        
        try {
            // 创建拍照请求
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still request is built from the template and does not inherit the preview
            // builder. Zoom and the torch are copied in below, but AF regions are not.
            captureBuilder.addTarget(mImageReader.getSurface());
            
            // 设置自动对焦和自动曝光
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            // 设置 JPEG 质量
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 98);
            // The torch stays on through the still while the flashlight is on.
            captureBuilder.set(CaptureRequest.FLASH_MODE, mFlashlightMode == 1
                    ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            
            // 获取并设置 JPEG 方向
            int jpegOrientation = getJpegOrientation();
            // The same getJpegOrientation value is applied again to the decoded bitmap in the
            // ImageReader listener.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            
            // 应用硬件缩放（如果有，与预览保持一致）
            if (mCurrentZoom > 1.0f) {
                // At exactly 1.0 no crop region is set, so the template's full field of view
                // applies.
                Rect cropRegion = calculateZoomCropRegion(mCurrentZoom);
                if (cropRegion != null) {
                    captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                    Log.d(TAG, "拍照应用缩放: " + mCurrentZoom + "x");
                }
            }
            
            Log.d(TAG, "拍照参数: JPEG质量=98, 方向=" + jpegOrientation + "°, 缩放=" + mCurrentZoom + "x");
            
            // 捕获图片
            mCaptureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Log.d(TAG, "拍照完成");
                }
            }, mBackgroundHandler);
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "拍照失败", e);
            // 记录失败时的耗时
            if (mCaptureStartTime > 0) {
                long failTime = System.currentTimeMillis();
                long durationMillis = failTime - mCaptureStartTime;
                double durationSeconds = durationMillis / 1000.0;
                Log.d(TAG, "拍照耗时统计: 从开始拍照到失败，共耗时 " + durationMillis + " 毫秒 (" + String.format("%.2f", durationSeconds) + " 秒)");
                mCaptureStartTime = 0;  // 清空开始时间
            }
            sendError(moduleContext, "拍照失败: " + e.getMessage());
        }
    }
    
    /**
     * Reports the stored mode, which is kept even when no camera is open.
     */
    public void jsmethod_getFlashlight(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_getFlashlight 被调用");
        JSONObject ret = new JSONObject();
        try {
            ret.put("ret", 0);
            ret.put("flashlight", mFlashlightMode);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    public void jsmethod_setFlashlight(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFlashlight 被调用");
        // The mode is stored first; without a session it is only remembered, and onConfigured of
        // the next preview session applies it.
        mFlashlightMode = moduleContext.optInt("flashlight", 0);
        
        if (mPreviewRequestBuilder != null && mCaptureSession != null) {
            try {
                // Any value other than 1 turns the torch off.
                if (mFlashlightMode == 1) {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, 
                            CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, 
                            CaptureRequest.FLASH_MODE_OFF);
                }
                
                updatePreview();
                
                JSONObject ret = new JSONObject();
                ret.put("ret", 0);
                moduleContext.success(ret, false);
            } catch (Exception e) {
                Log.e(TAG, "设置闪光灯失败", e);
                sendError(moduleContext, "设置闪光灯失败: " + e.getMessage());
            }
        } else {
            JSONObject ret = new JSONObject();
            try {
                ret.put("ret", 0);
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                Log.e(TAG, "JSON 错误", e);
            }
        }
    }
    
    /**
     * Before any camera has been opened this reports 1.0.
     */
    public void jsmethod_getMaxZoom(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_getMaxZoom 被调用");
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("maxZoom", mMaxZoom);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
            sendError(moduleContext, "获取最大缩放倍数失败");
        }
    }
    
    public void jsmethod_setZoom(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setZoom 被调用");
        float zoom = (float) moduleContext.optDouble("zoom", 1.0);
        // Clamped to the range 1.0 to mMaxZoom: with mMaxZoom 4, a request of 0.5 becomes 1.0 and
        // 10 becomes 4.0. The value is stored even when the camera is closed, but openCamera
        // resets it to 1.0.
        zoom = Math.max(1.0f, Math.min(zoom, mMaxZoom));  // 限制在1.0到mMaxZoom之间
        mCurrentZoom = zoom;
        
        Log.d(TAG, "设置缩放倍数: " + zoom + "x (最大: " + mMaxZoom + "x)");
        
        // Without a builder or sensor array the zoom is only stored and an error is returned.
        if (mPreviewRequestBuilder != null && mSensorArraySize != null) {
            try {
                Rect cropRegion = calculateZoomCropRegion(zoom);
                
                if (cropRegion == null) {
                    sendError(moduleContext, "计算裁剪区域失败");
                    return;
                }
                
                // The crop region stays in the builder, so later repeating requests and AF
                // sequences keep the zoom.
                mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                updatePreview();
                
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                ret.put("zoom", mCurrentZoom);
                moduleContext.success(ret, false);
            } catch (Exception e) {
                Log.e(TAG, "设置缩放失败", e);
                sendError(moduleContext, "设置缩放失败: " + e.getMessage());
            }
        } else {
            sendError(moduleContext, "相机未打开");
        }
    }
    
    /**
     * Parses "w:h" into w/h, so "16:9" gives about 1.778. Null, empty, anything without exactly
     * one colon, a height of zero or below, or unparsable numbers all fall back to 4/3.
     */
    private float parseAspectRatio(String ratio) {
        if (ratio == null || ratio.isEmpty()) {
            return 4f / 3f;
        }
        try {
            String[] parts = ratio.split(":");
            if (parts.length == 2) {
                float w = Float.parseFloat(parts[0].trim());
                float h = Float.parseFloat(parts[1].trim());
                if (h > 0) {
                    return w / h;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "解析宽高比失败: " + ratio, e);
        }
        return 4f / 3f;
    }
    
    /**
     * 判断当前应用是否在前台
     */
    private boolean isAppInForeground() {
        // 如果已经通过 Activity 生命周期回调维护，优先使用该标志
        if (mLifecycleRegistered) {
            return mIsForeground;
        }
        // Without lifecycle tracking ActivityManager is asked: a task whose top activity is in
        // this package, or this process at IMPORTANCE_FOREGROUND, counts as foreground. A missing
        // context or service returns true so opening is not blocked.
        Context ctx = context();
        if (ctx == null) return true; // 上下文为空时，不要阻断打开流程
        android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return true;
        String packageName = ctx.getPackageName();
        int myPid = android.os.Process.myPid();

        // getAppTasks lists this app's own tasks; the check runs only on API 23 and later, where
        // RecentTaskInfo.topActivity is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<android.app.ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null) {
                for (android.app.ActivityManager.AppTask task : tasks) {
                    android.app.ActivityManager.RecentTaskInfo ti = task.getTaskInfo();
                    if (ti != null && ti.topActivity != null && packageName.equals(ti.topActivity.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        List<android.app.ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo info : processInfos) {
                // A process matches either by pid or by a process name equal to the package name.
                boolean isSelf = (info.pid == myPid) || packageName.equals(info.processName);
                if (isSelf && info.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * An existing thread is reused, so calling this before every openCamera does not create extra
     * threads.
     */
    private void startBackgroundThread() {
        Log.d(TAG, "startBackgroundThread 被调用");
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }
    
    private void stopBackgroundThread() {
        Log.d(TAG, "stopBackgroundThread 被调用");
        if (mBackgroundThread != null) {
            // quitSafely lets already queued callbacks finish; join waits at most 500 ms, and the
            // references are dropped whether or not the thread ended, so the next start creates a
            // fresh thread.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join(500);  // 设置超时时间，避免永久等待
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "停止后台线程失败", e);
                // 即使失败也要清空引用
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }
        }
    }
    
    /**
     * Reads back-camera characteristics, picks preview and JPEG sizes, creates the single-image
     * ImageReader and opens the device; work continues asynchronously in mStateCallback.onOpened.
     * Failures here are logged only, with no reply to script.
     */
    private void openCamera(int width, int height) {
        Log.d(TAG, "openCamera 被调用, view size: " + width + "x" + height);
        
        // 应用在后台时系统会拒绝相机权限
        if (!isAppInForeground()) {
            Log.e(TAG, "openCamera: 应用在后台，系统会拒绝相机权限");
            if (mOpenCameraCallback != null) {
                sendError(mOpenCameraCallback, "应用在后台，无法打开相机");
            }
            return;
        }
        
        // Fetched on every open and kept in the field so getBackCameraId can use it.
        mCameraManager = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager == null) {
            Log.e(TAG, "无法获取 CameraManager");
            return;
        }
        
        try {
            // 找到后置摄像头
            mCameraId = getBackCameraId();
            if (mCameraId == null) {
                Log.e(TAG, "未找到后置摄像头");
                return;
            }
            
            // Sensor orientation, active array and zoom limit read here feed configureTransform,
            // getJpegOrientation, crop regions and metering.
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            
            // 获取传感器方向
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            
            // 获取传感器有效区域尺寸（用于缩放和对焦）
            mSensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            
            // 获取最大数字变焦倍数（硬件实际能力）
            Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A missing value or one of 1.0 means no digital zoom, so setZoom then clamps every
            // request to 1.0.
            if (maxDigitalZoom != null && maxDigitalZoom > 1.0f) {
                mMaxZoom = maxDigitalZoom;
            } else {
                // 设备不支持变焦或只支持1.0，设置为最大值1.0
                mMaxZoom = 1.0f;
            }
            mCurrentZoom = 1.0f;  // 重置当前缩放倍数
            Log.d(TAG, "相机最大缩放倍数: " + mMaxZoom + "x");
            
            Log.d(TAG, "传感器方向: " + mSensorOrientation + "°");
            Log.d(TAG, "目标宽高比: " + mTargetAspectRatio);
            
            // Sizes offered for SurfaceTexture output are the candidates for the preview buffer.
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            
            // 选择预览尺寸
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            StringBuilder sizesLog = new StringBuilder("可用预览尺寸: ");
            for (Size size : previewSizes) {
                sizesLog.append(size.getWidth()).append("x").append(size.getHeight()).append(", ");
            }
            Log.d(TAG, sizesLog.toString());
            
            // The TextureView size is only checked for zero inside chooseOptimalSize; the choice
            // itself goes by mTargetAspectRatio and area.
            mPreviewSize = chooseOptimalSize(previewSizes, width, height);
            Log.d(TAG, "选择的预览尺寸: " + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight());
            Log.d(TAG, "预览尺寸宽高比: " + ((float) mPreviewSize.getWidth() / mPreviewSize.getHeight()));
            
            // 选择拍照尺寸（JPEG 格式）
            Size[] pictureSizes = map.getOutputSizes(ImageFormat.JPEG);
            if (pictureSizes != null) {
                StringBuilder pictureSizesLog = new StringBuilder("可用拍照尺寸(JPEG): ");
                for (Size size : pictureSizes) {
                    pictureSizesLog.append(size.getWidth()).append("x").append(size.getHeight()).append(", ");
                }
                Log.d(TAG, pictureSizesLog.toString());
            } else {
                Log.w(TAG, "可用拍照尺寸(JPEG): null");
            }
            // The JPEG list feeds chooseCaptureSize, whose choice also fixes the ImageReader size
            // created next.
            mCaptureSize = chooseCaptureSize(pictureSizes);
            Log.d(TAG, "选择的拍照尺寸: " + mCaptureSize.getWidth() + "x" + mCaptureSize.getHeight());
            Log.d(TAG, "拍照尺寸宽高比: " + ((float) mCaptureSize.getWidth() / mCaptureSize.getHeight()));
            
            // 创建 ImageReader
            mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(),
                    ImageFormat.JPEG, 1);
            // With maxImages 1 only one JPEG can be held at a time; the listener closes it in
            // finally so the next capture can be delivered.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            
            // 打开相机
            mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "打开相机失败", e);
        } catch (SecurityException e) {
            Log.e(TAG, "没有相机权限", e);
        }
    }
    
    /**
     * Closes session, then device, then reader, each in its own try so one failure still lets the
     * others close, and every field ends up null. The background thread and mPreviewRequestBuilder
     * are left as they are.
     */
    private void closeCamera() {
        Log.d(TAG, "closeCamera 被调用");
        
        // 安全关闭 CaptureSession
        try {
            if (mCaptureSession != null) {
                try {
                    // The repeating preview is stopped first; any exception, such as from an
                    // already closed session, is ignored.
                    mCaptureSession.stopRepeating();
                } catch (Exception e) {
                    // 忽略异常
                }
                // The field is nulled at once so updatePreview and the other guards treat the
                // session as gone.
                mCaptureSession.close();
                mCaptureSession = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "关闭 CaptureSession 时发生异常（可忽略）: " + e.getMessage());
            mCaptureSession = null;
        }
        
        // 安全关闭 CameraDevice
        try {
            if (mCameraDevice != null) {
                // Nulling the device makes onConfigured of a session still being configured
                // discard it.
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "关闭 CameraDevice 时发生异常（可忽略）: " + e.getMessage());
            mCameraDevice = null;
        }
        
        // 安全关闭 ImageReader
        try {
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "关闭 ImageReader 时发生异常（可忽略）: " + e.getMessage());
            mImageReader = null;
        }
    }
    
    /**
     * Returns the first camera reporting LENS_FACING_BACK in list order, or null when there is
     * none.
     */
    private String getBackCameraId() throws CameraAccessException {
        String[] cameraIds = mCameraManager.getCameraIdList();
        for (String cameraId : cameraIds) {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
        }
        return null;
    }
    
    /**
     * Callbacks arrive on mBackgroundHandler. onOpened hands session creation to the view's
     * thread; disconnect and error both close the camera, and error also schedules a reopen after
     * 1 s if the surface is still available.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(TAG, "相机打开成功");
            mCameraDevice = camera;
            // 等待 TextureView 准备好后再创建预览
            if (mCameraTextureView != null) {
                // Posting moves session creation and the transform onto the TextureView's thread,
                // where the view and its SurfaceTexture are touched.
                mCameraTextureView.post(() -> {
                    createCameraPreviewSession();
                    // 设置预览后配置变换
                    if (mCameraTextureView != null) {
                        configureTransform(mCameraTextureView.getWidth(), mCameraTextureView.getHeight());
                    }
                });
            }
        }
        
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.w(TAG, "相机断开连接");
            closeCamera();
        }
        
        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "相机错误: " + error);
            closeCamera();
            
            // 尝试重新打开相机（间隔 1 秒）
            if (mCameraTextureView != null && mCameraTextureView.isAvailable()) {
                // The retry re-checks that the view still exists and the app is in the foreground;
                // if the reopened camera errors again another retry is scheduled, so retries
                // repeat at 1 s intervals while those conditions hold.
                mCameraTextureView.postDelayed(() -> {
                    if (mCameraTextureView == null) {
                        return;
                    }
                    if (!isAppInForeground()) {
                        Log.w(TAG, "应用在后台，跳过相机重试");
                        return;
                    }
                    Log.d(TAG, "尝试重新打开相机...");
                    startBackgroundThread();
                    openCamera(mCameraTextureView.getWidth(), mCameraTextureView.getHeight());
                }, 1000);
            }
        }
    };
    
    /**
     * Requires view, preview size and device; the session gets two outputs, the preview Surface
     * and the ImageReader surface, so still captures can target the reader without reconfiguring.
     */
    private void createCameraPreviewSession() {
        if (mCameraTextureView == null || mPreviewSize == null || mCameraDevice == null) {
            Log.e(TAG, "createCameraPreviewSession: 相机组件未就绪");
            return;
        }
        SurfaceTexture texture = mCameraTextureView.getSurfaceTexture();
        
        if (texture == null) {
            Log.e(TAG, "createCameraPreviewSession: SurfaceTexture 为空");
            return;
        }
        
        try {
            // 设置 SurfaceTexture 的默认缓冲区大小
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            
            Surface surface = new Surface(texture);
            
            // A new builder replaces the previous one, so focus mode, zoom crop and AF regions set
            // on an earlier session are lost; only the flashlight mode is reapplied in
            // onConfigured.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // If the camera was closed while this session was configuring, the
                            // session is not stored and no preview starts.
                            if (mCameraDevice == null) return;
                            
                            mCaptureSession = session;
                            
                            // 设置自动对焦
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            
                            // 设置闪光灯
                            if (mFlashlightMode == 1) {
                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                        CaptureRequest.FLASH_MODE_TORCH);
                            } else {
                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                        CaptureRequest.FLASH_MODE_OFF);
                            }
                            
                            updatePreview();
                        }
                        
                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "配置相机会话失败");
                        }
                    }, mBackgroundHandler);
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "创建预览会话失败", e);
        }
    }
    
    /**
     * Rebuilds the repeating request from the current builder with no capture callback, which also
     * ends any repeating request that was reporting to mFocusCaptureCallback.
     */
    private void updatePreview() {
        if (mCameraDevice == null || mCaptureSession == null) {
            return;
        }
        
        try {
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "更新预览失败", e);
        }
    }
    
    /**
     * Runs on mBackgroundHandler for each JPEG. It decodes with a sample size that keeps each side
     * within 4096 and the pixels at or below 12,000,000, rotates, center-crops to the requested
     * ratio and writes a quality-98 JPEG with EXIF orientation NORMAL. It then optionally copies
     * that JPEG to the gallery and replies.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = reader -> {
        Image image = null;
        try {
            // acquireLatestImage discards older queued images; null means nothing is available,
            // and no reply is sent.
            image = reader.acquireLatestImage();
            if (image == null) {
                Log.w(TAG, "OnImageAvailable: image 为 null，可能已被抢占，忽略本次回调");
                return;
            }
            
            Image.Plane[] planes = image.getPlanes();
            // Missing planes or buffer are reported as a data error; the image is still closed in
            // finally.
            if (planes == null || planes.length == 0 || planes[0].getBuffer() == null) {
                Log.w(TAG, "OnImageAvailable: 无法获取有效的图像平面数据");
                if (mTakePictureCallback != null) {
                    sendError(mTakePictureCallback, "获取图片数据失败");
                }
                return;
            }
            
            // 转换为 Bitmap
            ByteBuffer buffer = planes[0].getBuffer();
            
            // 检查缓冲区是否可读
            if (buffer.remaining() <= 0) {
                Log.w(TAG, "OnImageAvailable: 缓冲区为空");
                if (mTakePictureCallback != null) {
                    sendError(mTakePictureCallback, "图片数据为空");
                }
                return;
            }
            
            // The JPEG bytes sit in the first plane; copying them out lets decoding work from a
            // plain array.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            
            // 解码图片（限制最大尺寸）
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, which
            // calculateInSampleSize needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            
            // 计算采样率以限制最大尺寸
            int inSampleSize = calculateInSampleSize(options, 4096, 4096);
            
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            
            // decodeByteArray returns null for bytes it cannot decode.
            if (bitmap == null) {
                Log.e(TAG, "OnImageAvailable: 解码结果为 null");
                if (mTakePictureCallback != null) {
                    sendError(mTakePictureCallback, "解码图片失败");
                }
                return;
            }
            
            Log.d(TAG, "原始图片尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            
            // 计算 JPEG 方向
            int jpegOrientation = getJpegOrientation();
            Log.d(TAG, "计算的JPEG方向: " + jpegOrientation + "°");

            // 将位图按 JPEG 方向旋转，避免同时使用 EXIF 导致二次旋转
            if (jpegOrientation != 0) {
                // With a sensor orientation of 90 the angle is 0 and this is skipped; 270 gives
                // 180 and 0 gives 270.
                bitmap = rotateBitmap(bitmap, jpegOrientation);
                Log.d(TAG, "旋转" + jpegOrientation + "°后图片尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            // 裁剪到目标宽高比（center-crop）
            Bitmap cropped = cropToAspectRatio(bitmap, mOriginalAspectRatio);
            
            Log.d(TAG, "最终图片尺寸: " + cropped.getWidth() + "x" + cropped.getHeight());
            Log.d(TAG, "最终图片宽高比: " + ((float) cropped.getWidth() / cropped.getHeight()));
            Log.d(TAG, "目标宽高比: " + mTargetAspectRatio);
            
            // 保存到文件
            File imageFile = createImageFile();
            // The cropped bitmap is re-encoded at quality 98; the camera's own JPEG bytes are not
            // written to the file.
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 98, fos);
            }

            // 清理EXIF方向，避免某些查看器再次应用旋转
            try {
                // The written file is reopened to set orientation NORMAL; a failure is only logged
                // and the image is still reported.
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
                Log.d(TAG, "EXIF方向已设置为NORMAL");
            } catch (IOException ex) {
                Log.w(TAG, "设置EXIF方向失败: " + ex.getMessage());
            }
            
            // When no crop was needed, cropped is the rotated bitmap itself, so it is not
            // recycled.
            if (cropped != bitmap) {
                bitmap.recycle();
            }
            
            Log.d(TAG, "图片已保存: " + imageFile.getAbsolutePath());
            
            // 如果需要保存到相册
            if (mSaveToAlbum) {
                // Gallery failures are logged inside saveToGallery; the reply still reports
                // savedToAlbum as requested.
                saveToGallery(imageFile);
            }
            
            // 计算拍照耗时并打印
            if (mCaptureStartTime > 0) {
                long captureEndTime = System.currentTimeMillis();
                long durationMillis = captureEndTime - mCaptureStartTime;
                double durationSeconds = durationMillis / 1000.0;
                Log.d(TAG, "拍照耗时统计: 从开始拍照到保存到相册，共耗时 " + durationMillis + " 毫秒 (" + String.format("%.2f", durationSeconds) + " 秒)");
                mCaptureStartTime = 0;  // 清空开始时间
            }
            
            // 回调结果
            if (mTakePictureCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                ret.put("path", imageFile.getAbsolutePath());
                ret.put("savedToAlbum", mSaveToAlbum);
                mTakePictureCallback.success(ret, false);
                // Cleared after success so a later image cannot reply to the same caller again.
                mTakePictureCallback = null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "保存图片失败", e);
            // 记录失败时的耗时
            if (mCaptureStartTime > 0) {
                long failTime = System.currentTimeMillis();
                long durationMillis = failTime - mCaptureStartTime;
                double durationSeconds = durationMillis / 1000.0;
                Log.d(TAG, "拍照耗时统计: 从开始拍照到失败，共耗时 " + durationMillis + " 毫秒 (" + String.format("%.2f", durationSeconds) + " 秒)");
                mCaptureStartTime = 0;  // 清空开始时间
            }
            if (mTakePictureCallback != null) {
                sendError(mTakePictureCallback, "保存图片失败: " + e.getMessage());
            }
        } finally {
            // Closing the Image in every case frees the reader's single slot for the next capture.
            if (image != null) {
                image.close();
            }
        }
    };
    
    /**
     * Names the file by the current millisecond in the app's external Pictures directory, creating
     * that directory when missing; the file itself is created when written.
     */
    private File createImageFile() throws IOException {
        String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        File storageDir = context().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdirs();
        }
        return new File(storageDir, fileName);
    }
    
    /**
     * 将图片保存到系统相册
     * @param sourceFile 源图片文件
     */
    private void saveToGallery(File sourceFile) {
        // Inserts a MediaStore row and copies the file's bytes into it; on API 29 and later the
        // row goes to a subfolder of Pictures and is marked pending until the copy ends. A failed
        // open or copy deletes the row, and the app-storage file is kept either way.
        try {
            Log.d(TAG, "saveToGallery: 开始保存到相册: " + sourceFile.getAbsolutePath());
            
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, sourceFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            
            // Android 10+ 使用新的 API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/APICloud");
                // IS_PENDING 1 hides the entry from other apps until it is reset to 0 after the
                // copy.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            
            Uri imageUri = context().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            
            if (imageUri == null) {
                Log.w(TAG, "saveToGallery: 无法创建 MediaStore Uri");
                return;
            }
            
            // 复制文件内容
            try (OutputStream os = context().getContentResolver().openOutputStream(imageUri);
                 java.io.FileInputStream fis = new java.io.FileInputStream(sourceFile)) {
                if (os == null) {
                    Log.e(TAG, "saveToGallery: 打开输出流失败");
                    context().getContentResolver().delete(imageUri, null, null);
                    return;
                }
                // Copies in 8 KiB chunks until read returns -1 at end of file.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                Log.d(TAG, "saveToGallery: 图片已复制到相册: " + imageUri);
            } catch (IOException e) {
                Log.e(TAG, "saveToGallery: 复制文件失败", e);
                context().getContentResolver().delete(imageUri, null, null);
                return;
            }
            
            // Android 10+ 需要更新 IS_PENDING 状态
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                context().getContentResolver().update(imageUri, values, null, null);
            }
            
            Log.d(TAG, "saveToGallery: 图片已成功添加到系统相册");
        } catch (Exception e) {
            Log.e(TAG, "saveToGallery: 保存到相册失败", e);
        }
    }
    
    /**
     * Picks a size of at least 640 on both sides whose ratio is within 0.1 of mTargetAspectRatio,
     * preferring the smallest difference and, among differences within 0.01, the larger area. For
     * a 4:3 target, 1440x1080 (difference 0) wins while 1920x1080 (1.78) is out of range.
     */
    private Size chooseOptimalSize(Size[] choices, int viewWidth, int viewHeight) {
        // A zero view size skips selection and takes the first listed size.
        if (viewWidth == 0 || viewHeight == 0) return choices[0];
        
        Log.d(TAG, "=== chooseOptimalSize ===");
        Log.d(TAG, "View尺寸: " + viewWidth + "x" + viewHeight);
        Log.d(TAG, "目标宽高比: " + mTargetAspectRatio);
        
        // 优先选择接近目标宽高比的尺寸
        Size bestSize = null;
        float minDiff = Float.MAX_VALUE;
        int maxArea = 0;
        
        for (Size size : choices) {
            // 过滤掉太小的尺寸
            if (size.getWidth() < 640 || size.getHeight() < 640) continue;
            
            float aspectRatio = (float) size.getWidth() / size.getHeight();
            float diff = Math.abs(aspectRatio - mTargetAspectRatio);
            
            if (diff < 0.1f) {  // 允许0.1的宽高比误差
                int area = size.getWidth() * size.getHeight();
                if (diff < minDiff || (Math.abs(diff - minDiff) < 0.01f && area > maxArea)) {
                    minDiff = diff;
                    bestSize = size;
                    maxArea = area;
                }
            }
        }
        
        // 如果找不到合适的，选择最大的4:3比例
        if (bestSize == null) {
            // Fallback: the largest near-4:3 size, this time without the 640 minimum; if still
            // none, the first listed size.
            for (Size size : choices) {
                float aspectRatio = (float) size.getWidth() / size.getHeight();
                if (Math.abs(aspectRatio - 4f/3f) < 0.1f && size.getWidth() * size.getHeight() > maxArea) {
                    bestSize = size;
                    maxArea = size.getWidth() * size.getHeight();
                }
            }
        }
        
        if (bestSize == null) {
            bestSize = choices[0];
        }
        
        Log.d(TAG, "选择预览尺寸: " + bestSize.getWidth() + "x" + bestSize.getHeight());
        return bestSize;
    }
    
    
    /**
     * Prefers sizes of at least 1280x960, within 0.1 of the target ratio and at most 12,000,000
     * pixels, with the same closest-ratio then larger-area rule. For 4:3, 4000x3000 (exactly
     * 12,000,000) qualifies, while 4032x3024 (12,192,768) is skipped.
     */
    private Size chooseCaptureSize(Size[] choices) {
        Log.d(TAG, "=== chooseCaptureSize ===");
        Log.d(TAG, "目标宽高比: " + mTargetAspectRatio);
        
        // 限制最大为 12MP（12,000,000 像素）
        final int MAX_JPEG_PIXELS = 12_000_000;
        // 优先选择最接近目标宽高比的尺寸
        Size bestSize = null;
        float minDiff = Float.MAX_VALUE;
        int bestPixels = 0;
        
        Log.d(TAG, "拍照尺寸上限: " + MAX_JPEG_PIXELS + " pixels (~12MP)");
        
        for (Size size : choices) {
            // 过滤掉太小的尺寸（最小 1280x960，约 1.2MP）
            if (size.getWidth() < 1280 || size.getHeight() < 960) continue;
            
            float aspectRatio = (float) size.getWidth() / size.getHeight();
            float diff = Math.abs(aspectRatio - mTargetAspectRatio);
            
            if (diff < 0.1f) {  // 允许 0.1 的宽高比误差
                int pixels = size.getWidth() * size.getHeight();
                // 强制不超过 12MP 上限
                if (pixels > MAX_JPEG_PIXELS) continue;
                // 在宽高比接近时，优先像素数更大的（受上限约束）
                if (diff < minDiff || (Math.abs(diff - minDiff) < 0.01f && pixels > bestPixels)) {
                    minDiff = diff;
                    bestSize = size;
                    bestPixels = pixels;
                }
            }
        }
        
        // 如果找不到合适的宽高比，选择 4:3 中超过 12MP 的最小尺寸
        if (bestSize == null) {
            // Fallback uses only near-4:3 sizes above 12,000,000 pixels and takes the smallest of
            // them; 1,228,800 is 1280x960. If none exists, the first listed size is used.
            int maxPixels = Integer.MAX_VALUE;
            Size fallback = null;
            for (Size size : choices) {
                float ratio = (float) size.getWidth() / size.getHeight();
                if (Math.abs(ratio - 4f/3f) < 0.1f) {
                    int pixels = size.getWidth() * size.getHeight();
                    // 跳过低于 1280x960 或不超过 12MP 的
                    if (pixels < 1_228_800) continue;
                    if (pixels <= MAX_JPEG_PIXELS) continue;
                    // 选择其中像素数最小的，以尽量接近 12MP
                    if (pixels < maxPixels) {
                        maxPixels = pixels;
                        fallback = size;
                    }
                }
            }
            if (fallback != null) bestSize = fallback;
        }
        
        // 如果仍然找不到（极端情况），回退到第一个可用尺寸
        if (bestSize == null) {
            bestSize = choices[0];
        }
        
        Log.d(TAG, "选择拍照尺寸: " + bestSize.getWidth() + "x" + bestSize.getHeight());
        return bestSize;
    }
    
    /**
     * Builds the TextureView matrix from preview size, view size and sensor orientation against
     * the fixed ROTATION_90, then rotates by -90 about the view center. Example: sensor 90 gives
     * relative rotation 0, so not swapped. View 1600x1200 with preview 1440x1080 gives scaleX =
     * scaleY = 1.111, so x is scaled by 0.75 and y by 1.333 before rotating.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (mCameraTextureView == null || mPreviewSize == null) {
            return;
        }
        
        Log.d(TAG, "=== configureTransform ===");
        Log.d(TAG, "View: " + viewWidth + "x" + viewHeight);
        Log.d(TAG, "Preview: " + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight());
        
        // 计算相对旋转角度（用于确定 swappedDimensions）
        int rotation = getSurfaceRotationCompat();
        int degrees = rotation * 90;
        // degrees is always 90 here, so sensor 90 gives 0, sensor 270 gives 180 and sensor 0 gives
        // 270; only 90 and 270 count as swapped.
        int relativeRotation = (mSensorOrientation - degrees + 360) % 360;
        
        // 判断尺寸是否需要交换（相对旋转为 90° 或 270°）
        boolean swappedDimensions = relativeRotation % 180 != 0;
        
        Log.d(TAG, "Surface rotation: " + degrees + "°, Relative: " + relativeRotation + 
              "°, DeviceOrientation: " + mDeviceOrientationDegrees);
        
        // 根据传感器方向计算缩放因子
        float scaleX, scaleY;
        
        // A 0-degree sensor pairs view width with preview width only when swapped; every other
        // orientation pairs them the opposite way.
        if (mSensorOrientation == 0) {
            // 传感器方向 0°
            scaleX = swappedDimensions ? (float) viewWidth / mPreviewSize.getWidth() : (float) viewWidth / mPreviewSize.getHeight();
            scaleY = swappedDimensions ? (float) viewHeight / mPreviewSize.getHeight() : (float) viewHeight / mPreviewSize.getWidth();
        } else {
            // 其他传感器方向
            scaleX = swappedDimensions ? (float) viewWidth / mPreviewSize.getHeight() : (float) viewWidth / mPreviewSize.getWidth();
            scaleY = swappedDimensions ? (float) viewHeight / mPreviewSize.getWidth() : (float) viewHeight / mPreviewSize.getHeight();
        }
        
        // 计算缩放比例（center-crop模式：放大图像填充整个View）
        float scale = Math.max(scaleX, scaleY);
        
        // The larger factor is used so the preview covers the whole view, cropping the overflow
        // instead of leaving bars.
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        
        Matrix matrix = new Matrix();
        
        // 根据尺寸是否交换选择不同的缩放方式
        if (swappedDimensions) {
            matrix.setScale(1f / scaleX * scale, 1f / scaleY * scale, centerX, centerY);
        } else {
            // 尺寸不交换：按 View 宽高比调整缩放
            float scaleXAdjust = viewHeight / (float) viewWidth / scaleY;
            float scaleYAdjust = viewWidth / (float) viewHeight / scaleX;
            matrix.setScale(scaleXAdjust * scale, scaleYAdjust * scale, centerX, centerY);
        }
        
        // 应用旋转（补偿 Surface rotation）
        matrix.postRotate(-degrees, centerX, centerY);
        
        mCameraTextureView.setTransform(matrix);
        Log.d(TAG, "Transform applied");
    }
    
    /**
     * Always ROTATION_90, so the transform, JPEG orientation and tap mapping all assume the same
     * landscape display regardless of the real display rotation.
     */
    private int getSurfaceRotationCompat() {
        // 横屏端固定按 ROTATION_90 处理
        return Surface.ROTATION_90;
    }
    
    /**
     * 获取JPEG图片方向
     * 根据传感器方向与当前 Surface rotation 计算
     */
    private int getJpegOrientation() {
        int surfaceRotation = getSurfaceRotationCompat();
        int angle = ORIENTATIONS.get(surfaceRotation);
        // ORIENTATIONS yields 0 for ROTATION_90, so the result is (sensor + 270) % 360: sensor 90
        // gives 0, sensor 270 gives 180 and sensor 0 gives 270.
        int jpegOrientation = (angle + mSensorOrientation + 270) % 360;

        Log.d(TAG, "getJpegOrientation - Sensor: " + mSensorOrientation +
                "°, SurfaceRotation: " + surfaceRotation +
                ", OrientMap: " + ORIENTATIONS.get(surfaceRotation) +
                "°, DeviceOrientation: " + mDeviceOrientationDegrees + "°, JPEG: " + jpegOrientation + "°");
        return jpegOrientation;
    }
    
    /**
     * 旋转位图到目标方向
     * @param bitmap 原始位图
     * @param degrees 旋转角度（0/90/180/270）
     * @return 旋转后的位图
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // 0 returns the input untouched, with nothing recycled.
        if (degrees == 0) {
            return bitmap;
        }
        
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        
        // A filtered copy rotated by degrees; 90 turns a 4000x3000 bitmap into 3000x4000. The
        // source is recycled when a new bitmap was made, so callers must use only the returned
        // one.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * 计算适当的采样率以解码大图
     * @param options BitmapFactory.Options（已设置 inJustDecodeBounds = true）
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return 采样率
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // Doubles the sample size until each side is within the limits and the pixel count is at
        // most 12,000,000. 4000x3000 keeps 1 (exactly 12,000,000), 4032x3024 needs 2, and
        // 9000x6000 needs 4 because 2 still leaves 4500 wide.
        while (height / inSampleSize > maxHeight || width / inSampleSize > maxWidth || 
               (height / inSampleSize) * (width / inSampleSize) > 12_000_000) {
            inSampleSize *= 2;
        }
        
        return Math.max(1, inSampleSize);
    }
    
    /**
     * 裁剪图像到指定宽高比（center-crop）
     * @param bitmap 原始位图
     * @param aspectRatio 目标宽高比
     * @return 裁剪后的位图（如果不需要裁剪则返回原图）
     */
    private Bitmap cropToAspectRatio(Bitmap bitmap, float aspectRatio) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        float originalAspectRatio = (float) originalWidth / originalHeight;
        
        Log.d(TAG, "=== cropToAspectRatio (Center-Crop) ===");
        Log.d(TAG, "原始图片: " + originalWidth + "x" + originalHeight + " (宽高比: " + originalAspectRatio + ")");
        Log.d(TAG, "目标宽高比: " + aspectRatio);
        
        // 如果当前宽高比已接近目标，直接返回
        if (Math.abs(originalAspectRatio - aspectRatio) < 0.01f) {
            // A ratio difference under 0.01 counts as matching, and the same bitmap is returned.
            Log.d(TAG, "当前宽高比已接近目标，无需裁剪");
            return bitmap;
        }
        
        int x = 0;
        int y = 0;
        int newWidth = originalWidth;
        int newHeight = originalHeight;
        
        // A wider source keeps its height and trims the sides: 4000x3000 to 1:1 gives 3000x3000
        // from x=500. A taller source keeps its width and trims top and bottom: 4000x3000 to 16:9
        // gives 4000x2250 from y=375.
        if (originalAspectRatio > aspectRatio) {
            // 原图更宽，需要裁剪左右边缘
            // 保持高度不变，根据目标宽高比调整宽度
            newWidth = (int) (originalHeight * aspectRatio);
            x = (originalWidth - newWidth) / 2;
            Log.d(TAG, "Center-Crop: 裁剪宽度");
            Log.d(TAG, "  保持高度: " + originalHeight);
            Log.d(TAG, "  裁剪宽度: " + originalWidth + " → " + newWidth);
            Log.d(TAG, "  左右各裁掉: " + x + "px");
        } else {
            // 原图更高，需要裁剪上下边缘
            // 保持宽度不变，根据目标宽高比调整高度
            newHeight = (int) (originalWidth / aspectRatio);
            y = (originalHeight - newHeight) / 2;
            Log.d(TAG, "Center-Crop: 裁剪高度");
            Log.d(TAG, "  保持宽度: " + originalWidth);
            Log.d(TAG, "  裁剪高度: " + originalHeight + " → " + newHeight);
            Log.d(TAG, "  上下各裁掉: " + y + "px");
        }
        
        Log.d(TAG, "最终裁剪区域: x=" + x + ", y=" + y + ", w=" + newWidth + ", h=" + newHeight);
        Log.d(TAG, "裁剪后宽高比: " + ((float) newWidth / newHeight));
        
        // 创建裁剪后的位图
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, newWidth, newHeight);
        // The source is recycled whenever a new bitmap is returned, so only the result may be used
        // afterwards.
        if (cropped != bitmap) {
            bitmap.recycle();
        }
        
        Log.d(TAG, "=== Center-Crop 完成 ===");
        return cropped;
    }
    
    /**
     * 根据缩放倍数计算裁剪区域
     * 从传感器中心裁剪指定倍数的区域
     * @param zoomFactor 缩放倍数（>= 1.0）
     * @return 裁剪区域 Rect
     */
    private Rect calculateZoomCropRegion(float zoomFactor) {
        if (mSensorArraySize == null) {
            Log.w(TAG, "calculateZoomCropRegion: mSensorArraySize 为空");
            return null;
        }
        
        // 获取传感器有效区域尺寸
        int sensorWidth = mSensorArraySize.width();
        // Centered crop of the active array shrunk by the zoom: a 4000x3000 array at 2x gives
        // 2000x1500 at (1000, 750), i.e. Rect(1000, 750, 3000, 2250), with coordinates starting at
        // 0.
        int sensorHeight = mSensorArraySize.height();
        
        // 计算裁剪区域尺寸（中心裁剪）
        int cropWidth = (int) (sensorWidth / zoomFactor);
        int cropHeight = (int) (sensorHeight / zoomFactor);
        
        // 确保裁剪区域不小于最小尺寸
        cropWidth = Math.max(cropWidth, 100);
        // The 100-pixel floor keeps extreme zoom values from producing an empty region; the clamps
        // below keep it inside the array.
        cropHeight = Math.max(cropHeight, 100);
        
        // 计算中心偏移
        int cropX = (sensorWidth - cropWidth) / 2;
        int cropY = (sensorHeight - cropHeight) / 2;
        
        // 确保裁剪区域在有效范围内
        cropX = Math.max(0, cropX);
        cropY = Math.max(0, cropY);
        cropWidth = Math.min(sensorWidth - cropX, cropWidth);
        cropHeight = Math.min(sensorHeight - cropY, cropHeight);
        
        Rect cropRegion = new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight);
        
        Log.d(TAG, "缩放 " + zoomFactor + "x, 裁剪区域: " + cropRegion);
        
        return cropRegion;
    }
    
    /**
     * Unlike errorCallback it replies to the given context, so it can answer any caller, and it
     * never clears stored callbacks.
     */
    private void sendError(UZModuleContext moduleContext, String message) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", false);
            ret.put("message", message);
            moduleContext.error(ret, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * 处理点击对焦事件
     * @param x 点击X坐标
     * @param y 点击Y坐标
     */
    private void handleTapToFocus(float x, float y) {
        // Touch coordinates are already view pixels, so unlike setFocusRegion no density scaling
        // is applied; an open session and a known sensor array are required.
        if (mCameraDevice == null || mCaptureSession == null || mSensorArraySize == null) {
            Log.w(TAG, "handleTapToFocus: 相机未就绪");
            return;
        }
        
        Log.d(TAG, "handleTapToFocus: 点击坐标 (" + x + ", " + y + ")");
        
        try {
            // 在设置对焦前先显示对焦框
            showFocusViewAtPoint(x, y);
            
            // 转换坐标：View坐标 -> Sensor坐标
            MeteringRectangle focusRect = convertTapToMeteringRectangle(x, y);
            if (focusRect == null) {
                Log.e(TAG, "handleTapToFocus: 坐标转换失败");
                if (mFocusView != null) {
                    ((Activity) context()).runOnUiThread(() -> mFocusView.focusFailed());
                }
                return;
            }
            
            // 启动AF
            startAfTrigger(focusRect);
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "handleTapToFocus: 设置对焦失败", e);
            if (mFocusView != null) {
                ((Activity) context()).runOnUiThread(() -> mFocusView.focusFailed());
            }
        }
    }
    
    /**
     * 启动AF触发
     * @param focusRect 对焦区域
     */
    private void startAfTrigger(MeteringRectangle focusRect) throws CameraAccessException {
        // The builder is changed in place, so the regions and AUTO mode remain in every later
        // preview request until resetFocusToDefault clears them.
        if (mPreviewRequestBuilder == null || mCaptureSession == null || mCameraDevice == null) {
            Log.w(TAG, "startAfTrigger: 相机未就绪");
            return;
        }
        
        // 设置对焦区域
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusRect});
        // 设置测光区域
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{focusRect});
        
        // 设置AF模式（必须在触发前设置）
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        
        // 先取消上一次触发，再将 TRIGGER 重置为 IDLE
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        // A one-shot CANCEL stops any scan still running from an earlier tap before the new
        // sequence begins.
        mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        
        // 触发AF扫描
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // START is sent once as a single capture; its result is what resets the completion flag in
        // mFocusCaptureCallback.
        mCaptureSession.capture(mPreviewRequestBuilder.build(), mFocusCaptureCallback, mBackgroundHandler);
        
        // 重置TRIGGER为IDLE
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // This repeating IDLE request also reports to mFocusCaptureCallback, so each preview frame
        // delivers AF state until resetFocusToDefault's updatePreview replaces it with a request
        // without a callback.
        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mFocusCaptureCallback, mBackgroundHandler);
    }
    
    // 对焦结果回调
    private final CameraCaptureSession.CaptureCallback mFocusCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // One flag shared by all taps: the first terminal result sets it, so later frames still
        // showing the same locked state do not repeat UI feedback or resets.
        private boolean mFocusCompleted = false;  // 标记本次对焦是否已完成，避免重复处理
        
        /**
         * 重置对焦状态标志
         */
        private void resetFlag() {
            mFocusCompleted = false;
        }
        
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, 
                                      CaptureRequest request, 
                                      TotalCaptureResult result) {
            // 首先重置标志，给新对焦一个机会
            // Only the result of the START capture begins a new focus; later frames keep the flag.
            if (Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))) {
                resetFlag();
            }
            
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            
            Log.d(TAG, "onCaptureCompleted: AF状态 = " + afState);
            
            // 处理 AF_STATE 为 null 的情况
            if (afState == null) {
                // When results carry no AF state, focus is reset to continuous mode once.
                if (!mFocusCompleted) {
                    mFocusCompleted = true;
                    // 当 AF_STATE 为 null 时，无法判断对焦状态，直接重置
                    resetFocusToDefault();
                }
                return;
            }
            
            // 根据 AF 状态处理，使用状态标志防止重复处理
            switch (afState) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    // 刚触发对焦，状态可能还未更新，忽略并等待下一帧回调（不设置标志）
                    Log.d(TAG, "AF状态 INACTIVE，忽略等待下一帧");
                    break;
                    
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    // 正在对焦中，重置标志以允许下次完成时处理
                    mFocusCompleted = false;
                    Log.d(TAG, "对焦中...");
                    break;
                    
                // Passive states come from continuous AF and are only logged; they never trigger a
                // reset.
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    // 被动对焦状态，仅记录
                    Log.d(TAG, "被动对焦状态: " + afState);
                    break;
                    
                // The success animation runs on the UI thread, and focus goes straight back to
                // continuous mode, which also ends callbacks for this sequence.
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    // 对焦成功
                    if (!mFocusCompleted) {
                        mFocusCompleted = true;
                        Log.d(TAG, "对焦成功");
                        if (mFocusView != null) {
                            ((Activity) context()).runOnUiThread(() -> mFocusView.focusSuccess());
                        }
                        // 重置到连续自动对焦（AF_MODE_CONTINUOUS_PICTURE）
                        resetFocusToDefault();
                    }
                    break;
                    
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    // 对焦失败
                    if (!mFocusCompleted) {
                        mFocusCompleted = true;
                        // The reset is delayed 500 ms on the background handler; meanwhile
                        // repeating frames keep reporting NOT_FOCUSED_LOCKED, but the flag blocks
                        // them.
                        Log.d(TAG, "对焦失败");
                        if (mFocusView != null) {
                            ((Activity) context()).runOnUiThread(() -> mFocusView.focusFailed());
                        }
                        // 失败时延迟重置，给用户反馈时间
                        mBackgroundHandler.postDelayed(() -> resetFocusToDefault(), 500);
                    }
                    break;
                    
                default:
                    // 未知状态处理，标记为完成后重置
                    if (!mFocusCompleted) {
                        mFocusCompleted = true;
                        Log.d(TAG, "未知AF状态: " + afState + "，重置对焦");
                        resetFocusToDefault();
                    }
                    break;
            }
        }
        
        @Override
        public void onCaptureFailed(CameraCaptureSession session, 
                                   CaptureRequest request, 
                                   CaptureFailure failure) {
            // A failure of any request using this callback, including the repeating IDLE frames,
            // is treated once per sequence as a failed focus.
            if (!mFocusCompleted) {
                mFocusCompleted = true;
                Log.e(TAG, "对焦失败: " + failure.getReason());
                if (mFocusView != null) {
                    ((Activity) context()).runOnUiThread(() -> mFocusView.focusFailed());
                }
                // 取消AF触发并恢复到自动对焦
                resetFocusToDefault();
            }
        }
    };
    
    /**
     * 在指定点显示对焦框
     * @param pinnedX View 坐标系中的横坐标（物理像素）
     * @param pinnedY View 坐标系中的纵坐标（物理像素）
     */
    private void showFocusViewAtPoint(float pinnedX, float pinnedY) {
        if (mFocusView == null) {
            return;
        }
        Log.d(TAG, "showFocusViewAtPoint: 接收坐标 x=" + pinnedX + ", y=" + pinnedY);
        ((Activity) context()).runOnUiThread(() -> {
            // 对焦框大小：80dp 直径
            int focusSize = (int) (80 * context().getResources().getDisplayMetrics().density);
            
            // Reuses the params created in openCameraView; margins center an 80 dp box on the
            // point, so density 3 gives 240 px and a tap at (300, 150) yields margins (180, 30).
            // Points near an edge give negative margins.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFocusView.getLayoutParams();

            // 将对焦框中心移到点击位置（不应用 density）
            params.leftMargin = (int) (pinnedX - focusSize / 2);
            params.topMargin = (int) (pinnedY - focusSize / 2);

            Log.d(TAG, "showFocusViewAtPoint: focusSize=" + focusSize + ", " + "leftMargin=" + params.leftMargin + ", topMargin=" + params.topMargin);
            
            mFocusView.setLayoutParams(params);
            mFocusView.startFocus();
        });
    }
    
    /**
     * 将View坐标系中的点击坐标转换到Sensor坐标系
     * @param x View坐标系X
     * @param y View坐标系Y
     * @return MeteringRectangle 对焦区域
     */
    private MeteringRectangle convertTapToMeteringRectangle(float x, float y) {
        if (mCameraTextureView == null || mSensorArraySize == null) {
            return null;
        }
        
        // 获取 View 尺寸
        int viewWidth = mCameraTextureView.getWidth();
        int viewHeight = mCameraTextureView.getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return null;
        }
        
        // 考虑传感器方向，进行坐标映射
        // relativeRotation 是传感器相对于固定横屏画面（ROTATION_90）的旋转角度，与 configureTransform 相同
        int relativeRotation = (mSensorOrientation - getSurfaceRotationCompat() * 90 + 360) % 360;
        float normalizedX, normalizedY;
        
        // The tap is turned into 0..1 fractions in sensor orientation. For a sensor at 90° the
        // relative rotation is 0, so a tap at (w/4, h/2) gives normalizedX 0.25 and normalizedY
        // 0.5.
        if (relativeRotation == 90) {
            // 相对90°：XY轴旋转
            normalizedX = y / viewHeight;
            normalizedY = 1f - x / viewWidth;
        } else if (relativeRotation == 270) {
            // 相对270°：XY轴旋转
            normalizedX = 1f - y / viewHeight;
            normalizedY = x / viewWidth;
        } else if (relativeRotation == 180) {
            // 相对180°：XY轴镜像
            normalizedX = 1f - x / viewWidth;
            normalizedY = 1f - y / viewHeight;
        } else {
            // 相对0°（如传感器90°）或其他：正常映射
            normalizedX = x / viewWidth;
            normalizedY = y / viewHeight;
        }
        
        // 转换到 Sensor 坐标系
        int sensorWidth = mSensorArraySize.width();
        int sensorHeight = mSensorArraySize.height();
        
        // Above 1x the preview shows only the zoom crop, so the point is placed inside it.
        Rect visible = mCurrentZoom > 1.0f ? calculateZoomCropRegion(mCurrentZoom) : new Rect(0, 0, sensorWidth, sensorHeight);
        // At 2x on a 4000x3000 array the visible rect is (1000, 750, 3000, 2250), so normalized
        // (0.25, 0.5) becomes sensor (1500, 1500) instead of (1000, 1500) at 1x.
        float sensorX = visible.left + normalizedX * visible.width();
        float sensorY = visible.top + normalizedY * visible.height();
        
        // 对焦区域边长为传感器短边的1/8
        int sensorSize = Math.min(sensorWidth, sensorHeight);
        // With a short side of 3000 the box is 375 wide with half 187, so sensor (1000, 1500)
        // gives Rect(813, 1313, 1187, 1687); near an edge the box is clipped rather than shifted,
        // so (0, 0) gives Rect(0, 0, 187, 187).
        int focusSize = sensorSize / 8;
        int halfSize = focusSize / 2;
        
        // 计算对焦区域边界，确保不超出传感器范围
        int left = Math.max(0, (int) sensorX - halfSize);
        int top = Math.max(0, (int) sensorY - halfSize);
        int right = Math.min(sensorWidth, (int) sensorX + halfSize);
        int bottom = Math.min(sensorHeight, (int) sensorY + halfSize);
        
        Rect focusRect = new Rect(left, top, right, bottom);
        
        Log.d(TAG, "convertTapToMeteringRectangle: View(" + x + "," + y + ") -> Sensor(" + (int)sensorX + "," + (int)sensorY + ") -> Rect" + focusRect);
        
        return new MeteringRectangle(focusRect, 1000);  // 权重1000（最高）
    }
    
    /**
     * 重置对焦到默认状态（连续自动对焦）
     */
    private void resetFocusToDefault() {
        try {
            // Common end of every focus sequence: sends a one-shot CANCEL, clears AF and AE
            // regions, restores CONTINUOUS_PICTURE and reinstalls the repeating request without a
            // callback. A missing builder or session makes it do nothing.
            if (mPreviewRequestBuilder == null || mCaptureSession == null) {
                return;
            }
            
            // 取消AF触发
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            // The repeating request goes back to IDLE, so the cancel is not sent on every frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            
            // 清除对焦区域设置（重置为默认值）
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, null);
            
            // 设置为连续自动对焦模式（CONTINUOUS_PICTURE）
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            
            // 应用预览请求
            updatePreview();
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "resetFocusToDefault: 重置对焦失败", e);
        }
    }
    
    @Override
    protected void onClean() {
        // Final teardown: closes camera and thread and unregisters lifecycle callbacks, with the
        // flag cleared even if that throws so isAppInForeground falls back to ActivityManager. It
        // then stops the sensors, removes the view and drops both stored callbacks.
        Log.d(TAG, "onClean 被调用");
        closeCamera();
        stopBackgroundThread();
        // 取消生命周期注册并清理引用
        try {
            if (mLifecycleRegistered && mApplication != null) {
                mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                Log.d(TAG, "已取消注册生命周期回调");
            }
        } catch (Exception e) {
            Log.w(TAG, "取消注册生命周期回调失败: " + e.getMessage());
        } finally {
            mLifecycleRegistered = false;
            mApplication = null;
        }
        
        // 清理方向监听器
        disableOrientationListener();
        
        if (mCameraContainer != null) {
            removeViewFromCurWindow(mCameraContainer);
            mCameraContainer = null;
        }
        mTakePictureCallback = null;
        mOpenCameraCallback = null;
    }
}
