/*
 * Robolectric tests that drive the portrait camera module through its jsmethod_ entry points, read
 * each answer back through Page, and inspect private fields by reflection. setUp builds a fresh
 * Page and module for each test. Tests that need a live preview go through open(), which returns
 * only once a capture session field is set. Preview state is read by building the module's current
 * request builder, and still captures are seen through the RecordingSession shadow. Later tests
 * start CameraActivity and PhotoPreviewActivity directly and pass results between them by hand;
 * the last test checks FocusView's paint colour in each state.
 */
package com.cynelor.customcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.providers.media.MediaProvider;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import example.CameraSessionStandIn;
import example.ExampleHost;
import example.JpegImageStandIn;
import support.Page;

@RunWith(RobolectricTestRunner.class)
public class APICustomCameraTest {

    /**
     * Resolved against the test run's working directory; the tests compare this absolute string
     * with the guideImagePath extra that comes back.
     */
    private static final String GUIDE = new File("example/widget/image/guide.png").getAbsolutePath();

    private Page page;
    private APICustomCamera module;

    @Before
    public void setUp() {
        // Runs before Page and the module are built, so this host state is in place for every
        // test, including those that never open the camera.
        ExampleHost.registerBackCamera(RuntimeEnvironment.getApplication());
        page = new Page();
        module = new APICustomCamera(page.webView);
    }

    /** Runs the main looper and background threads until the field is set (bounded). */
    public static void waitFor(Object owner, String field) throws InterruptedException {
        // Polls at most 150 times with a 20 ms sleep, so a field that is never set fails after
        // roughly three seconds instead of hanging. Idling the main looper on each pass lets
        // callbacks posted there run, while background threads progress during the sleep.
        for (int i = 0; i < 150 && ReflectionHelpers.getField(owner, field) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The field name is the failure message, so a timeout names the field that stayed null.
        assertNotNull(field, ReflectionHelpers.getField(owner, field));
    }

    private JSONObject open() throws Exception {
        // A 300 by 400 preview at the origin with a 4:3 ratio; openAndCloseCameraView checks that
        // the added view takes the height of 400.
        UZModuleContext context = page.call("{\"x\": 0, \"y\": 0, \"w\": 300, \"h\": 400, \"aspectRatio\": \"4:3\"}");
        module.jsmethod_openCameraView(context);
        // Called after openCameraView has added its views to the web view.
        ExampleHost.makeSurfacesAvailable(page.webView);
        // Tests that read preview() rely on this wait, because the builder is only usable once a
        // session exists.
        waitFor(module, "mCaptureSession");
        return Page.success(context);
    }

    /**
     * Invokes jsmethod_<method> by reflection so loops can call entry points by name; a misspelt
     * name fails with NoSuchMethodException. The success flag picks whether the success answer or
     * the error answer is read from the context.
     */
    private JSONObject call(String method, String params, boolean success) throws Exception {
        UZModuleContext context = page.call(params);
        APICustomCamera.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return success ? Page.success(context) : Page.error(context);
    }

    /** The camera session stand-in, keeping each one-shot request. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends CameraSessionStandIn {
        /**
         * Static and shared by every test in the run; the still-capture test reads only the last
         * entry, so entries from earlier tests do not affect it.
         */
        public static final List<CaptureRequest> CAPTURED = new ArrayList<>();

        /**
         * Only one-shot captures pass through capture(); repeating preview requests go through the
         * session's repeating call and are not kept here.
         */
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            // Kept before delegating, so the request is recorded even if super.capture throws.
            CAPTURED.add(request);
            return super.capture(request, callback, handler);
        }
    }

    /**
     * Builds a snapshot of whatever the module has set on the builder so far, which is how tests
     * read focus, flash and crop keys without a real frame.
     */
    private CaptureRequest preview() {
        return ((CaptureRequest.Builder) ReflectionHelpers.getField(module, "mPreviewRequestBuilder")).build();
    }

    @Test
    public void takePictureOpensTheCameraScreenAndAnswersThePath() throws Exception {
        UZModuleContext context = page.call("{\"guideImagePath\": \"" + GUIDE + "\"}");
        module.jsmethod_takePicture(context);
        // The module starts CameraActivity for a result; the shadow returns the intent and request
        // code it was started with.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(GUIDE, started.intent.getStringExtra("guideImagePath"));
        // The result goes to the web view with the same request code, as the system would deliver
        // it; the path is only echoed back in the answer.
        page.webView.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("imagePath", "/p/IMG_1.jpg"));
        JSONObject answer = Page.success(context);
        assertTrue(answer.getBoolean("status"));
        assertEquals("/p/IMG_1.jpg", answer.getString("path"));
    }

    @Test
    public void takePictureCancelled() throws Exception {
        UZModuleContext context = page.call("{}");
        module.jsmethod_takePicture(context);
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // With no guide in the params, the intent carries no extra at all rather than an empty
        // one.
        assertFalse(started.intent.hasExtra("guideImagePath"));
        // A cancelled result carries null data, and the module answers with the error message
        // instead of success.
        page.webView.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("用户取消拍照", Page.error(context).getString("message"));
    }

    @Test
    public void openAndCloseCameraView() throws Exception {
        assertTrue(open().getBoolean("status"));
        // One child: the camera view container added to the web view.
        assertEquals(1, page.webView.getChildCount());
        assertEquals(400, page.webView.getChildAt(0).getLayoutParams().height);
        // A second open while the camera is open answers success with a distinct message instead
        // of an error.
        assertEquals("相机已打开", call("openCameraView", "{}", true).getString("message"));
        assertTrue(call("closeCameraView", "{}", true).getBoolean("status"));
        assertEquals(0, page.webView.getChildCount());
        // Closing releases the device as well as removing the view.
        assertNull(ReflectionHelpers.getField(module, "mCameraDevice"));
    }

    @Test
    public void callsBeforeTheCameraIsOpen() throws Exception {
        // Each of these four answers the same not-open error when nothing has been opened.
        for (String method : new String[]{"setZoom", "setFocusMode", "setFocusRegion", "takePictureFromView"}) {
            assertEquals(method, "相机未打开", call(method, "{}", false).getString("message"));
        }
        // setFocusBox checks the view rather than the camera, so it has its own message.
        assertEquals("相机视图未打开", call("setFocusBox", "{}", false).getString("message"));
        // getMaxZoom succeeds before opening and reports 1.0; the opened camera reports 8.0.
        assertEquals(1.0, call("getMaxZoom", "{}", true).getDouble("maxZoom"), 0);
        // Opened, but the capture session not configured yet
        open();
        // Clearing only the session, while the device stays open, shows that takePictureFromView
        // needs a configured session, not just an open camera.
        ReflectionHelpers.setField(module, "mCaptureSession", null);
        assertEquals("相机未打开", call("takePictureFromView", "{}", false).getString("message"));
    }

    @Test
    @Config(shadows = {RecordingSession.class, JpegImageStandIn.class})
    public void takePictureFromViewSavesThePhotoAndItsGalleryCopy() throws Exception {
        // Registers MediaProvider under the media authority, so inserting the gallery copy has a
        // provider to reach.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        open();
        // The torch is turned on before the shot, so the recorded still request can be checked for
        // it.
        call("setFlashlight", "{\"flashlight\": 1}", true);
        UZModuleContext context = page.call("{\"saveToAlbum\": true}");
        module.jsmethod_takePictureFromView(context);
        JSONObject answer = Page.success(context);
        // The torch stays on for the still
        CaptureRequest still = RecordingSession.CAPTURED.get(RecordingSession.CAPTURED.size() - 1);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) still.get(CaptureRequest.FLASH_MODE));
        // The answer's path is a real file whose parent directory has the public pictures
        // directory name.
        File photo = new File(answer.getString("path"));
        assertEquals(Environment.DIRECTORY_PICTURES, photo.getParentFile().getName());
        // The file name must be IMG_ followed by digits and .jpg; the name is the failure message.
        assertTrue(photo.getName(), photo.getName().matches("IMG_\\d+\\.jpg"));
        assertTrue(answer.getBoolean("savedToAlbum"));
        // Queries the provider registered above; its first row is the copy inserted because
        // saveToAlbum was true.
        try (Cursor copy = page.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "width", "height"}, null, null, null)) {
            assertTrue(copy.moveToFirst());
            // The copy keeps the photo's file name, in a subfolder of Pictures.
            assertTrue(copy.getString(0), copy.getString(0).endsWith("/Pictures/APICloud/" + photo.getName()));
            // The 4:3 crop of the portrait shot
            assertEquals(3 * copy.getInt(1), 4 * copy.getInt(2));
        }
    }

    @Test
    public void focusModeRegionAndBox() throws Exception {
        open();
        // The manual mode turns autofocus off in the repeating request.
        call("setFocusMode", "{\"mode\": \"manual\"}", true);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) preview().get(CaptureRequest.CONTROL_AF_MODE));
        // An unrecognised mode falls back to AF_MODE_AUTO instead of failing.
        call("setFocusMode", "{\"mode\": \"other\"}", true);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) preview().get(CaptureRequest.CONTROL_AF_MODE));
        call("setFocusRegion", "{\"x\": 50, \"y\": 80}", true);
        // START went out once; the repeating preview does not restart the scan on every frame
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview().get(CaptureRequest.CONTROL_AF_TRIGGER));
        // A single metering region is set for the single point.
        assertEquals(1, preview().get(CaptureRequest.CONTROL_AF_REGIONS).length);
        // Child 0 of the container is the texture view and child 1 is the focus box.
        View focus = ((ViewGroup) page.webView.getChildAt(0)).getChildAt(1);
        // Hiding sets GONE rather than INVISIBLE, so the box also gives up its layout space.
        call("setFocusBox", "{\"show\": false}", true);
        assertEquals(View.GONE, focus.getVisibility());
        call("setFocusBox", "{\"show\": true, \"x\": 50, \"y\": 80}", true);
        assertEquals(View.VISIBLE, focus.getVisibility());
    }

    @Test
    @Config(shadows = {CameraSessionStandIn.class, JpegImageStandIn.class})
    public void tapToFocus() throws Exception {
        open();
        View texture = ((ViewGroup) page.webView.getChildAt(0)).getChildAt(0);
        View focus = ((ViewGroup) page.webView.getChildAt(0)).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (100, 100) starts tap focus; no ACTION_UP is sent, so the box
        // must appear on the down event alone.
        texture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The box shows synchronously, before any looper has run.
        assertEquals(View.VISIBLE, focus.getVisibility());
        // Waits up to 100 passes of 20 ms for the module to log its focus-success message.
        for (int i = 0; i < 100 && !focused(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(focused());
        // Back to continuous focus, with the repeating request no longer cancelling it each frame
        for (int i = 0; i < 100 && preview().get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE; i++) {
            Thread.sleep(20);
        }
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview().get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    private static boolean focused() {
        // Matches on the module's log tag and on exact message text. ShadowLog keeps entries for
        // the whole test, so once this turns true it stays true.
        return ShadowLog.getLogsForTag("APICustomCamera").stream().anyMatch(item -> item.msg.equals("对焦成功"));
    }

    @Test
    public void flashlightIsKeptWhileClosedAndAppliedOnOpen() throws Exception {
        // Setting the flash with the camera closed answers ret 0, and getFlashlight reports the
        // kept value.
        assertEquals(0, call("setFlashlight", "{\"flashlight\": 1}", true).getInt("ret"));
        assertEquals(1, call("getFlashlight", "{}", true).getInt("flashlight"));
        open();
        // The kept value reaches the preview request when the camera opens.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview().get(CaptureRequest.FLASH_MODE));
        call("setFlashlight", "{\"flashlight\": 0}", true);
        // While the camera is open, a change applies to the preview at once.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) preview().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void zoomIsClampedToTheDeviceLimit() throws Exception {
        open();
        assertEquals(8.0, call("getMaxZoom", "{}", true).getDouble("maxZoom"), 0);
        assertEquals(2.0, call("setZoom", "{\"zoom\": 2}", true).getDouble("zoom"), 0);
        // The crop is centred in a 4000 by 3000 area. At zoom 2 it is 2000 by 1500, so left =
        // (4000 - 2000) / 2 = 1000, top = (3000 - 1500) / 2 = 750, right = 1000 + 2000 = 3000 and
        // bottom = 750 + 1500 = 2250.
        assertEquals(new Rect(1000, 750, 3000, 2250), preview().get(CaptureRequest.SCALER_CROP_REGION));
        // 99 is clamped down to the maximum of 8.0 and 0.5 up to 1.0; the answer reports the
        // clamped zoom, not the requested one.
        assertEquals(8.0, call("setZoom", "{\"zoom\": 99}", true).getDouble("zoom"), 0);
        assertEquals(1.0, call("setZoom", "{\"zoom\": 0.5}", true).getDouble("zoom"), 0);
    }

    @Test
    public void onCleanClosesTheCameraAndRemovesTheView() throws Exception {
        open();
        // Destroying the web view alone, with no closeCameraView call, removes the camera view and
        // releases the device.
        page.webView.destroy();
        assertEquals(0, page.webView.getChildCount());
        assertNull(ReflectionHelpers.getField(module, "mCameraDevice"));
    }

    @Test
    @Config(shadows = {CameraSessionStandIn.class, JpegImageStandIn.class})
    public void cameraScreenShootsAndHandsBackTheConfirmedPhoto() throws Exception {
        // Taken through create, start and resume, with a guide path given.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("guideImagePath", GUIDE)).setup();
        CameraActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_image).getVisibility());
        // The activity's views live under its decor view, which is passed in place of the web
        // view.
        ExampleHost.makeSurfacesAvailable(activity.getWindow().getDecorView());
        waitFor(activity, "mCaptureSession");
        // Pausing releases the camera; resuming must reopen it, so a new session is awaited.
        controller.pause();
        assertNull(ReflectionHelpers.getField(activity, "mCameraDevice"));
        controller.resume();
        waitFor(activity, "mCaptureSession");

        // The shutter saves the photo and then starts the preview screen; the loop allows up to
        // 250 passes of 20 ms for that start.
        activity.findViewById(R.id.btn_shutter).performClick();
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 250 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(PhotoPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        File photo = new File(started.intent.getStringExtra("imagePath"));
        // The photo file already exists when the preview screen is started.
        assertTrue(photo.getName(), photo.getName().matches("IMG_\\d+\\.jpg") && photo.exists());

        // A cancelled preview result, as retake gives, leaves the camera screen open for another
        // shot.
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // Built from the very intent the camera screen sent, so it shows the same file.
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, started.intent).setup().get();
        preview.findViewById(R.id.btn_confirm).performClick();
        // The preview's result code and intent are handed back by hand, as the framework would
        // deliver them.
        shadowOf(activity).callOnActivityResult(started.requestCode, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(photo.getPath(), shadowOf(activity).getResultIntent().getStringExtra("imagePath"));
    }

    @Test
    public void cameraScreenWithoutGuideCancelsOnBack() {
        // With no extras the guide image is GONE.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.guide_image).getVisibility());
        // Clicking the shutter with no surfaces made available must not throw.
        activity.findViewById(R.id.btn_shutter).performClick();
        // Back finishes the screen with RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Full setup runs onCreate, so the returned activity has either loaded the image or started
     * finishing.
     */
    private PhotoPreviewActivity preview(File photo) {
        return Robolectric.buildActivity(PhotoPreviewActivity.class,
                new Intent().putExtra("imagePath", photo.getPath())).setup().get();
    }

    private File photo() throws Exception {
        // The name is fixed, and Files.copy does not replace an existing file, so a second call in
        // one test works only if the first file was deleted.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_1.jpg");
        Files.copy(new File("example/widget/image/small.jpg").toPath(), photo.toPath());
        return photo;
    }

    @Test
    public void previewConfirmKeepsThePhoto() throws Exception {
        File photo = photo();
        PhotoPreviewActivity activity = preview(photo);
        // Confirm answers RESULT_OK with the same path and leaves the file in place.
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(photo.getPath(), shadowOf(activity).getResultIntent().getStringExtra("imagePath"));
        assertTrue(photo.exists());
        // A full-size camera photo is shown sampled down to the screen
        Bitmap large = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream output = new FileOutputStream(photo)) {
            large.compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ImageView shown = preview(photo).findViewById(R.id.preview_image_view);
        // A shown width of at most 1000 proves that the full 4000-pixel width was not decoded.
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() <= 1000);
    }

    @Test
    public void previewRetakeAndBackDeleteThePhoto() throws Exception {
        File photo = photo();
        PhotoPreviewActivity activity = preview(photo);
        // Retake answers RESULT_CANCELED and deletes the file.
        activity.findViewById(R.id.btn_retake).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(photo.exists());
        // This second photo() call succeeds only because retake removed the earlier copy; Back
        // then deletes the new copy too.
        PhotoPreviewActivity back = preview(photo());
        back.onBackPressed();
        assertFalse(photo.exists());
        // A path with no file behind it makes the preview finish at once.
        assertTrue(preview(new File("/no/such.jpg")).isFinishing());
    }

    @Test
    public void focusViewStates() {
        FocusView view = new FocusView(page.activity);
        // The paint the view draws with, read by reflection so its colour can be checked after
        // each draw.
        Paint paint = ReflectionHelpers.getField(view, "mPaint");
        // A 10 by 10 bitmap gives draw a real target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Each state is drawn before its colour is checked, since the colour is read off the paint
        // after drawing.
        view.startFocus();
        view.draw(canvas);
        // Masking with 0xFFFFFF drops the alpha byte, so only RGB is compared.
        assertEquals(0xFFEB3B, paint.getColor() & 0xFFFFFF);
        view.focusSuccess();
        view.draw(canvas);
        assertEquals(0x4CAF50, paint.getColor() & 0xFFFFFF);
        view.focusFailed();
        view.draw(canvas);
        assertEquals(0xF44336, paint.getColor() & 0xFFFFFF);
        view.hide();
        assertEquals(View.GONE, view.getVisibility());
    }
}
