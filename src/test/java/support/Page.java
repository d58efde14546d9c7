/*
 * Builds the page each test uses and reads back what a module call answered. The constructor sets
 * up a Robolectric activity and puts a UZWebView for the widget folder into it. It then grants the
 * storage and camera permissions. call wraps JSON params in a UZModuleContext tied to that web
 * view. success and error wait for the call's last answer and return the JSON after its prefix.
 */
package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.android.providers.media.MediaProvider;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A page as the engine makes it: a Robolectric activity holding the UZWebView that modules are
 * created on, with the example widget, and the calls' answers read back.
 */
public class Page {

    /**
     * Granted for each new page. A test that denies them afterwards sees every call refused.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES};

    public final ActivityController<Activity> controller;
    public final Activity activity;
    public final UZWebView webView;

    public Page(String widget) {
        // setup() takes the activity through its lifecycle to resumed before the web view is
        // attached.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        webView = new UZWebView(activity, new AppInfo(new UZWidgetInfo(
                new File(widget).getAbsolutePath(), activity.getFilesDir().getPath())));
        activity.setContentView(webView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    public Page() {
        // The example widget folder, relative to the working directory.
        this("example/widget");
    }

    /** The media store stand-in over the example's media folder. */
    public static MediaProvider media() {
        // Registers the provider for the "media" authority and indexes the example media folder
        // into it. Tests call this before creating a module.
        MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        provider.scan(new File("example/media"));
        return provider;
    }

    public UZModuleContext call(String params) throws Exception {
        // Each call gets its own context, so answers from overlapping calls are kept apart.
        return new UZModuleContext("call", new JSONObject(params), webView);
    }

    /** Lets the main looper and background work run until the call has an answer (bounded). */
    public static String answer(UZModuleContext context) throws InterruptedException {
        // At most 250 rounds of about 20 ms, roughly 5 seconds. Each round runs the main looper's
        // pending work. The loop stops as soon as the call has any answer.
        for (int i = 0; i < 250 && context.answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", !context.answers.isEmpty());
        // The latest answer is returned, so a call answered more than once is judged by its last
        // answer.
        return context.answers.get(context.answers.size() - 1);
    }

    public static JSONObject success(UZModuleContext context) throws Exception {
        String answer = answer(context);
        // An answer is its kind, then a space, then JSON. For "success {\"a\":1}", the JSON taken
        // is {"a":1}.
        assertTrue(answer, answer.startsWith("success "));
        return new JSONObject(answer.substring("success ".length()));
    }

    public static JSONObject error(UZModuleContext context) throws Exception {
        String answer = answer(context);
        assertTrue(answer, answer.startsWith("error "));
        return new JSONObject(answer.substring("error ".length()));
    }
}
