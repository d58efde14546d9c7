/*
 * Robolectric test that plays a text file of module calls and user actions against a simulated
 * device. run first sets up the OS side: a media provider, one back camera, an accelerometer and
 * every requested permission granted. It then builds a page activity holding a UZWebView whose
 * host hook prints and counts each answer, and reads modules.json and runs the declared delegates.
 * Each file line then goes through step, the current tilt is resent, and settle pumps the main
 * looper and follows started activities until answers and open screens stop changing. Started
 * screens form a stack, and each result returns to the screen below or, from the last one, to the
 * web view.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the engine's part (a page holding the UZWebView, the module declarations, the
 * delegates, script calls) and the OS's and the user's where Robolectric lacks them, for one calls
 * file: example/run CALLS [WIDGET].
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraSessionStandIn.class, JpegImageStandIn.class})
public class ExampleHost {

    // A call line is name.method(params) with nothing around it; the greedy last group keeps inner
    // parentheses, so mod.open({"a":"(x)"}) yields mod, open and {"a":"(x)"}.
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
    // Only log entries with one of these tags are echoed by printStandInLogs.
    private static final String[] STAND_IN_TAGS = {"QtAnalytics"};

    /** An open screen of the project's own, and who waits for its result. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        /**
         * The request code the starting activity used, which routes this screen's result back when
         * it closes.
         */
        int requestCode;
    }

    // Top of the stack is the screen in front; when empty, the page with the web view is in front.
    private final Deque<Screen> screens = new ArrayDeque<>();
    // Created on the first call to each name and reused after, so a module keeps its state across
    // lines.
    private final Map<String, UZModule> modules = new HashMap<>();
    private final Map<String, String> classes = new HashMap<>();
    private ActivityController<Activity> page;
    private UZWebView webView;
    private MediaProvider mediaStore;
    // Request code of the open system picker, set by followScreens and cleared once a pick or
    // cancel line answers it; null while none is open.
    private Integer pickerRequest;
    // Null until the first tilt line; after that the last tilt is resent after every line.
    private float[] tilt;
    private int answers;
    // Index of the next ShadowLog entry to check, kept across rounds so each entry prints at most
    // once.
    private int logs;

    @Test
    public void run() throws Exception {
        String example = new File("example").getAbsolutePath();
        // System properties choose the calls file and the widget directory, with defaults under
        // example/.
        File calls = new File(System.getProperty("example.calls", "example/calls/photoPicker.txt"));
        String widget = new File(System.getProperty("example.widget", "example/widget")).getAbsolutePath();
        Application app = RuntimeEnvironment.getApplication();

        // The OS: the media store, a back camera (with the camera stand-in), an accelerometer, and the user tapping Allow
        mediaStore = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Registered before the page exists, so the camera list already holds id 0 when the first
        // call runs.
        registerBackCamera(app);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // All permissions the manifest requests are granted up front; revoke later denies this
        // same set.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        // The engine: the page, the declarations, the delegates
        page = Robolectric.buildActivity(Activity.class).setup();
        AppInfo appInfo = new AppInfo(new UZWidgetInfo(widget, app.getFilesDir().getPath()));
        webView = new UZWebView(page.get(), appInfo);
        // Each answer is printed as its method and line and counted, which is what settle watches
        // for progress.
        webView.host = (method, line) -> {
            System.out.println(method + " " + line);
            answers++;
        };
        page.get().setContentView(webView);
        // modules.json is an array of objects with name, class and an optional delegate; a
        // repeated name keeps the last class.
        JSONArray declarations = new JSONArray(new String(Files.readAllBytes(new File(example, "modules.json").toPath())));
        for (int i = 0; i < declarations.length(); i++) {
            JSONObject declaration = declarations.getJSONObject(i);
            classes.put(declaration.getString("name"), declaration.getString("class"));
            // Each delegate is built with its no-argument constructor and gets onApplicationCreate
            // once, before any call line runs.
            if (declaration.has("delegate")) {
                ((ApplicationDelegate) Class.forName(declaration.getString("delegate")).getDeclaredConstructor()
                        .newInstance()).onApplicationCreate(app, appInfo);
            }
        }

        for (String line : Files.readAllLines(calls.toPath())) {
            // $EXAMPLE expands to the example directory's absolute path so lines can name files
            // inside it; blank lines and # lines are skipped.
            line = line.trim().replace("$EXAMPLE", example);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            step(line, app, permissions);
            // As a held phone's accelerometer does, the last tilt keeps reaching every listener
            for (int i = 0; tilt != null && i < 10; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(tilt).setTimestamp(System.nanoTime()).build());
            }
            settle();
        }
        webView.destroy();
        page.pause().stop().destroy();
        System.out.println("page closed");
    }

    // A call line is tried first; otherwise the first word names a command and the rest of the
    // line is its argument, which every command except back and revoke reads.
    private void step(String line, Application app, String[] permissions) throws Exception {
        String[] words = line.split("\\s+", 2);
        Matcher call = CALL.matcher(line);
        if (call.matches()) {
            call(call.group(1), call.group(2), call.group(3));
        } else if (words[0].equals("media")) {
            // media <path> adds the file to the media provider so later queries can find it.
            mediaStore.scan(new File(words[1]));
        } else if (words[0].equals("pick") || words[0].equals("cancel")) {
            // pick <uri> answers the pending picker with RESULT_OK and the uri as data, cancel
            // with RESULT_CANCELED and null data, both under the picker's request code.
            Intent data = words[0].equals("pick") ? new Intent().setData(Uri.parse(words[1])) : null;
            webView.onActivityResult(pickerRequest, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            pickerRequest = null;
        } else if (words[0].equals("click")) {
            Activity top = screens.peek().controller.get();
            // click <name> looks up the view id by resource name in the front screen's package, so
            // a screen must be open.
            top.findViewById(top.getResources().getIdentifier(words[1], "id", top.getPackageName())).performClick();
        } else if (words[0].equals("back")) {
            screens.peek().controller.get().onBackPressed();
        } else if (words[0].equals("tap")) {
            String[] point = words[1].split("\\s+");
            long now = SystemClock.uptimeMillis();
            // tap x y sends DOWN then UP at one instant and point, so the web view sees a tap with
            // no movement.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                        Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0));
            }
        } else if (words[0].equals("tilt")) {
            // landscape puts gravity, 9.8, on the x axis; any other word puts it on the y axis as
            // a phone held upright.
            tilt = words[1].equals("landscape") ? new float[]{9.8f, 0, 0} : new float[]{0, 9.8f, 0};
        } else if (words[0].equals("revoke")) {
            shadowOf(app).denyPermissions(permissions);
        } else {
            System.out.println("unknown line: " + line);
        }
    }

    private void call(String name, String method, String params) throws Exception {
        UZModule module = modules.get(name);
        if (module == null) {
            // The class named in modules.json needs a public constructor taking the UZWebView.
            module = (UZModule) Class.forName(classes.get(name)).getConstructor(UZWebView.class).newInstance(webView);
            modules.put(name, module);
        }
        // Empty parentheses give an empty JSONObject; any other text must parse as a JSON object.
        UZModuleContext context = new UZModuleContext(name + "." + method,
                params.isEmpty() ? new JSONObject() : new JSONObject(params), webView);
        try {
            // The target is a public jsmethod_<method>(UZModuleContext); if none exists, the
            // NoSuchMethodException is not caught here and ends the run.
            Object result = module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
            if (result instanceof ModuleResult) {
                System.out.println(name + "." + method + " return " + result);
            }
        } catch (InvocationTargetException e) {
            // An exception thrown inside the module method arrives wrapped; its cause is printed
            // and the run goes on.
            System.out.println(name + "." + method + " threw " + e.getCause());
        }
    }

    /** Lets the main looper and background work run until nothing new comes (bounded). */
    private void settle() throws Exception {
        int quiet = 0;
        // At most 200 rounds of a 20 ms sleep, about 4 s in all; it stops early after 15 quiet
        // rounds in a row, about 300 ms with nothing new.
        for (int round = 0; round < 200 && quiet < 15; round++) {
            int before = answers + screens.size();
            // Runs every due main-looper task, including runOnUiThread work posted from camera
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            followScreens();
            // Repeated each round so a TextureView attached by a later task still gets its
            // surface.
            makeSurfacesAvailable(webView);
            if (!screens.isEmpty()) {
                makeSurfacesAvailable(screens.peek().controller.get().getWindow().getDecorView());
            }
            printStandInLogs();
            // A change in answers or screens, or a running background thread, resets the quiet
            // count to zero.
            quiet = answers + screens.size() == before && !backgroundBusy() ? quiet + 1 : 0;
            // The sleep gives real background threads time to work, since idling the main looper
            // does not run them.
            Thread.sleep(20);
        }
    }

    /** Whether a background thread (a camera's, say) is still at work. */
    private static boolean backgroundBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only a HandlerThread in RUNNABLE state counts; one blocked or waiting is taken as
            // idle.
            if (thread instanceof HandlerThread && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Starts the project's own screens for real; a system screen (the file picker) waits for pick or cancel. */
    private void followScreens() throws Exception {
        Activity top = screens.isEmpty() ? page.get() : screens.peek().controller.get();
        // Each call takes at most one started activity, so a second one waits for the next round.
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started != null) {
            ComponentName component = started.intent.getComponent();
            // An intent with no component, such as a picker action, is not started; its request
            // code waits for a pick or cancel line.
            if (component == null) {
                pickerRequest = started.requestCode;
                System.out.println("system picker open: " + started.intent.getAction() + " (pick <uri> or cancel)");
            } else {
                if (!screens.isEmpty()) {
                    screens.peek().controller.pause();
                }
                Screen screen = new Screen();
                screen.requestCode = started.requestCode;
                // The class comes from the intent's component, and setup creates, starts and
                // resumes the screen before the next check.
                screen.controller = Robolectric.buildActivity(
                        Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent).setup();
                screens.push(screen);
                System.out.println("screen open: " + component.getShortClassName());
            }
        }
        // Only the front screen is checked, so at most one screen closes per round.
        if (!screens.isEmpty() && screens.peek().controller.get().isFinishing()) {
            Screen done = screens.pop();
            ShadowActivity shadow = shadowOf(done.controller.get());
            System.out.println("screen closed: " + done.controller.get().getLocalClassName()
                    + (shadow.getResultCode() == Activity.RESULT_OK ? " RESULT_OK" : " RESULT_CANCELED"));
            done.controller.pause().stop().destroy();
            if (screens.isEmpty()) {
                // With no screen left, the result goes to the web view. For example, a preview
                // screen started with code 1002 over a camera screen hands 1002 to that camera
                // screen, which resumes; if it then finishes, a later round passes its result
                // here.
                webView.onActivityResult(done.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            } else {
                shadowOf(screens.peek().controller.get())
                        .callOnActivityResult(done.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                screens.peek().controller.resume();
            }
        }
    }

    /** As the display would: a TextureView's surface becomes available once it is shown. */
    public static void makeSurfacesAvailable(View view) {
        // A TextureView already available, or with no listener yet, is left alone, so each surface
        // is announced once after a listener is set.
        if (view instanceof TextureView && !((TextureView) view).isAvailable()
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            TextureView textureView = (TextureView) view;
            SurfaceTexture texture = new SurfaceTexture(0);
            textureView.setSurfaceTexture(texture);
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, textureView.getWidth(), textureView.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                makeSurfacesAvailable(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void printStandInLogs() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            for (String tag : STAND_IN_TAGS) {
                if (tag.equals(items.get(logs).tag)) {
                    System.out.println("log " + tag + ": " + items.get(logs).msg);
                }
            }
        }
    }

    // One camera, id 0: back-facing, sensor orientation 90, a 4000×3000 active array, 8× maximum
    // digital zoom, and one output size per listed format, so CameraActivity's largest() has a
    // single candidate for each.
    public static void registerBackCamera(Application app) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(0x21, new Size(4000, 3000))
                        .addOutputSize(ImageFormat.PRIVATE, new Size(1440, 1080))
                        .build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }
}
