package com.cynelor.customcamera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义相机插件
 * 使用 Camera2 API 实现自定义相机功能
 */
public class APICustomCamera extends UZModule {
    
    private static final String TAG = "APICustomCamera";
    
    // 请求码
    private static final int REQUEST_CODE_CAMERA = 1001;
    
    // 回调
    private UZModuleContext mOpenCameraCallback;
    
    
    // Camera2 相关
    private CameraManager mCameraManager;
    /**
     * Set from mStateCallback.onOpened and nulled by closeCamera; openCameraView treats a non-null
     * device plus a container as an already open view and rebuilds nothing.
     */
    private CameraDevice mCameraDevice;
    /**
     * Assigned only in the session's onConfigured callback and nulled by closeCamera, so a null
     * value means no preview is running; capture, zoom, flash and focus paths check it before
     * submitting requests.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * One builder shared by every setter: AF mode, AF/AE regions, AF trigger, flash and crop
     * region accumulate on it and every repeating request is built from its current state, so a
     * value stays until overwritten. It is recreated with each new session, after which
     * onConfigured reapplies only AF mode and flash.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Id of the first back-facing camera found by getBackCameraId, reread on every openCamera.
     */
    private String mCameraId;
    /**
     * Chosen by chooseOptimalSize; used as the SurfaceTexture buffer size and as the raw size
     * configureTransform scales against the view.
     */
    private Size mPreviewSize;
    /**
     * Chosen by chooseCaptureSize; it fixes the ImageReader dimensions, so every still arrives at
     * this resolution before rotation and cropping.
     */
    private Size mCaptureSize;
    /**
     * Sensor mounting angle in degrees from SENSOR_ORIENTATION; it decides whether the size
     * choosers invert the ratio, how much getJpegOrientation rotates, and how
     * convertTapToMeteringRectangle swaps and flips axes.
     */
    private int mSensorOrientation = 0;
    /**
     * Measured in openCamera from the display rotation, treating ROTATION_0 and ROTATION_180 as
     * portrait; it is not updated until the camera is opened again.
     */
    private boolean mIsPortrait = true;  // 屏幕方向标志（true=竖屏，false=横屏）
    /**
     * Width divided by height, parsed from the aspectRatio argument; the size choosers use it,
     * inverted when portrait meets a 90° or 270° sensor.
     */
    private float mTargetAspectRatio = 4f / 3f;  // 目标照片宽高比（用于选择预览和拍照尺寸）
    /**
     * Set from the same parsed value as mTargetAspectRatio in openCameraView; the image listener
     * crops the rotated still to this ratio.
     */
    private float mOriginalAspectRatio = 4f / 3f;  // 用户设置的原始宽高比（用于裁剪最终照片）
    
    // 后台线程
    private HandlerThread mBackgroundThread;
    /**
     * Looper of mBackgroundThread; device state, session, capture, ImageReader and delayed
     * focus-reset callbacks all run here. Null after stopBackgroundThread, until
     * startBackgroundThread makes a new one.
     */
    private Handler mBackgroundHandler;
    
    // UI 组件
    private android.widget.FrameLayout mCameraContainer;
    /**
     * Fills the container; its SurfaceTextureListener opens the camera when the surface appears
     * and closes it when the surface is destroyed.
     */
    private TextureView mCameraTextureView;
    /**
     * Overlay drawn above the texture; it starts GONE and is positioned through FrameLayout
     * margins in showFocusViewAtPoint.
     */
    private FocusView mFocusView;
    private View mFocusBoxView;  // 对焦框View
    /**
     * Holds at most one JPEG (maxImages 1); the listener closes each image so the next still can
     * be delivered.
     */
    private ImageReader mImageReader;
    
    // 回调
    private UZModuleContext mTakePictureCallback;
    
    // 状态
    private int mFlashlightMode = 0; // 0=关闭, 1=开启（默认关闭）
    /**
     * Read once in openCameraView to decide whether a touch listener is installed; setFocusRegion
     * does not consult it.
     */
    private boolean mEnableTapToFocus = true; // 是否允许点击对焦（默认开启）
    /**
     * Set per call of jsmethod_takePictureFromView and read later in the image listener, so it
     * belongs to the most recent capture request.
     */
    private boolean mSaveToAlbum = false; // 是否保存到相册（默认不保存）
    /**
     * From SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, never below 1.0; it is the upper clamp in
     * jsmethod_setZoom and stays 1.0 until a camera has been opened.
     */
    private float mMaxZoom = 1.0f; // 最大缩放倍数
    /**
     * Reset to 1 by openCamera; read when building a still request and when mapping taps, so both
     * follow the zoom shown in the preview.
     */
    private float mCurrentZoom = 1.0f; // 当前缩放倍数
    /**
     * Active pixel array of the sensor; zoom crop regions and metering rectangles are computed
     * from its width and height.
     */
    private Rect mSensorArraySize; // 传感器有效区域（用于缩放计算）
    
    /**
     * 构造函数
     * 
     * @param uzWebView WebView
     */
    public APICustomCamera(UZWebView uzWebView) {
        super(uzWebView);
        Log.d(TAG, "APICustomCamera 构造函数被调用");
    }
    
    /**
     * JS 接口：takePicture
     * 跳转到 CameraActivity 进行拍照
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_takePicture(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_takePicture 被调用");
        
        // 保存回调上下文
        mTakePictureCallback = moduleContext;
        
        // 获取参数：引导图片路径（可选）
        String guideImagePath = moduleContext.optString("guideImagePath");
        Log.d(TAG, "引导图片路径: " + guideImagePath);
        
        // 启动 CameraActivity
        try {
            // Only the optional guide image path is passed; the result returns through
            // onActivityResult under REQUEST_CODE_CAMERA, which answers and then clears
            // mTakePictureCallback.
            android.content.Intent intent = new android.content.Intent(context(), CameraActivity.class);
            
            // 传递引导图片路径
            if (guideImagePath != null && !guideImagePath.isEmpty()) {
                intent.putExtra("guideImagePath", guideImagePath);
            }
            
            Log.d(TAG, "准备启动 CameraActivity");
            // The module's own startActivityForResult routes the activity result back to
            // onActivityResult in this class.
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
            Log.d(TAG, "CameraActivity 已启动");
            
        } catch (Exception e) {
            Log.e(TAG, "启动相机失败", e);
            // errorCallback reports through mTakePictureCallback, which was set to this context
            // just above, so the failure reaches this caller.
            errorCallback("启动相机失败: " + e.getMessage());
        }
    }
    
    /**
     * 重写 onActivityResult 处理 CameraActivity 返回结果
     * 
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data Intent 数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        // Results for other request codes, or arriving when no takePicture call is pending, are
        // ignored.
        if (requestCode == REQUEST_CODE_CAMERA && mTakePictureCallback != null) {
            // Any non-OK result code, or OK without an Intent, is reported to JS as a user
            // cancellation.
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                // 拍照成功
                String imagePath = data.getStringExtra("imagePath");
                Log.d(TAG, "拍照成功，图片路径: " + imagePath);
                
                JSONObject result = new JSONObject();
                try {
                    result.put("status", true);
                    // The path is whatever CameraActivity put under the "imagePath" extra.
                    result.put("path", imagePath);
                    
                    // 保持回调信道以便于多次回调
                    mTakePictureCallback.success(result, false);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON 解析错误", e);
                    errorCallback("数据解析错误");
                }
            } else {
                // 用户取消拍照
                Log.d(TAG, "用户取消拍照");
                // Routed through errorCallback while mTakePictureCallback is still set; the
                // callback is cleared only after this branch.
                errorCallback("用户取消拍照");
            }
            
            // 清理回调
            mTakePictureCallback = null;
        }
    }
    
    /**
     * 错误回调
     * 
     * @param message 错误消息
     */
    private void errorCallback(String message) {
        // Reports only through mTakePictureCallback; when no takePicture call is pending the
        // message goes to the log alone.
        Log.d(TAG, "错误回调: " + message);
        if (mTakePictureCallback != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("status", false);
                result.put("message", message);
                mTakePictureCallback.error(result, false);
            } catch (JSONException e) {
                Log.e(TAG, "错误回调 JSON 解析失败", e);
            }
        }
    }
    
    /**
     * JS 接口：openCameraView
     * 打开自定义相机视图
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_openCameraView(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_openCameraView 被调用");
        
        // 保存回调上下文
        mOpenCameraCallback = moduleContext;
        
        // 检查相机是否已经打开，避免重复创建
        if (mCameraContainer != null && mCameraDevice != null) {
            // A live device with a container counts as already open: the caller gets status true
            // with a message, and new x, y, w, h or aspectRatio values are not applied.
            Log.w(TAG, "相机已打开，忽略重复调用");
            JSONObject result = new JSONObject();
            try {
                result.put("status", true);
                result.put("message", "相机已打开");
                mOpenCameraCallback.success(result, false);
            } catch (JSONException e) {
                Log.e(TAG, "JSON 错误", e);
            }
            return;
        }
        
        // 如果存在残留的 View 但相机未打开，先清理
        if (mCameraContainer != null) {
            // A container without a device is torn down completely before building a new one, so a
            // second container and background thread are not stacked on the window.
            Log.w(TAG, "检测到残留 View，先清理");
            closeCamera();
            stopBackgroundThread();
            removeViewFromCurWindow(mCameraContainer);
            mCameraContainer = null;
            mCameraTextureView = null;
        }
        
        // 获取参数
        int x = moduleContext.optInt("x", 0);
        int y = moduleContext.optInt("y", 0);
        // x, y, w and h are used directly as layout pixels, with no density scaling, unlike the dp
        // arguments of setFocusRegion and setFocusBox.
        int w = moduleContext.optInt("w", 300);
        int h = moduleContext.optInt("h", 400);
        // Any string parseAspectRatio cannot read falls back to 4:3.
        String aspectRatioStr = moduleContext.optString("aspectRatio", "4:3");  // 默认 4:3
        mEnableTapToFocus = moduleContext.optBoolean("enableTapToFocus", true);  // 默认允许点击对焦
        
        // 解析宽高比
        mTargetAspectRatio = parseAspectRatio(aspectRatioStr);
        // Both ratio fields start equal here; chooseOptimalSize and chooseCaptureSize read the
        // target, the image listener crops to the original.
        mOriginalAspectRatio = mTargetAspectRatio;  // 保存用户设置的原始宽高比
        Log.d(TAG, "用户指定宽高比: " + aspectRatioStr + " = " + mTargetAspectRatio);

        Log.d(TAG, "点击对焦: " + (mEnableTapToFocus ? "启用" : "禁用"));
        
        // 创建容器
        mCameraContainer = new android.widget.FrameLayout(context());
        
        // 创建 TextureView（自适应容器）
        mCameraTextureView = new TextureView(context());
        android.widget.FrameLayout.LayoutParams textureParams = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The TextureView is added first so the FocusView added after it draws on top within the
        // FrameLayout.
        mCameraContainer.addView(mCameraTextureView, textureParams);
        
        // 创建对焦视图
        mFocusView = new FocusView(context());
        // Hidden until showFocusViewAtPoint positions it and calls startFocus.
        mFocusView.setVisibility(View.GONE);
        android.widget.FrameLayout.LayoutParams focusParams = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        );
        mCameraContainer.addView(mFocusView, focusParams);
        
        // 创建布局参数
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(w, h);
        // Margins of RelativeLayout params place the container at x, y inside the window's layout.
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        
        // 添加到当前窗口
        insertViewToCurWindow(mCameraContainer, layoutParams);
        
        // 设置 TextureView 监听器
        mCameraTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Camera opening waits for this callback because the preview session needs the
                // TextureView's SurfaceTexture; width and height are the view's size in pixels.
                Log.d(TAG, "onSurfaceTextureAvailable - TextureView size: " + width + "x" + height);
                // The thread must exist first, since openCamera hands mBackgroundHandler to the
                // ImageReader and to CameraManager.openCamera.
                startBackgroundThread();
                openCamera(width, height);
            }
            
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Only the display transform is redone; the preview size chosen at open time is
                // kept.
                configureTransform(width, height);
            }
            
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Closing here prevents the camera from writing into a released surface; returning
                // true lets the TextureView release the SurfaceTexture itself.
                closeCamera();
                stopBackgroundThread();
                return true;
            }
            
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        
        // 设置触摸对焦监听器（仅在启用时）
        if (mEnableTapToFocus) {
            // Installed only when tap-to-focus is enabled; only ACTION_DOWN is acted on and
            // consumed, other actions return false.
            mCameraTextureView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float tapX = event.getX();
                    float tapY = event.getY();
                    // MotionEvent coordinates are already view pixels, so no density conversion is
                    // made here, unlike setFocusRegion.
                    handleTapToFocus(tapX, tapY);
                    return true;
                }
                return false;
            });
        }
        
        // 返回成功
        JSONObject result = new JSONObject();
        try {
            // Success is reported as soon as the views are added; the camera opens asynchronously
            // afterwards, and failures there are only logged.
            result.put("status", true);
            // 保持回调信道以便于多次回调
            mOpenCameraCallback.success(result, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * JS 接口：closeCameraView
     * 关闭自定义相机视图
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_closeCameraView(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_closeCameraView 被调用");
        
        // 关闭相机
        closeCamera();
        // The camera objects are closed before the thread that delivers their callbacks is
        // stopped.
        stopBackgroundThread();
        
        // 移除视图
        if (mCameraContainer != null) {
            // Removing the container also removes the TextureView, whose destroyed callback may
            // repeat the close and stop calls; both tolerate already-null fields.
            removeViewFromCurWindow(mCameraContainer);
            mCameraContainer = null;
            mCameraTextureView = null;
        }
        
        // 返回成功
        JSONObject result = new JSONObject();
        try {
            result.put("status", true);
            moduleContext.success(result, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * JS 接口：setFocusMode
     * 设置对焦模式
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_setFocusMode(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFocusMode 被调用");
        
        // Unrecognised mode strings fall through to AUTO in the default case.
        String mode = moduleContext.optString("mode", "auto");
        
        // The builder exists only after a preview session has been created.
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
                    // "manual" switches autofocus off; this method sets no focus distance.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                        CaptureRequest.CONTROL_AF_MODE_OFF);
                    break;
                default:
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                    break;
            }
            
            // Pushes the updated builder as the new repeating request; it returns without error
            // when no session exists.
            updatePreview();
            
            JSONObject result = new JSONObject();
            result.put("status", true);
            moduleContext.success(result, false);
        } catch (Exception e) {
            Log.e(TAG, "设置对焦模式失败", e);
            sendError(moduleContext, "设置对焦模式失败: " + e.getMessage());
        }
    }
    
    /**
     * JS 接口：setFocusRegion
     * 设置对焦区域
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_setFocusRegion(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFocusRegion 被调用");
        
        // The sensor array size is needed to turn view coordinates into sensor coordinates.
        if (mPreviewRequestBuilder == null || mSensorArraySize == null) {
            sendError(moduleContext, "相机未打开");
            return;
        }
        
        // 获取坐标（逻辑像素）
        int x = moduleContext.optInt("x", 0);
        int y = moduleContext.optInt("y", 0);
        
        // 将逻辑像素转换为物理像素（乘以屏幕密度）
        float density = context().getResources().getDisplayMetrics().density;
        // x and y arrive in dp; for example x=100 at density 3.0 becomes 300 view pixels, the unit
        // handleTapToFocus receives from MotionEvent.
        int physicalX = Math.round(x * density);
        int physicalY = Math.round(y * density);
        Log.d(TAG, "setFocusRegion: 逻辑像素 (" + x + ", " + y + ") -> 物理像素 (" + physicalX + ", " + physicalY + "), density=" + density);
        
        // 打印 TextureView 尺寸用于调试
        if (mCameraTextureView != null) {
            Log.d(TAG, "setFocusRegion: TextureView尺寸 " + mCameraTextureView.getWidth() + "x" + mCameraTextureView.getHeight());
        }
        
        try {
            // 显示对焦动画
            if (mFocusView != null) {
                // Draws the focus indicator at the converted point before the camera request is
                // sent.
                showFocusViewAtPoint(physicalX, physicalY);
            }
            
            // 转换坐标并设置对焦区域
            MeteringRectangle meteringRect = convertTapToMeteringRectangle(physicalX, physicalY);
            // Null when the TextureView is gone or has not been laid out (zero width or height).
            if (meteringRect != null) {
                // 先取消之前的对焦触发
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 
                            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                // As in handleTapToFocus, the previous trigger is cancelled with a one-shot
                // capture, then START is sent once and the repeating request carries IDLE with
                // mFocusCaptureCallback.
                mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                
                // 设置新的对焦区域
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{meteringRect});
                // AE regions get the same rectangle, so exposure is metered on the chosen spot as
                // well as focus.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{meteringRect});
                
                // 设置为自动对焦模式
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
                
                // 触发自动对焦
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
                // The START capture carries mFocusCaptureCallback, which reports success or
                // failure to the FocusView and later restores continuous focus.
                mCaptureSession.capture(mPreviewRequestBuilder.build(), mFocusCaptureCallback, mBackgroundHandler);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                
                // 更新预览
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), 
                        mFocusCaptureCallback, mBackgroundHandler);
                
                JSONObject result = new JSONObject();
                result.put("status", true);
                // Success here means the requests were submitted, not that focus locked; the
                // outcome is only shown by the FocusView.
                moduleContext.success(result, false);
            } else {
                sendError(moduleContext, "坐标转换失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置对焦区域失败", e);
            sendError(moduleContext, "设置对焦区域失败: " + e.getMessage());
        }
    }
    
    /**
     * JS 接口：setFocusBox
     * 设置对焦框
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_setFocusBox(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFocusBox 被调用");
        
        // show defaults to true; x and y are in dp and only used when showing.
        boolean show = moduleContext.optBoolean("show", true);

        int x = moduleContext.optInt("x", 0);
        int y = moduleContext.optInt("y", 0);
        
        // Only the container is required; the box can be moved while the camera itself is not
        // running.
        if (mCameraContainer == null) {
            sendError(moduleContext, "相机视图未打开");
            return;
        }
        
        if (!show) {
            // 隐藏对焦框
            if (mFocusView != null) {
                ((Activity) context()).runOnUiThread(() -> {
                    // Visibility changes happen on the UI thread because JS calls may arrive on
                    // another thread.
                    mFocusView.setVisibility(View.GONE);
                });
            }
        } else {
            // 将逻辑像素转换为物理像素（乘以屏幕密度）
            float density = context().getResources().getDisplayMetrics().density;
            // Same dp-to-pixel conversion as setFocusRegion, e.g. y=50 at density 2.0 gives 100.
            int physicalX = Math.round(x * density);
            int physicalY = Math.round(y * density);
            Log.d(TAG, "setFocusBox: 逻辑像素 (" + x + ", " + y + ") -> 物理像素 (" + physicalX + ", " + physicalY + ")");

            // 显示对焦框
            if (mFocusView != null) {
                // Moves the indicator and starts its animation without changing any metering
                // region on the camera.
                showFocusViewAtPoint(physicalX, physicalY);
            }
        }
        
        // 返回成功
        JSONObject result = new JSONObject();
        try {
            result.put("status", true);
            moduleContext.success(result, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * JS 接口：takePictureFromView
     * 从当前视图拍照
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_takePictureFromView(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_takePictureFromView 被调用");
        
        // The context is stored before the open check; mOnImageAvailableListener answers it after
        // the image is saved and then clears it.
        mTakePictureCallback = moduleContext;
        
        // 获取保存到相册参数
        mSaveToAlbum = moduleContext.optBoolean("saveToAlbum", false);
        Log.d(TAG, "保存到相册: " + mSaveToAlbum);
        
        // Both the device and a configured session are needed, because the still request is built
        // from the device and submitted on the session.
        if (mCameraDevice == null || mCaptureSession == null) {
            sendError(moduleContext, "相机未打开");
            return;
        }
        
        try {
            // 创建拍照请求
            final CaptureRequest.Builder captureBuilder = 
                mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the ImageReader surface is targeted, so the still is delivered to the listener
            // and not drawn into the preview.
            captureBuilder.addTarget(mImageReader.getSurface());
            
            // 设置控制模式为自动
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            
            // 设置照片质量（JPEG 质量 98%）
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 98);
            // The torch stays on through the still while the flashlight is on.
            captureBuilder.set(CaptureRequest.FLASH_MODE, mFlashlightMode == 1
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);

            // 如果有应用缩放，也应用到拍照
            if (mCurrentZoom > 1.0f) {
                // The still request starts from the STILL_CAPTURE template, not from
                // mPreviewRequestBuilder, so the preview's crop region must be set again; at
                // exactly 1x the template's default crop is left.
                Rect cropRegion = calculateZoomCropRegion(mCurrentZoom);
                if (cropRegion != null) {
                    captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                    Log.d(TAG, "拍照应用缩放: " + mCurrentZoom + "x");
                }
            }
            
            Log.d(TAG, "拍照参数: JPEG质量=98, 缩放=" + mCurrentZoom + "x");
            
            // 执行拍照
            mCaptureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                // This callback only logs; the image data and the JS reply arrive through
                // mOnImageAvailableListener.
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, 
                    CaptureRequest request, TotalCaptureResult result) {
                    Log.d(TAG, "拍照完成");
                }
            }, mBackgroundHandler);
            
        } catch (CameraAccessException e) {
            // The reply for a failed submission goes straight to this context;
            // mTakePictureCallback keeps pointing at it.
            Log.e(TAG, "拍照失败", e);
            sendError(moduleContext, "拍照失败: " + e.getMessage());
        }
    }
    
    /**
     * JS 接口：getFlashlight
     * 获取闪光灯状态
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_getFlashlight(UZModuleContext moduleContext) {
        // Returns the stored mode, not a value read back from the camera, and uses "ret" rather
        // than "status".
        Log.d(TAG, "jsmethod_getFlashlight 被调用");
        
        JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
            result.put("flashlight", mFlashlightMode);
            moduleContext.success(result, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    /**
     * JS 接口：setFlashlight
     * 设置闪光灯
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_setFlashlight(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setFlashlight 被调用");
        
        // Any value other than 1 turns the torch off in requests, but the raw value is stored and
        // echoed by jsmethod_getFlashlight.
        int flashlight = moduleContext.optInt("flashlight", 0);
        mFlashlightMode = flashlight;
        
        // With no session yet the mode is only stored; onConfigured and every still capture read
        // mFlashlightMode, so it takes effect once the camera opens.
        if (mPreviewRequestBuilder == null || mCaptureSession == null) {
            // 相机未打开，也视为成功
            try {
                JSONObject result = new JSONObject();
                result.put("ret", 0);
                moduleContext.success(result, false);
            } catch (JSONException e) {
                Log.e(TAG, "JSON 错误", e);
            }
            return;
        }
        
        try {
            // 设置闪光灯模式
            if (flashlight == 1) {
                // FLASH_MODE_TORCH keeps the LED lit continuously rather than firing it per frame,
                // which is also how the still request applies it.
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, 
                    CaptureRequest.FLASH_MODE_TORCH);
            } else {
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, 
                    CaptureRequest.FLASH_MODE_OFF);
            }
            
            // 更新预览
            updatePreview();
            
            JSONObject result = new JSONObject();
            result.put("ret", 0);
            moduleContext.success(result, false);
        } catch (Exception e) {
            Log.e(TAG, "设置闪光灯失败", e);
            sendError(moduleContext, "设置闪光灯失败: " + e.getMessage());
        }
    }
    
    /**
     * JS 接口：getMaxZoom
     * 获取最大缩放倍数
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_getMaxZoom(UZModuleContext moduleContext) {
        // Reports 1.0 until openCamera has read the camera's digital zoom limit.
        Log.d(TAG, "jsmethod_getMaxZoom 被调用");
        
        JSONObject result = new JSONObject();
        try {
            result.put("status", true);
            result.put("maxZoom", mMaxZoom);
            moduleContext.success(result, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
            sendError(moduleContext, "获取最大缩放倍数失败");
        }
    }
    
    /**
     * JS 接口：setZoom
     * 设置缩放倍数
     * 
     * @param moduleContext 模块上下文
     */
    public void jsmethod_setZoom(UZModuleContext moduleContext) {
        Log.d(TAG, "jsmethod_setZoom 被调用");
        
        // 获取缩放倍数
        float zoom = (float) moduleContext.optDouble("zoom", 1.0);
        
        // 限制缩放范围
        zoom = Math.max(1.0f, Math.min(zoom, mMaxZoom));
        // Clamped before storing; e.g. zoom 8 with mMaxZoom 4 becomes 4, and 0.5 becomes 1. The
        // value is stored even when the camera is closed, and openCamera resets it to 1.
        mCurrentZoom = zoom;
        
        Log.d(TAG, "设置缩放倍数: " + zoom + "x (最大: " + mMaxZoom + "x)");
        
        // calculateZoomCropRegion works in sensor array coordinates, so a camera must have been
        // opened.
        if (mPreviewRequestBuilder == null || mSensorArraySize == null) {
            sendError(moduleContext, "相机未打开");
            return;
        }
        
        try {
            // 计算裁剪区域
            Rect cropRegion = calculateZoomCropRegion(zoom);
            
            if (cropRegion != null) {
                // 设置缩放
                mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                
                // 更新预览
                updatePreview();
                
                JSONObject result = new JSONObject();
                result.put("status", true);
                // The clamped value is returned, so the caller can see when its request exceeded
                // the maximum.
                result.put("zoom", mCurrentZoom);
                moduleContext.success(result, false);
            } else {
                sendError(moduleContext, "计算裁剪区域失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置缩放失败", e);
            sendError(moduleContext, "设置缩放失败: " + e.getMessage());
        }
    }
    
    /**
     * 解析宽高比字符串
     * 
     * @param ratioStr 宽高比字符串，如 "4:3"
     * @return 宽高比数值（宽/高）
     */
    private float parseAspectRatio(String ratioStr) {
        // Accepts "w:h" with numeric parts, e.g. "16:9" gives 1.777… and " 3 : 4 " gives 0.75
        // after trimming.
        if (ratioStr == null || ratioStr.isEmpty()) {
            return 4f / 3f;  // 默认 4:3
        }
        
        try {
            String[] parts = ratioStr.split(":");
            // Strings without exactly one colon, non-numeric parts (the NumberFormatException is
            // caught below) or a height of zero or less all fall through to 4:3.
            if (parts.length == 2) {
                float width = Float.parseFloat(parts[0].trim());
                float height = Float.parseFloat(parts[1].trim());
                if (height > 0) {
                    return width / height;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "解析宽高比失败: " + ratioStr, e);
        }
        
        return 4f / 3f;  // 默认 4:3
    }
    
    /**
     * 启动后台线程
     */
    private void startBackgroundThread() {
        Log.d(TAG, "startBackgroundThread 被调用");
        // Reuses an existing thread, so the retry path in mStateCallback.onError can call this
        // without creating a second thread.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            // The handler is created after start() so the thread's looper already exists.
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }
    
    /**
     * 停止后台线程
     */
    private void stopBackgroundThread() {
        Log.d(TAG, "stopBackgroundThread 被调用");
        if (mBackgroundThread != null) {
            // quitSafely runs messages that are already due and drops delayed ones, such as a
            // pending 500 ms focus reset.
            mBackgroundThread.quitSafely();
            try {
                // Waits at most 500 ms; the references are cleared whether or not the thread has
                // finished.
                mBackgroundThread.join(500);
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "停止后台线程失败", e);
                // 即使 join 失败，也要清空引用，避免重复使用已终止的 HandlerThread
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }
        }
    }
    
    /**
     * 打开相机
     */
    private void openCamera(int width, int height) {
        Log.d(TAG, "openCamera 被调用, view size: " + width + "x" + height);
        
        mCameraManager = (CameraManager) context()
            .getSystemService(Context.CAMERA_SERVICE);
        
        // Without the camera service nothing is opened; JS has already been told the view opened.
        if (mCameraManager == null) {
            Log.e(TAG, "无法获取 CameraManager");
            return;
        }
        
        try {
            // 获取后置摄像头 ID
            mCameraId = getBackCameraId();
            // Null when no camera reports LENS_FACING_BACK; the failure is only logged.
            if (mCameraId == null) {
                Log.e(TAG, "未找到后置摄像头");
                return;
            }
            
            CameraCharacteristics characteristics = 
                mCameraManager.getCameraCharacteristics(mCameraId);
            
            // 获取传感器方向
            mSensorOrientation = characteristics.get(
                CameraCharacteristics.SENSOR_ORIENTATION);
            
            // 获取传感器有效区域（用于缩放）
            mSensorArraySize = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            
            // 获取最大缩放倍数
            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Devices reporting null or a value of 1 or less get 1.0, so setZoom clamps every
            // request to 1x.
            if (maxZoom != null && maxZoom > 1.0f) {
                mMaxZoom = maxZoom;
            } else {
                mMaxZoom = 1.0f;
            }
            // The zoom resets with every open because the new session's preview builder has no
            // crop region.
            mCurrentZoom = 1.0f;
            
            Log.d(TAG, "相机最大缩放倍数: " + mMaxZoom + "x");
            
            // 检测屏幕方向
            int deviceRotation = ((Activity) context()).getWindowManager()
                .getDefaultDisplay().getRotation();
            // Measured once per open; a later display rotation is not picked up here until the
            // camera is reopened.
            mIsPortrait = (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_180);
            
            Log.d(TAG, "传感器方向: " + mSensorOrientation + "°, " +
                    "设备旋转: " + deviceRotation + ", " +
                    "竖屏模式: " + mIsPortrait);
            
            Log.d(TAG, "用户指定宽高比: " + mTargetAspectRatio);
            // Center-Crop 模式：目标比例就是用户设置的比例，不需要转换
            Log.d(TAG, "最终目标宽高比(照片): " + mTargetAspectRatio);
            
            StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            
            // 选择预览尺寸
            android.util.Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            StringBuilder sizesLog = new StringBuilder("可用预览尺寸: ");
            for (android.util.Size s : previewSizes) {
                sizesLog.append(s.getWidth()).append("x").append(s.getHeight()).append(", ");
            }
            Log.d(TAG, sizesLog.toString());
            
            // width and height are the TextureView's pixel size from the surface callback.
            mPreviewSize = chooseOptimalSize(previewSizes, width, height);
            Log.d(TAG, "选择的预览尺寸: " + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight());
            Log.d(TAG, "预览尺寸宽高比: " + ((float) mPreviewSize.getWidth() / mPreviewSize.getHeight()));
            
            // 选择拍照尺寸
            android.util.Size[] captureSizes = map.getOutputSizes(ImageFormat.JPEG);
            // The JPEG size is chosen separately from the preview size, so the two may differ in
            // resolution and slightly in ratio.
            mCaptureSize = chooseCaptureSize(captureSizes);
            Log.d(TAG, "选择的拍照尺寸: " + mCaptureSize.getWidth() + "x" + mCaptureSize.getHeight());
            Log.d(TAG, "拍照尺寸宽高比: " + ((float) mCaptureSize.getWidth() / mCaptureSize.getHeight()));
            
            // 创建 ImageReader
            mImageReader = ImageReader.newInstance(
                mCaptureSize.getWidth(), mCaptureSize.getHeight(),
                ImageFormat.JPEG, 1);
            // The listener runs on the background handler, so decoding, rotating and file writing
            // stay off the UI thread.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            
            // 打开相机
            mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "打开相机失败", e);
        } catch (SecurityException e) {
            // CameraManager.openCamera throws SecurityException when the CAMERA permission has not
            // been granted; this class only logs it.
            Log.e(TAG, "没有相机权限", e);
        }
    }
    
    /**
     * 关闭相机
     */
    private void closeCamera() {
        // Order is session, then device, then ImageReader whose surface the session used; each
        // step has its own try so one failure doesn't skip the rest, and each field ends null
        // either way.
        Log.d(TAG, "closeCamera 被调用");
        try {
            if (mCaptureSession != null) {
                try {
                    // stopRepeating may throw when the session is already closed; the close below
                    // is attempted regardless.
                    mCaptureSession.stopRepeating();
                } catch (Exception e) {
                    // 忽略 stopRepeating 异常（可能 Session 已关闭）
                }
                mCaptureSession.close();
                mCaptureSession = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "关闭 CaptureSession 时发生异常（可忽略）: " + e.getMessage());
            mCaptureSession = null;
        }
        
        try {
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "关闭 CameraDevice 时发生异常（可忽略）: " + e.getMessage());
            mCameraDevice = null;
        }
        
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
     * 获取后置摄像头 ID
     */
    private String getBackCameraId() throws CameraAccessException {
        // Returns the first back-facing id in getCameraIdList order, or null when there is none.
        String[] cameraIds = mCameraManager.getCameraIdList();
        for (String cameraId : cameraIds) {
            CameraCharacteristics characteristics =
                mCameraManager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
        }
        return null;
    }
    
    /**
     * 相机状态回调
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(TAG, "相机打开成功");
            // Runs on the background handler; the session is then created from a Runnable posted
            // to the view.
            mCameraDevice = camera;
            
            // 确保在 UI 线程创建会话（避免 TextureView.getSurfaceTexture() 返回 null）
            if (mCameraTextureView != null) {
                mCameraTextureView.post(new Runnable() {
                    @Override
                    public void run() {
                        // mImageReader and mPreviewSize were both set in openCamera before the
                        // device was requested, so they exist when this runs.
                        createCameraPreviewSession();
                        // 确保Transform被应用
                        if (mCameraTextureView != null) {
                            // No transform could be applied when the surface first appeared, since
                            // mPreviewSize was chosen afterwards, so it is applied here with the
                            // view's current size.
                            configureTransform(mCameraTextureView.getWidth(), mCameraTextureView.getHeight());
                        }
                    }
                });
            }
        }
        
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.w(TAG, "相机断开连接");
            // A disconnect only closes the camera; unlike onError it schedules no reopen.
            closeCamera();
        }
        
        @Override
        public void onError(CameraDevice camera, int error) {
            // error is one of CameraDevice.StateCallback's ERROR_ codes, logged as a number.
            Log.e(TAG, "相机错误: " + error);
            closeCamera();
            
            // 延迟重试（仅在 Surface 可用时）
            if (mCameraTextureView != null && mCameraTextureView.isAvailable()) {
                mCameraTextureView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been removed during the one-second delay.
                        if (mCameraTextureView == null) {
                            return;
                        }
                        Log.d(TAG, "尝试重新打开相机...");
                        // The thread may have been stopped meanwhile; startBackgroundThread
                        // recreates it only when it is null.
                        startBackgroundThread();
                        // A full reopen reruns size selection; a repeated error schedules another
                        // attempt, so retries continue once a second while errors persist and the
                        // surface is available.
                        openCamera(mCameraTextureView.getWidth(), mCameraTextureView.getHeight());
                    }
                }, 1000);
            }
        }
    };
    
    /**
     * 创建相机预览会话
     */
    private void createCameraPreviewSession() {
        // 检查前置条件
        if (mCameraTextureView == null || mPreviewSize == null || mCameraDevice == null) {
            // All three come from separate asynchronous steps, so any may still be missing when
            // the posted Runnable runs.
            Log.e(TAG, "createCameraPreviewSession: 相机组件未就绪");
            return;
        }
        
        SurfaceTexture surfaceTexture = mCameraTextureView.getSurfaceTexture();
        if (surfaceTexture == null) {
            Log.e(TAG, "createCameraPreviewSession: SurfaceTexture 为空");
            return;
        }
        
        try {
            // The buffer must match the preview size the camera will write; configureTransform
            // sets it again.
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);
            
            mPreviewRequestBuilder = 
                mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Only the preview surface is a repeating target; the ImageReader surface is added to
            // the session but used only by still requests.
            mPreviewRequestBuilder.addTarget(surface);
            
            // Both surfaces are listed because a capture request may only target outputs
            // configured in its session.
            mCameraDevice.createCaptureSession(
                Arrays.asList(surface, mImageReader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // The device may have been closed while the session was being configured.
                        if (mCameraDevice == null) {
                            return;
                        }
                        
                        mCaptureSession = session;
                        
                        // 设置初始对焦模式为连续对焦
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        
                        // 应用闪光灯设置
                        if (mFlashlightMode == 1) {
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_TORCH);
                        } else {
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_OFF);
                        }
                        
                        // First repeating request for this session; from here on preview frames
                        // flow to the TextureView.
                        updatePreview();
                    }
                    
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        // Only logged: mCaptureSession stays null, so the setters report the
                        // camera as not open.
                        Log.e(TAG, "配置相机会话失败");
                    }
                }, mBackgroundHandler);
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "创建预览会话失败", e);
        }
    }
    
    /**
     * 更新预览
     */
    private void updatePreview() {
        // Silent no-op before the session is configured or after closeCamera.
        if (mCameraDevice == null || mCaptureSession == null) {
            return;
        }
        
        try {
            // The repeating request has no capture callback, so replacing the focus request this
            // way also ends the AF results mFocusCaptureCallback was receiving.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "更新预览失败", e);
        }
    }
    
    /**
     * 查找最合适的预览尺寸
     * 根据用户指定的宽高比和 View 尺寸，找到最接近的预览尺寸
     */
    private android.util.Size chooseOptimalSize(android.util.Size[] choices, int width, int height) {
        // A zero size means the view has not been measured; the first listed size is taken without
        // filtering.
        if (width == 0 || height == 0) {
            return choices[0];  // View 尺寸未初始化，返回第一个
        }

        Log.d(TAG, "=== chooseOptimalSize (Center-Crop模式) ===");
        Log.d(TAG, "View尺寸: " + width + "x" + height + " (宽高比: " + ((float) width / height) + ")");
        Log.d(TAG, "用户目标照片宽高比: " + mTargetAspectRatio);

        // ===== 核心Center-Crop逻辑 =====
        // 目标：拍出来是 mTargetAspectRatio 的照片，不管屏幕方向
        float idealCameraRatio;
        // For example ratio 4:3 in portrait with a 90° sensor gives an ideal of 0.75; if every
        // listed size is wider than tall, none is within 0.1 of that and the inverted pass below,
        // at 1.333, makes the choice.
        if (mIsPortrait && (mSensorOrientation == 90 || mSensorOrientation == 270)) {
            // 竖屏 + 横向传感器：需要选择倒置的相机宽高比
            // 目标照片 mTargetAspectRatio → 理想相机宽高比 1/mTargetAspectRatio
            idealCameraRatio = 1f / mTargetAspectRatio;
            Log.d(TAG, "竖屏模式 - 目标照片宽高比: " + mTargetAspectRatio + " → 理想相机宽高比: " + idealCameraRatio);
        } else {
            // 横屏模式 或 传感器方向已对齐：相机宽高比与照片一致
            idealCameraRatio = mTargetAspectRatio;
            Log.d(TAG, "横屏模式 - 相机宽高比与照片一致: " + idealCameraRatio);
        }
        // ===== Center-Crop逻辑结束 =====

        android.util.Size bestSize = null;
        float bestRatioDiff = Float.MAX_VALUE;

        // 在所有可用尺寸中找到最接近的宽高比
        for (android.util.Size size : choices) {
            // 限制分辨率上限
            if (size.getWidth() > 2560 || size.getHeight() > 2560) {
                // Sizes with either side above 2560 or below 640 are skipped, e.g. 3840x2160 and
                // 640x480 (height 480).
                continue;
            }

            // 跳过分辨率过低的
            if (size.getWidth() < 640 || size.getHeight() < 640) {
                continue;
            }

            float sizeRatio = (float) size.getWidth() / size.getHeight();
            // Ratios are compared as width/height, e.g. 1920x1080 gives 1.777 and differs from
            // 1.333 by 0.444.
            float ratioDiff = Math.abs(sizeRatio - idealCameraRatio);

            // 宽高比必须在0.1以内
            if (ratioDiff < 0.1f) {
                // 优先选择宽高比最接近的
                // 如果宽高比非常接近（差异<0.01），选择分辨率更高的
                if (ratioDiff < bestRatioDiff ||
                    (Math.abs(ratioDiff - bestRatioDiff) < 0.01f && bestSize != null &&
                     size.getWidth() * size.getHeight() > bestSize.getWidth() * bestSize.getHeight())) {
                    // A size wins when strictly closer, or within 0.01 of the best difference and
                    // larger in area; with ideal 1.333, 1440x1080 then 1920x1440 (both difference
                    // 0) ends on 1920x1440.
                    bestRatioDiff = ratioDiff;
                    bestSize = size;
                }
            }
        }

        // 如果没找到匹配的宽高比，尝试使用倒置的宽高比
        if (bestSize == null || bestRatioDiff > 0.15f) {
            // As the first pass keeps only differences below 0.1, this runs when that pass kept
            // nothing.
            Log.d(TAG, "未找到理想宽高比，尝试使用倒置宽高比（通过旋转实现）");
            // E.g. an ideal of 0.75 becomes 1.333 here, matching sizes listed as landscape.
            float invertedRatio = 1.0f / idealCameraRatio;
            Log.d(TAG, "备选相机宽高比: " + invertedRatio);

            for (android.util.Size size : choices) {
                if (size.getWidth() > 2560 || size.getHeight() > 2560) {
                    continue;
                }
                if (size.getWidth() < 640 || size.getHeight() < 640) {
                    continue;
                }

                float sizeRatio = (float) size.getWidth() / size.getHeight();
                float ratioDiff = Math.abs(sizeRatio - invertedRatio);

                if (ratioDiff < 0.1f) {
                    // The first match within 0.1 is taken, then only strictly closer ones replace
                    // it; there is no area tie-break in this pass.
                    if (bestSize == null || ratioDiff < bestRatioDiff) {
                        bestRatioDiff = ratioDiff;
                        bestSize = size;
                        Log.d(TAG, "找到备选尺寸: " + size.getWidth() + "x" + size.getHeight() +
                              " (宽高比: " + sizeRatio + ")");
                    }
                }
            }
        }

        // 如果还是没找到，选择标准尺寸
        if (bestSize == null) {
            Log.d(TAG, "仍未找到合适尺寸，选择通用标准尺寸");

            // 按顺序查找 1920x1440、1280x960、1600x1200 这几个 4:3 尺寸
            for (android.util.Size size : choices) {
                // Whichever of these three sizes appears first in choices is taken, with no size
                // limits applied.
                if ((size.getWidth() == 1920 && size.getHeight() == 1440) ||
                    (size.getWidth() == 1280 && size.getHeight() == 960) ||
                    (size.getWidth() == 1600 && size.getHeight() == 1200)) {
                    bestSize = size;
                    Log.d(TAG, "选择标准 4:3 尺寸: " + size.getWidth() + "x" + size.getHeight());
                    break;
                }
            }
        }

        // 最后兜底：选择第一个可用尺寸
        if (bestSize == null) {
            Log.w(TAG, "无法找到任何合适尺寸，使用第一个可用尺寸");
            // Last resort: the first listed size, whatever its ratio or resolution.
            bestSize = choices[0];
        }

        Log.d(TAG, "=== 最终选择 ===");
        Log.d(TAG, "尺寸: " + bestSize.getWidth() + "x" + bestSize.getHeight());
        Log.d(TAG, "宽高比: " + ((float) bestSize.getWidth() / bestSize.getHeight()));
        Log.d(TAG, "将通过 Center-Crop 和旋转实现目标效果");

        return bestSize;
    }
    
    /**
     * 查找最合适的拍照尺寸
     * 在宽高比接近的尺寸中优先选择分辨率最高的
     */
    private android.util.Size chooseCaptureSize(android.util.Size[] choices) {
        // Same ratio logic as chooseOptimalSize, but with a higher minimum and no maximum so
        // full-resolution sizes compete.
        Log.d(TAG, "=== chooseCaptureSize（高质量拍照模式）===");
        Log.d(TAG, "用户目标照片宽高比: " + mTargetAspectRatio);

        // 打印所有可用拍照尺寸
        StringBuilder sizesLog = new StringBuilder("可用拍照尺寸: ");
        for (android.util.Size s : choices) {
            sizesLog.append(s.getWidth()).append("x").append(s.getHeight()).append(", ");
        }
        Log.d(TAG, sizesLog.toString());

        // ===== 核心Center-Crop逻辑 =====
        // 目标：拍出来是 mTargetAspectRatio 的照片，不管屏幕方向
        float idealCameraRatio;
        if (mIsPortrait && (mSensorOrientation == 90 || mSensorOrientation == 270)) {
            // 竖屏 + 横向传感器：需要选择倒置的相机宽高比
            idealCameraRatio = 1f / mTargetAspectRatio;
            Log.d(TAG, "竖屏模式 - 目标照片宽高比: " + mTargetAspectRatio + " → 理想相机宽高比: " + idealCameraRatio);
        } else {
            // 横屏模式：相机宽高比与照片一致
            idealCameraRatio = mTargetAspectRatio;
            Log.d(TAG, "横屏模式 - 相机宽高比与照片一致: " + idealCameraRatio);
        }
        // ===== Center-Crop逻辑结束 =====

        // 评分选择最佳尺寸
        android.util.Size bestSize = null;
        float bestScore = Float.MAX_VALUE;
        int bestPixels = 0;

        for (android.util.Size size : choices) {
            // 只设置下限，不设置上限：跳过宽小于1280或高小于960的尺寸
            if (size.getWidth() < 1280 || size.getHeight() < 960) {
                // Sizes narrower than 1280 or lower than 960 are skipped; there is no upper bound.
                continue;
            }

            float sizeRatio = (float) size.getWidth() / size.getHeight();
            float ratioDiff = Math.abs(sizeRatio - idealCameraRatio);

            // 宽高比必须在0.1以内
            if (ratioDiff < 0.1f) {
                // Area as an int; e.g. 4000x3000 gives 12,000,000.
                int pixels = size.getWidth() * size.getHeight();
                // 选择分辨率最高、宽高比最接近的
                if (ratioDiff < bestScore ||
                    (Math.abs(ratioDiff - bestScore) < 0.01f && pixels > bestPixels)) {
                    // With ideal 1.333, 4000x3000 (difference 0) is replaced by 4032x3024
                    // (difference about 0.0000, larger area), so the largest near-exact size wins.
                    bestScore = ratioDiff;
                    bestPixels = pixels;
                    bestSize = size;
                }
            }
        }

        // 如果没找到匹配的宽高比，尝试使用倒置的宽高比
        if (bestSize == null || bestScore > 0.15f) {
            Log.d(TAG, "未找到理想宽高比，尝试使用倒置宽高比（通过旋转实现）");
            float invertedRatio = 1.0f / idealCameraRatio;
            Log.d(TAG, "备选相机宽高比: " + invertedRatio);

            // 重新遍历，找倒置宽高比的尺寸
            for (android.util.Size size : choices) {
                if (size.getWidth() < 1280 || size.getHeight() < 960) continue;

                float sizeRatio = (float) size.getWidth() / size.getHeight();
                float ratioDiff = Math.abs(sizeRatio - invertedRatio);

                if (ratioDiff < 0.1f) {
                    int pixels = size.getWidth() * size.getHeight();
                    // Unlike the preview chooser, this inverted pass keeps the area tie-break.
                    if (bestSize == null || ratioDiff < bestScore ||
                        (Math.abs(ratioDiff - bestScore) < 0.01f && pixels > bestPixels)) {
                        bestScore = ratioDiff;
                        bestPixels = pixels;
                        bestSize = size;
                        Log.d(TAG, "找到备选尺寸: " + size.getWidth() + "x" + size.getHeight() +
                              " (宽高比: " + sizeRatio + ", 面积: " + pixels + ")");
                    }
                }
            }
        }

        // 如果还是没找到，选择最大的标准 4:3 尺寸
        if (bestSize == null) {
            // No minimum size applies here: the largest size within 0.1 of 4:3 or 3:4 is chosen.
            Log.d(TAG, "仍未找到合适尺寸，选择最大的标准 4:3 尺寸");

            int maxPixels = 0;
            for (android.util.Size size : choices) {
                float sizeRatio = (float) size.getWidth() / size.getHeight();
                // 标准 4:3 尺寸
                if (Math.abs(sizeRatio - 4f/3f) < 0.1f ||
                    Math.abs(sizeRatio - 3f/4f) < 0.1f) {  // 包括倒置的 4:3
                    int pixels = size.getWidth() * size.getHeight();
                    if (pixels > maxPixels) {
                        maxPixels = pixels;
                        bestSize = size;
                    }
                }
            }
        }

        // 最后兜底：选择第一个可用尺寸
        if (bestSize == null) {
            Log.w(TAG, "无法找到任何合适尺寸，使用第一个可用尺寸");
            // Last resort: the first listed size regardless of ratio or resolution.
            bestSize = choices[0];
        }

        Log.d(TAG, "=== 拍照尺寸最终选择 ===");
        Log.d(TAG, "尺寸: " + bestSize.getWidth() + "x" + bestSize.getHeight());
        Log.d(TAG, "宽高比: " + ((float) bestSize.getWidth() / bestSize.getHeight()));
        // Megapixels as a float, e.g. 12,192,768 pixels logs as 12.192768MP.
        Log.d(TAG, "总像素: " + (bestSize.getWidth() * bestSize.getHeight() / 1000000f) + "MP");

        return bestSize;
    }
    
    /**
     * 配置变换
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Skipped until a preview size has been chosen.
        if (mCameraTextureView == null || mPreviewSize == null) {
            return;
        }
        
        Log.d(TAG, "=== configureTransform ===");
        Log.d(TAG, "View尺寸: " + viewWidth + "x" + viewHeight);
        Log.d(TAG, "Preview尺寸: " + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight());
        Log.d(TAG, "传感器方向: " + mSensorOrientation + "°");
        
        // 设置 SurfaceTexture 的 buffer 大小为 Preview 分辨率
        SurfaceTexture surfaceTexture = mCameraTextureView.getSurfaceTexture();
        if (surfaceTexture != null) {
            // TextureView stretches its buffer to the view, so the buffer size must be the preview
            // size for the scale factors below to be right.
            surfaceTexture.setDefaultBufferSize(
                mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }
        
        Matrix matrix = new Matrix();
        
        // Preview 尺寸（原始，未旋转）
        int rawPreviewWidth = mPreviewSize.getWidth();
        int rawPreviewHeight = mPreviewSize.getHeight();
        
        // View 中心点
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        
        // 获取设备旋转角度
        int deviceRotation = ((Activity) context()).getWindowManager()
            .getDefaultDisplay().getRotation();
        
        // 相对旋转计算
        int displayOffset = -90 * deviceRotation;  // -90°的倍数
        // With a 90° sensor, ROTATION_0 gives (90-0+360)%360=90, and ROTATION_90 (value 1) gives
        // offset -90 and (90+90+360)%360=180.
        int relativeRotation = (mSensorOrientation - displayOffset + 360) % 360;
        
        Log.d(TAG, "设备旋转: " + deviceRotation + ", 相对旋转: " + relativeRotation + "°");
        
        // 计算旋转后的有效 Preview 尺寸
        float effectivePreviewWidth, effectivePreviewHeight;
        // At 90° or 270° the preview's width and height swap on screen, e.g. 1440x1080 is treated
        // as 1080x1440.
        if (relativeRotation % 180 == 0) {
            // 0° 或 180° - 宽高不变
            effectivePreviewWidth = rawPreviewWidth;
            effectivePreviewHeight = rawPreviewHeight;
        } else {
            // 90° 或 270° - 宽高互换
            effectivePreviewWidth = rawPreviewHeight;
            effectivePreviewHeight = rawPreviewWidth;
        }
        
        Log.d(TAG, "有效预览尺寸: " + effectivePreviewWidth + "x" + effectivePreviewHeight);
        
        // 计算缩放（Center-Crop 模式）
        float scaleX = viewWidth / effectivePreviewWidth;
        // For a 1080x1080 view and effective preview 1080x1440: scaleX=1.0, scaleY=0.75,
        // finalScale=1.0.
        float scaleY = viewHeight / effectivePreviewHeight;
        
        // 使用较大的缩放比例，保证填满 View
        float finalScale = Math.max(scaleX, scaleY);
        
        // 补偿 Preview 拉伸到 View 尺寸时产生的变形
        float transformScaleX = 1.0f / scaleX * finalScale;  // 横向补偿
        // Continuing the example, transformScaleX=1.0 and transformScaleY=1.333, so the squashed
        // picture is stretched back vertically around the centre and the overflow top and bottom
        // is cut off.
        float transformScaleY = 1.0f / scaleY * finalScale;  // 纵向补偿
        
        Log.d(TAG, "scaleX=" + scaleX + ", scaleY=" + scaleY + ", finalScale=" + finalScale);
        Log.d(TAG, "transformScaleX=" + transformScaleX + ", transformScaleY=" + transformScaleY);
        
        // 应用 Matrix（只做补偿缩放，不旋转）
        matrix.setScale(transformScaleX, transformScaleY, centerX, centerY);
        
        // The matrix only scales; no rotation is added here.
        mCameraTextureView.setTransform(matrix);
        
        Log.d(TAG, "=== Transform 已应用 ===");
    }
    
    /**
     * 获取 JPEG 图像的旋转角度
     */
    private int getJpegOrientation() {
        int deviceRotation = ((Activity) context()).getWindowManager()
            .getDefaultDisplay().getRotation();
        
        int degrees = 0;
        switch (deviceRotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        
        // For a 90° sensor: ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_270 gives
        // (90-270+360)%360=180.
        return (mSensorOrientation - degrees + 360) % 360;
    }
    
    /**
     * 旋转 Bitmap
     */
    private android.graphics.Bitmap rotateBitmap(android.graphics.Bitmap source, int degrees) {
        // Returning the same object at 0° is what the listener's identity checks rely on when
        // deciding what to recycle.
        if (degrees == 0) {
            return source;
        }
        
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        
        // The filter flag smooths the rotated pixels; at 90° or 270° width and height swap.
        android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(
            source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        
        // The source is recycled here, so callers must not use it after a non-zero rotation.
        source.recycle();
        return rotated;
    }
    
    /**
     * 裁剪到指定宽高比（Center 裁剪）
     */
    private android.graphics.Bitmap cropToAspectRatio(android.graphics.Bitmap source, float targetRatio) {
        int width = source.getWidth();
        int height = source.getHeight();
        float sourceRatio = (float) width / height;
        
        Log.d(TAG, "=== cropToAspectRatio (Center-Crop) ===");
        Log.d(TAG, "原始图片: " + width + "x" + height + " (宽高比: " + sourceRatio + ")");
        Log.d(TAG, "目标宽高比: " + targetRatio);
        
        // 如果原图已经接近目标比例，不需要裁剪
        if (Math.abs(sourceRatio - targetRatio) < 0.01f) {
            Log.d(TAG, "当前宽高比已接近目标，无需裁剪");
            return source;
        }
        
        int cropX = 0, cropY = 0, cropWidth = width, cropHeight = height;
        
        // E.g. 4000x3000 (1.333) cropped to 1.0 keeps height 3000 and takes width 3000 from x=500.
        if (sourceRatio > targetRatio) {
            // 原图更宽，需要裁剪宽度
            cropWidth = (int) (height * targetRatio);
            cropX = (width - cropWidth) / 2;
            Log.d(TAG, "Center-Crop: 裁剪宽度");
            Log.d(TAG, "  保持高度: " + height);
            Log.d(TAG, "  裁剪宽度: " + width + " → " + cropWidth);
            Log.d(TAG, "  左右各裁掉: " + cropX + "px");
        } else {
            // 原图更高，需要裁剪高度
            cropHeight = (int) (width / targetRatio);
            // E.g. 3000x4000 (0.75) cropped to 4:3 keeps width 3000, height
            // (int)(3000/1.333)=2250, starting at y=(4000-2250)/2=875.
            cropY = (height - cropHeight) / 2;
            Log.d(TAG, "Center-Crop: 裁剪高度");
            Log.d(TAG, "  保持宽度: " + width);
            Log.d(TAG, "  裁剪高度: " + height + " → " + cropHeight);
            Log.d(TAG, "  上下各裁掉: " + cropY + "px");
        }
        
        Log.d(TAG, "最终裁剪区域: x=" + cropX + ", y=" + cropY + 
              ", w=" + cropWidth + ", h=" + cropHeight);
        Log.d(TAG, "裁剪后宽高比: " + ((float) cropWidth / cropHeight));
        
        // Cut from the centred region computed above.
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(
            source, cropX, cropY, cropWidth, cropHeight);
        
        // Bitmap.createBitmap may return the source itself, which must then not be recycled.
        if (cropped != source) {
            source.recycle();
        }
        
        Log.d(TAG, "=== Center-Crop 完成 ===");
        return cropped;
    }
    
    /**
     * 计算缩放对应的裁剪区域（以传感器中心为基准）
     */
    private Rect calculateZoomCropRegion(float zoom) {
        // Without the sensor array no crop can be computed; callers treat null as no zoom.
        if (mSensorArraySize == null) {
            Log.w(TAG, "calculateZoomCropRegion: mSensorArraySize 为空");
            return null;
        }
        
        int sensorWidth = mSensorArraySize.width();
        int sensorHeight = mSensorArraySize.height();
        
        // 裁剪区域尺寸，最小 100 像素
        int cropWidth = Math.max((int) (sensorWidth / zoom), 100);
        // For a 4000x3000 array at zoom 2.0 the crop is 2000x1500, never below 100 on either side.
        int cropHeight = Math.max((int) (sensorHeight / zoom), 100);
        
        // Centring: the example gives offsets (1000, 750) and Rect(1000, 750, 3000, 2250).
        int offsetX = (sensorWidth - cropWidth) / 2;
        int offsetY = (sensorHeight - cropHeight) / 2;
        
        // The clamps only matter when the 100-pixel floor exceeds a sensor side, which makes an
        // offset negative.
        int left = Math.max(0, offsetX);
        int top = Math.max(0, offsetY);
        int right = Math.min(sensorWidth, cropWidth + offsetX);
        int bottom = Math.min(sensorHeight, cropHeight + offsetY);
        
        Rect rect = new Rect(left, top, right, bottom);
        Log.d(TAG, "缩放 " + zoom + "x, 裁剪区域: " + rect);
        return rect;
    }
    
    /**
     * 图片可用回调
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener =
        reader -> {
            Image image = null;
            try {
                // 获取最新图片
                image = reader.acquireLatestImage();
                // A JPEG Image carries the whole compressed file in its single plane.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                
                // 解码原始图片
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Decoding drops the camera's EXIF data, so orientation is applied below by
                // rotating the pixels themselves.
                Log.d(TAG, "原始图片尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                
                // 计算需要的旋转角度
                int rotation = getJpegOrientation();
                // Uses the display rotation when the image arrives, not when the capture was
                // requested.
                Log.d(TAG, "JPEG旋转角度: " + rotation);
                
                // 旋转到正确方向
                android.graphics.Bitmap rotatedBitmap = rotateBitmap(bitmap, rotation);
                Log.d(TAG, "旋转后图片尺寸: " + rotatedBitmap.getWidth() + "x" + rotatedBitmap.getHeight());
                
                // 裁剪到目标宽高比
                android.graphics.Bitmap finalBitmap = cropToAspectRatio(rotatedBitmap, mOriginalAspectRatio);
                // Cropping happens after rotation; in portrait with a 90° sensor, a 4000x3000
                // frame becomes 3000x4000 and is cropped to 3000x2250 for 4:3.
                Log.d(TAG, "最终图片尺寸: " + finalBitmap.getWidth() + "x" + finalBitmap.getHeight());
                Log.d(TAG, "最终图片宽高比: " + ((float) finalBitmap.getWidth() / finalBitmap.getHeight()));
                Log.d(TAG, "目标宽高比: " + mTargetAspectRatio);
                
                // 保存到文件
                java.io.File photoFile = createImageFile();
                // The re-encoded JPEG goes to the app's external Pictures directory at quality 98.
                try (java.io.FileOutputStream output = new java.io.FileOutputStream(photoFile)) {
                    finalBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 98, output);  // 98% 高质量
                }
                
                // 重置 EXIF 方向信息为正常
                try {
                    // The pixels are already upright, so EXIF orientation is set to normal; if
                    // writing it fails the file is still kept and reported.
                    android.media.ExifInterface exif = new android.media.ExifInterface(photoFile.getAbsolutePath());
                    exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION,
                        String.valueOf(android.media.ExifInterface.ORIENTATION_NORMAL));
                    exif.saveAttributes();
                    Log.d(TAG, "设置 EXIF 方向为 NORMAL");
                } catch (IOException e) {
                    Log.e(TAG, "设置 EXIF 失败", e);
                }
                
                // 回收 Bitmap（如果最终图片和原图不同，需要回收中间产物）
                if (finalBitmap != rotatedBitmap && rotatedBitmap != bitmap) {
                    // rotateBitmap and cropToAspectRatio already recycle what they replace; these
                    // checks act only on intermediates distinct from the bitmap that was kept.
                    rotatedBitmap.recycle();
                }
                if (finalBitmap != bitmap && rotatedBitmap != bitmap) {
                    bitmap.recycle();
                }
                
                Log.d(TAG, "图片已保存: " + photoFile.getAbsolutePath());
                
                // 保存到系统相册（如果需要）
                if (mSaveToAlbum) {
                    // Runs only after the local file is complete; gallery failures are logged
                    // inside saveToGallery and not reported to JS.
                    saveToGallery(photoFile);
                }
                
                // 返回成功
                if (mTakePictureCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", true);
                    result.put("path", photoFile.getAbsolutePath());
                    // Echoes the requested flag, not whether the gallery copy succeeded.
                    result.put("savedToAlbum", mSaveToAlbum);
                    mTakePictureCallback.success(result, false);
                    // Cleared after answering so no later image answers the same call.
                    mTakePictureCallback = null;
                }
                
            } catch (Exception e) {
                // Any failure from acquiring the image through writing the file is reported on the
                // pending callback, if one is still set.
                Log.e(TAG, "保存图片失败", e);
                if (mTakePictureCallback != null) {
                    sendError(mTakePictureCallback, "保存图片失败: " + e.getMessage());
                }
            } finally {
                // Closing in finally frees the ImageReader's single slot so the next still can be
                // delivered.
                if (image != null) {
                    image.close();
                }
            }
        };
    
    /**
     * 创建图片文件
     */
    private java.io.File createImageFile() throws IOException {
        // Names use the current time in milliseconds, e.g. IMG_<millis>.jpg.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "IMG_" + timeStamp + ".jpg";

        // 使用应用专属目录
        File storageDir = context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The directory is created when missing before the File object is returned.
        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdirs();
        }

        return new java.io.File(storageDir, imageFileName);
    }

    /**
     * 保存图片到系统相册
     * 通过 MediaStore 写入，Android 10+ 额外指定相对路径并使用 IS_PENDING
     */
    private void saveToGallery(java.io.File photoFile) {
        try {
            Log.d(TAG, "saveToGallery: 开始保存到相册: " + photoFile.getAbsolutePath());

            // 准备元数据
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, photoFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            // From Android 10 the entry goes under Pictures/APICloud and stays pending, hidden
            // from other apps, until the update at the end clears IS_PENDING.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/APICloud");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }

            // 插入到 MediaStore
            Uri imageUri = context().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // insert returns null when the resolver cannot create the row; nothing is copied then.
            if (imageUri == null) {
                Log.w(TAG, "saveToGallery: 无法创建 MediaStore Uri");
                return;
            }

            // 复制文件内容
            try (java.io.FileOutputStream output = (java.io.FileOutputStream)
                     context().getContentResolver().openOutputStream(imageUri);
                 java.io.FileInputStream input = new java.io.FileInputStream(photoFile)) {

                // The file is copied in 8 KB chunks from the app's file into the MediaStore
                // stream.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
                Log.d(TAG, "saveToGallery: 图片已复制到相册: " + imageUri);
            } catch (IOException e) {
                Log.e(TAG, "saveToGallery: 复制文件失败", e);
                // 清理失败的 MediaStore 条目
                context().getContentResolver().delete(imageUri, null, null);
                // After deleting the failed entry, IS_PENDING is not cleared because the row no
                // longer exists.
                return;
            }

            // 完成插入
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The same ContentValues is reused, so it is cleared to update only IS_PENDING.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                context().getContentResolver().update(imageUri, values, null, null);
            }

            Log.d(TAG, "saveToGallery: 图片已成功添加到系统相册");

        } catch (Exception e) {
            // Failures are logged only; the capture callback still receives success for the local
            // file.
            Log.e(TAG, "saveToGallery: 保存到相册失败", e);
        }
    }
    
    /**
     * 处理点击对焦
     * 
     * @param x 点击的X坐标
     * @param y 点击的Y坐标
     */
    private void handleTapToFocus(float x, float y) {
        // Touches can arrive before the session exists; they are ignored until then.
        if (mCameraDevice == null || mCaptureSession == null || mSensorArraySize == null) {
            Log.w(TAG, "handleTapToFocus: 相机未就绪");
            return;
        }
        
        Log.d(TAG, "handleTapToFocus: 点击坐标 (" + x + ", " + y + ")");
        
        try {
            // 显示对焦动画
            showFocusViewAtPoint(x, y);
            
            // 设置对焦和曝光区域
            MeteringRectangle meteringRect = convertTapToMeteringRectangle(x, y);
            if (meteringRect == null) {
                Log.e(TAG, "handleTapToFocus: 坐标转换失败");
                if (mFocusView != null) {
                    ((Activity) context()).runOnUiThread(() -> mFocusView.focusFailed());
                }
                return;
            }
            
            // 先取消之前的对焦触发
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // The builder is shared, so the trigger value must be set before each build; this
            // capture sends CANCEL without a callback.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            
            // 设置新的对焦区域
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{meteringRect});
            // The same rectangle drives focus and exposure metering.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{meteringRect});
            
            // 设置为自动对焦模式
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 
                CaptureRequest.CONTROL_AF_MODE_AUTO);
            
            // 触发自动对焦
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 
                CaptureRequest.CONTROL_AF_TRIGGER_START);
            // START goes out once; the repeating request below carries IDLE, so the scan is not
            // restarted on every frame.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mFocusCaptureCallback, mBackgroundHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            
            // 更新预览，让对焦生效
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), 
                mFocusCaptureCallback, mBackgroundHandler);
            
        } catch (CameraAccessException e) {
            Log.e(TAG, "handleTapToFocus: 设置对焦失败", e);
            if (mFocusView != null) {
                ((Activity) context()).runOnUiThread(() -> mFocusView.focusFailed());
            }
        }
    }
    
    /**
     * 在指定坐标显示对焦视图
     * 
     * @param x 对焦点X坐标
     * @param y 对焦点Y坐标
     */
    private void showFocusViewAtPoint(float x, float y) {
        // A null FocusView means the view was never opened; no UI work is posted.
        if (mFocusView == null) {
            return;
        }
        
        Log.d(TAG, "showFocusViewAtPoint: 接收坐标 x=" + x + ", y=" + y);
        ((Activity) context()).runOnUiThread(() -> {
            // 计算对焦视图的位置（居中显示）
            int focusSize = (int) (80 * context().getResources().getDisplayMetrics().density); // 80dp
            android.widget.FrameLayout.LayoutParams params = 
                (android.widget.FrameLayout.LayoutParams) mFocusView.getLayoutParams();
            // Centres the indicator on the point by half of 80dp; at density 3.0 focusSize is 240,
            // so a tap at (540, 720) gives margins (420, 600).
            params.leftMargin = (int) (x - focusSize / 2);
            params.topMargin = (int) (y - focusSize / 2);
            Log.d(TAG, "showFocusViewAtPoint: focusSize=" + focusSize + ", leftMargin=" + params.leftMargin + ", topMargin=" + params.topMargin);
            // Setting the params again makes the new margins take effect.
            mFocusView.setLayoutParams(params);
            
            // 开始对焦动画
            mFocusView.startFocus();
        });
    }
    
    /**
     * 将 View 坐标转换为传感器坐标系（MeteringRectangle）
     * 
     * @param x View X 坐标
     * @param y View Y 坐标
     * @return MeteringRectangle 对焦区域
     */
    private MeteringRectangle convertTapToMeteringRectangle(float x, float y) {
        if (mCameraTextureView == null || mSensorArraySize == null) {
            return null;
        }
        
        int viewWidth = mCameraTextureView.getWidth();
        int viewHeight = mCameraTextureView.getHeight();
        
        // Before layout the view has zero size and division below would be meaningless.
        if (viewWidth == 0 || viewHeight == 0) {
            return null;
        }
        
        // 根据传感器方向确定 normalizedX 和 normalizedY
        float normalizedX, normalizedY;
        
        // For example, with a 90° sensor and a 1080x1440 view, a tap at (540, 360) gives
        // normalizedX = 360/1440 = 0.25 and normalizedY = 1 - 540/1080 = 0.5.
        if (mSensorOrientation == 90) {
            // 传感器方向90度 - View X轴翻转，View Y轴直接映射
            normalizedX = y / viewHeight;  // View Y → Sensor X
            normalizedY = 1.0f - (x / viewWidth);  // View X (翻转) → Sensor Y
        } else if (mSensorOrientation == 270) {
            // 传感器方向270度 - View Y轴翻转，View X轴直接映射
            normalizedX = 1.0f - (y / viewHeight);  // View Y (翻转) → Sensor X
            // At 270° the axes swap as at 90°, but the flip moves from the sensor's Y axis to its
            // X axis.
            normalizedY = x / viewWidth;  // View X → Sensor Y
        } else if (mSensorOrientation == 180) {
            // 传感器方向180度 - 双轴都翻转
            normalizedX = 1.0f - (x / viewWidth);
            normalizedY = 1.0f - (y / viewHeight);
        } else {
            // 其他传感器方向 - 直接映射
            normalizedX = x / viewWidth;
            // 0° and any other reported angle use the view axes unchanged.
            normalizedY = y / viewHeight;
        }
        
        // 转换到传感器坐标
        int sensorWidth = mSensorArraySize.width();
        int sensorHeight = mSensorArraySize.height();
        // Above 1x the preview shows only the zoom crop, so the point is placed inside it.
        Rect visible = mCurrentZoom > 1.0f ? calculateZoomCropRegion(mCurrentZoom) : new Rect(0, 0, sensorWidth, sensorHeight);
        // Continuing the example, a 4000x3000 array at 1x gives sensor point (1000, 1500).
        int sensorX = visible.left + (int) (normalizedX * visible.width());
        // Normalised positions scale into the visible crop, e.g. at zoom 2 on a 4000x3000 array
        // the crop is Rect(1000, 750, 3000, 2250) and 0.25 maps to x=1500.
        int sensorY = visible.top + (int) (normalizedY * visible.height());
        
        // 创建对焦区域（使用传感器短边的1/8作为对焦框大小）
        int minDimension = Math.min(sensorWidth, sensorHeight);
        // The metering square side is one eighth of the shorter sensor side, e.g. 3000/8=375, half
        // 187.
        int focusSize = minDimension / 8;
        int halfSize = focusSize / 2;
        
        // 确保对焦区域在传感器范围内
        int left = Math.max(0, sensorX - halfSize);
        // Clamping shrinks the square at the edges instead of shifting it, e.g. sensorX 100 with
        // half 187 gives left 0 and right 287.
        int top = Math.max(0, sensorY - halfSize);
        int right = Math.min(sensorWidth, sensorX + halfSize);
        int bottom = Math.min(sensorHeight, sensorY + halfSize);
        
        Rect rect = new Rect(left, top, right, bottom);
        
        // Weight 1000 is the maximum MeteringRectangle weight.
        Log.d(TAG, "convertTapToMeteringRectangle: View(" + x + "," + y + ") -> Sensor(" + sensorX + "," + sensorY + ") -> Rect" + rect);
        
        // 权重：1-1000（1000表示最高权重）
        return new MeteringRectangle(rect, 1000);
    }
    

    /**
     * 对焦状态回调
     * 处理对焦成功、失败、对焦中等状态
     */
    private final CameraCaptureSession.CaptureCallback mFocusCaptureCallback = 
        new CameraCaptureSession.CaptureCallback() {
        // One flag shared by every focus request through this callback: set true once a terminal
        // state is handled and reset to false only when a scanning state arrives, so later frames
        // reporting the same lock are ignored.
        private boolean mFocusCompleted = false;
        
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, 
                CaptureRequest request, TotalCaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Log.d(TAG, "onCaptureCompleted: AF状态 = " + afState);
            
            // Cameras that report no AF state are reset to continuous focus at once, without a
            // success or failure indication.
            if (afState == null) {
                if (!mFocusCompleted) {
                    mFocusCompleted = true;
                    resetFocusToDefault();
                }
                return;
            }
            
            switch (afState) {
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                // A scanning state re-arms handling of the next locked or failed result.
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    // 对焦中
                    mFocusCompleted = false;
                    Log.d(TAG, "对焦中...");
                    break;
                    
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                // Passive states come from continuous focus and do not end a tap-triggered cycle.
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    // 被动对焦状态：不影响主动对焦状态，继续保持当前状态
                    Log.d(TAG, "被动对焦状态: " + afState);
                    break;
                    
                // Locked and focused: the indicator shows success and focus returns to continuous
                // mode immediately.
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    // 对焦成功
                    if (!mFocusCompleted) {
                        mFocusCompleted = true;
                        Log.d(TAG, "对焦成功");
                        if (mFocusView != null) {
                            ((Activity) context()).runOnUiThread(() -> {
                                mFocusView.focusSuccess();
                            });
                        }
                        // 重置为连续对焦
                        resetFocusToDefault();
                    }
                    break;
                    
                // Locked but not focused: the failure indication shows and the reset is delayed
                // 500 ms on the background handler.
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    // 对焦失败
                    if (!mFocusCompleted) {
                        mFocusCompleted = true;
                        Log.d(TAG, "对焦失败");
                        if (mFocusView != null) {
                            ((Activity) context()).runOnUiThread(() -> {
                                mFocusView.focusFailed();
                            });
                        }
                        // 延迟 500ms 重置为连续对焦
                        mBackgroundHandler.postDelayed(() -> resetFocusToDefault(), 500);
                    }
                    break;
                    
                // Covers other states such as INACTIVE, resetting once while the flag is clear.
                default:
                    // 未知状态：重置对焦
                    if (!mFocusCompleted) {
                        mFocusCompleted = true;
                        Log.d(TAG, "未知AF状态: " + afState + "，重置对焦");
                        resetFocusToDefault();
                    }
                    break;
            }
        }
        
        // A failed frame ends the cycle the same way as a focus failure, but resets without delay.
        @Override
        public void onCaptureFailed(CameraCaptureSession session, 
                CaptureRequest request, CaptureFailure failure) {
            if (!mFocusCompleted) {
                mFocusCompleted = true;
                Log.e(TAG, "对焦失败: " + failure.getReason());
                if (mFocusView != null) {
                    ((Activity) context()).runOnUiThread(() -> {
                        mFocusView.focusFailed();
                    });
                }
                // 重置状态
                resetFocusToDefault();
            }
        }
    };
    
    /**
     * 重置对焦到默认状态（连续对焦）
     */
    private void resetFocusToDefault() {
        // Restores the state onConfigured set up: trigger cancelled, regions cleared, continuous
        // AF, and a repeating request with no callback.
        try {
            // Can run from a delayed post after the camera has closed; then there is nothing to
            // reset.
            if (mPreviewRequestBuilder == null || mCaptureSession == null) {
                return;
            }
            
            // 取消 AF 触发
            mPreviewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
            );
            
            // 单次 capture 让取消生效
            mCaptureSession.capture(mPreviewRequestBuilder.build(), 
                null, mBackgroundHandler);
            // The repeating request goes back to IDLE, so the cancel is not sent on every frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            
            // 清空手动对焦区域
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
            // Setting a key to null removes it from the request, so the camera's default metering
            // applies again.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, null);
            
            // 使用连续对焦
            mPreviewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            );
            
            // 更新 repeating request
            updatePreview();
            
        } catch (CameraAccessException e) {
            // A failure leaves the builder partly updated, since the fields were changed before
            // the capture threw.
            Log.e(TAG, "resetFocusToDefault: 重置对焦失败", e);
        }
    }
    
    /**
     * 发送错误回调
     */
    private void sendError(UZModuleContext moduleContext, String message) {
        // Unlike errorCallback, this answers the given context whichever callback is currently
        // stored.
        JSONObject result = new JSONObject();
        try {
            result.put("status", false);
            result.put("message", message);
            moduleContext.error(result, false);
        } catch (JSONException e) {
            Log.e(TAG, "JSON 错误", e);
        }
    }
    
    @Override
    protected void onClean() {
        Log.d(TAG, "onClean 被调用");
        // Same teardown order as jsmethod_closeCameraView: camera objects first, then the thread,
        // then the view.
        closeCamera();
        stopBackgroundThread();
        if (mCameraContainer != null) {
            removeViewFromCurWindow(mCameraContainer);
            mCameraContainer = null;
        }
        // Both stored callbacks are dropped so no later image or activity result is delivered to a
        // stale JS context.
        mTakePictureCallback = null;
        mOpenCameraCallback = null;
    }
}
