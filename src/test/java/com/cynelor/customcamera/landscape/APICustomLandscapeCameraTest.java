/*
 * Robolectric tests for the landscape camera module. They use the same Page harness and the
 * portrait test's waitFor. setUp adds an accelerometer to the shadow sensor manager and tilt()
 * feeds it readings, because taking a still from the view depends on how the phone is held. The
 * tests cover the camera and preview screens, opening and closing with a delayed retry after an
 * error, focus region mapping and a focus lock acted on once, flash, zoom clamping, and teardown
 * when the web view is destroyed.
 */
package com.cynelor.customcamera.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cynelor.customcamera.APICustomCameraTest;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

import example.CameraSessionStandIn;
import example.ExampleHost;
import example.JpegImageStandIn;
import support.Page;

@RunWith(RobolectricTestRunner.class)
public class APICustomLandscapeCameraTest {

    private Page page;
    private SensorManager sensors;
    private APICustomLandscapeCamera module;

    @Before
    public void setUp() {
        ExampleHost.registerBackCamera(RuntimeEnvironment.getApplication());
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the module is built, so it is present for any lookup
        // the module makes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        page = new Page();
        module = new APICustomLandscapeCamera(page.webView);
    }

    private JSONObject open() throws Exception {
        // No x or y is given; 400 by 300 with a 16:9 ratio, and the still taken later is checked
        // for 16:9.
        UZModuleContext context = page.call("{\"w\": 400, \"h\": 300, \"aspectRatio\": \"16:9\"}");
        module.jsmethod_openCameraView(context);
        ExampleHost.makeSurfacesAvailable(page.webView);
        // Reuses the portrait test's bounded wait.
        APICustomCameraTest.waitFor(module, "mCaptureSession");
        return Page.success(context);
    }

    private JSONObject call(String method, String params, boolean success) throws Exception {
        UZModuleContext context = page.call(params);
        APICustomLandscapeCamera.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return success ? Page.success(context) : Page.error(context);
    }

    private CaptureRequest preview() {
        return ((CaptureRequest.Builder) ReflectionHelpers.getField(module, "mPreviewRequestBuilder")).build();
    }

    private void tilt(float x, float y) {
        // Sends the same reading ten times, each with a new timestamp. (0, 9.8) puts gravity on
        // the y axis, with the phone upright; (9.8, 0) puts it on the x axis, with the phone on
        // its side.
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{x, y, 0}).setTimestamp(System.nanoTime()).build());
        }
    }

    @Test
    public void takePictureOpensTheLandscapeScreenAndAnswersThePath() throws Exception {
        // Only the started activity class and the answered path are checked, so the guide path is
        // just a placeholder.
        UZModuleContext context = page.call("{\"guideImagePath\": \"/g.png\"}");
        module.jsmethod_takePicture(context);
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(LandscapeCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        page.webView.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("imagePath", "/p/a.jpg"));
        assertEquals("/p/a.jpg", Page.success(context).getString("path"));

        // A second call shows that a cancelled result answers the cancel error.
        UZModuleContext cancelled = page.call("{}");
        module.jsmethod_takePicture(cancelled);
        page.webView.onActivityResult(shadowOf(page.activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        assertEquals("用户取消拍照", Page.error(cancelled).getString("message"));
    }

    @Test
    public void landscapeScreenOpensTheLandscapePreview() throws Exception {
        LandscapeCameraActivity activity = Robolectric.buildActivity(LandscapeCameraActivity.class).setup().get();
        // previewActivityClass decides which preview screen the camera screen starts.
        assertEquals(LandscapePhotoPreviewActivity.class, activity.previewActivityClass());
        File photo = new File(activity.getFilesDir(), "IMG_2.jpg");
        // The example JPEG is copied in, so the preview has a real image to load.
        Files.copy(new File("example/widget/image/small.jpg").toPath(), photo.toPath());
        LandscapePhotoPreviewActivity preview = Robolectric.buildActivity(LandscapePhotoPreviewActivity.class,
                new Intent().putExtra("imagePath", photo.getPath())).setup().get();
        preview.findViewById(R.id.btn_confirm).performClick();
        assertEquals(photo.getPath(), shadowOf(preview).getResultIntent().getStringExtra("imagePath"));
    }

    @Test
    public void openAndCloseCameraView() throws Exception {
        assertTrue(open().getBoolean("status"));
        assertEquals(1, page.webView.getChildCount());
        // A second open while the camera is open answers success with the already-open message.
        assertEquals("相机已打开", call("openCameraView", "{}", true).getString("message"));
        call("closeCameraView", "{}", true);
        assertEquals(0, page.webView.getChildCount());
        assertNull(ReflectionHelpers.getField(module, "mCameraDevice"));
        // A camera error's retry, due a second later, finds the view closed
        open();
        // The error is raised directly on the module's state callback, with a null device.
        ReflectionHelpers.<CameraDevice.StateCallback>getField(module, "mStateCallback").onError(null, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        call("closeCameraView", "{}", true);
        // Advances the main looper clock by one second, so the delayed retry runs now; after the
        // close it must not reopen the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ReflectionHelpers.getField(module, "mCameraDevice"));
    }

    @Test
    @Config(shadows = {CameraSessionStandIn.class, JpegImageStandIn.class})
    public void takePictureFromViewOnlyWhenHeldLandscape() throws Exception {
        // Before opening and before any sensor reading, the orientation check answers first.
        assertEquals("请将手机横屏后再拍照", call("takePictureFromView", "{}", false).getString("message"));
        open();
        // Upright, the still is refused.
        tilt(0, 9.8f);
        assertEquals("请将手机横屏后再拍照", call("takePictureFromView", "{}", false).getString("message"));
        tilt(9.8f, 0);
        // Held landscape, the still is a landscape 16:9 crop
        BitmapFactory.Options still = new BitmapFactory.Options();
        // Decodes only the size, not the pixels.
        still.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(call("takePictureFromView", "{}", true).getString("path"), still);
        assertEquals(9 * still.outWidth, 16 * still.outHeight);
        // Opened, but the capture session not configured yet
        ReflectionHelpers.setField(module, "mCaptureSession", null);
        // The not-open check comes after the orientation check, which passes here because the last
        // reading was landscape.
        assertEquals("相机未打开", call("takePictureFromView", "{}", false).getString("message"));
        call("closeCameraView", "{}", true);
        // After closing, the same not-open message is given.
        assertEquals("相机未打开", call("takePictureFromView", "{}", false).getString("message"));
    }

    @Test
    public void focusModeRegionAndBox() throws Exception {
        // Setting the focus mode before opening is refused.
        assertEquals("相机未打开", call("setFocusMode", "{}", false).getString("message"));
        open();
        call("setFocusMode", "{\"mode\": \"continuous\"}", true);
        // Continuous mode maps to CONTINUOUS_PICTURE.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) preview().get(CaptureRequest.CONTROL_AF_MODE));
        // With a 4000 by 3000 area, 50 × 4000 / 320 = 625 and 80 × 3000 / 300 = 800. The region is
        // a square of side 374 around that point: 625 - 187 = 438, 625 + 187 = 812, 800 - 187 =
        // 613 and 800 + 187 = 987.
        call("setFocusRegion", "{\"x\": 50, \"y\": 80}", true);
        // Held landscape, the 90° sensor's axes are the view's: (50, 80) of 320x300 is (625, 800)
        assertEquals(new Rect(438, 613, 812, 987), preview().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        // A lock reported on every frame is acted on once
        CameraCaptureSession.CaptureCallback afCallback = ReflectionHelpers.getField(module, "mFocusCaptureCallback");
        // A capture result whose AF state is set to FOCUSED_LOCKED through its shadow.
        TotalCaptureResult locked = ShadowTotalCaptureResult.newTotalCaptureResult();
        ((ShadowCaptureResult) Shadow.extract(locked)).set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        for (int i = 0; i < 3; i++) {
            // The same locked result is delivered three times, with a null session and the current
            // preview request.
            afCallback.onCaptureCompleted(null, preview(), locked);
        }
        // The success message is counted under the same log tag the portrait module uses, and must
        // appear once.
        assertEquals(1, ShadowLog.getLogsForTag("APICustomCamera").stream().filter(item -> item.msg.equals("对焦成功")).count());
        View focus = ((ViewGroup) page.webView.getChildAt(0)).getChildAt(1);
        // Show without coordinates still makes the box visible.
        call("setFocusBox", "{\"show\": true}", true);
        assertEquals(View.VISIBLE, focus.getVisibility());
        call("setFocusBox", "{\"show\": false}", true);
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void flashlightIsKeptWhileClosedAndAppliedOnOpen() throws Exception {
        // Set while closed, the value is kept for getFlashlight and for the preview on open.
        call("setFlashlight", "{\"flashlight\": 1}", true);
        assertEquals(1, call("getFlashlight", "{}", true).getInt("flashlight"));
        open();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void zoomIsClampedToTheDeviceLimit() throws Exception {
        // setZoom before opening is refused.
        assertEquals("相机未打开", call("setZoom", "{\"zoom\": 2}", false).getString("message"));
        open();
        assertEquals(8.0, call("getMaxZoom", "{}", true).getDouble("maxZoom"), 0);
        assertEquals(2.0, call("setZoom", "{\"zoom\": 2}", true).getDouble("zoom"), 0);
        assertEquals(8.0, call("setZoom", "{\"zoom\": 99}", true).getDouble("zoom"), 0);
        // 0 is clamped up to 1.0.
        assertEquals(1.0, call("setZoom", "{\"zoom\": 0}", true).getDouble("zoom"), 0);
    }

    @Test
    public void onCleanClosesTheCameraAndRemovesTheView() throws Exception {
        open();
        // Destroying the web view removes the camera view and leaves mLifecycleRegistered false.
        page.webView.destroy();
        assertEquals(0, page.webView.getChildCount());
        assertFalse((boolean) ReflectionHelpers.getField(module, "mLifecycleRegistered"));
    }
}
