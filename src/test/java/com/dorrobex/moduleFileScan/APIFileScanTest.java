/*
 * Tests the file-scan module and its helpers on a Robolectric page. A SQLite-backed media provider
 * is indexed from example/media before each test. openFileScan queries it, and the tests check
 * type filters, order and paging. The file picker is driven by feeding a result back through the
 * web view's onActivityResult. streamToAbsolutePath and ContentUriUtils are tested with file,
 * media and document URIs. The remaining tests cover permission refusal, the defaults of
 * ResourcesConfig, number checks, JSON conversion and the no-op application delegate.
 */
package com.dorrobex.moduleFileScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.dorrobex.moduleFileScan.config.ResourcesConfig;
import com.dorrobex.moduleFileScan.utils.ContentUriUtils;
import com.dorrobex.moduleFileScan.utils.FileInfo;
import com.dorrobex.moduleFileScan.utils.FileScan;
import com.dorrobex.moduleFileScan.utils.JsonHelper;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import support.Page;

@RunWith(RobolectricTestRunner.class)
public class APIFileScanTest {

    /**
     * An absolute path to a JPEG inside the scanned media folder, so the same file is both indexed
     * and reachable through a file URI.
     */
    private static final String A_JPG = new File("example/media/album1/a.jpg").getAbsolutePath();

    private Page page;
    private APIFileScan module;

    @Before
    public void setUp() {
        // FileScan keeps the first context it is given, as one app run would
        ReflectionHelpers.setStaticField(FileScan.class, "mInstance", null);
        // Registers the provider under the "media" authority and indexes example/media, before the
        // module can query it.
        Page.media();
        page = new Page();
        module = new APIFileScan(page.webView);
    }

    /**
     * Runs openFileScan with the given JSON and waits for its success answer, returning its "data"
     * array.
     */
    private JSONArray scan(String params) throws Exception {
        UZModuleContext context = page.call(params);
        module.jsmethod_openFileScan(context);
        return Page.success(context).getJSONArray("data");
    }

    @Test
    public void openFileScanListsTheGivenTypes() throws Exception {
        JSONArray png = scan("{\"fileType\": [\"image/png\"]}");
        // The media folder holds two PNG files.
        assertEquals(2, png.length());
        for (int i = 0; i < png.length(); i++) {
            assertEquals("png", png.getJSONObject(i).getString("fileType"));
            assertTrue(png.getJSONObject(i).getString("path").endsWith(".png"));
            // dateAdded comes back as a string. The provider stores it as the file's modification
            // time in seconds, which is above zero.
            assertTrue(Long.parseLong(png.getJSONObject(i).getString("dateAdded")) > 0);
        }
        // An empty type list does not filter by type, and gives four entries.
        assertEquals(4, scan("{\"fileType\": []}").length());
    }

    @Test
    public void openFileScanOrdersAndPages() throws Exception {
        String types = "\"fileType\": [\"image/png\", \"image/jpeg\"]";
        JSONArray asc = scan("{" + types + ", \"orderBy\": \"ASC\"}");
        // Omitting orderBy must give descending order. With three entries, the first in ascending
        // order is therefore the last here.
        JSONArray desc = scan("{" + types + "}");
        JSONArray sideways = scan("{" + types + ", \"orderBy\": \"sideways\"}");
        assertEquals(3, asc.length());
        assertEquals(asc.getJSONObject(0).getString("path"), desc.getJSONObject(2).getString("path"));
        // An unknown orderBy value gives the same list as the default.
        assertEquals(desc.toString(), sideways.toString());
        // pageNum counts from 0. Page 1 of size 1 is the second entry in ascending order, so
        // asc[1]. Lowercase "asc" is accepted like "ASC".
        JSONArray second = scan("{" + types + ", \"orderBy\": \"asc\", \"pageNum\": 1, \"pageSize\": 1}");
        assertEquals(1, second.length());
        assertEquals(asc.getJSONObject(1).getString("path"), second.getJSONObject(0).getString("path"));
    }

    @Test
    public void resourcesConfigDefaults() throws Exception {
        // Built from empty params, with null as its second argument. Every field then keeps its
        // default: no type filter, "desc" order and zero paging.
        ResourcesConfig config = new ResourcesConfig(page.call("{}"), null);
        assertNull(config.fileTypes);
        assertEquals("desc", config.orderBy);
        assertEquals(0, config.pageNum);
        assertEquals(0, config.pageSize);
    }

    @Test
    public void openFileManagerAnswersThePickedFile() throws Exception {
        UZModuleContext context = page.call("{}");
        module.jsmethod_openFileManager(context);
        // The module has to have started a picker for a result with ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's result is fed back with the request code the module used, so the module can
        // match it to this call.
        page.webView.onActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(A_JPG))));
        JSONObject data = Page.success(context).getJSONObject("data");
        assertEquals("a.jpg", data.getString("name"));
        assertEquals("jpg", data.getString("fileType"));
        assertEquals(A_JPG, data.getString("path"));
        // size is the file length in bytes, answered as a string.
        assertEquals(String.valueOf(new File(A_JPG).length()), data.getString("size"));
    }

    @Test
    public void openFileManagerCancelled() throws Exception {
        UZModuleContext context = page.call("{}");
        module.jsmethod_openFileManager(context);
        // Delivers a cancelled result with no data for request code 1001. This expects that the
        // picker was started with that code.
        page.webView.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("data is null", Page.error(context).getString("msg"));
    }

    @Test
    public void streamToAbsolutePathResolvesFileAndMediaUris() throws Exception {
        // Three entries: a file URI, the media row with id 1, and a file URI to a missing file.
        UZModuleContext context = page.call("{\"streamPath\": [\"file://" + A_JPG
                + "\", \"content://media/external/images/media/1\", \"file:///no/such.png\"]}");
        module.jsmethod_streamToAbsolutePath(context);
        JSONArray data = Page.success(context).getJSONArray("data");
        assertEquals(A_JPG, data.getJSONObject(0).getString("path"));
        // The media row with id 1 must resolve to a file of the same type as a.jpg.
        assertEquals(data.getJSONObject(0).getString("fileType"), data.getJSONObject(1).getString("fileType"));
        assertTrue(new File(data.getJSONObject(1).getString("path")).isFile());
        // An entry that cannot be resolved still gets a slot, as an empty object, so the output
        // keeps the input positions.
        assertEquals(0, data.getJSONObject(2).length());
    }

    @Test
    public void streamToAbsolutePathWithoutPathsAnswersOnce() throws Exception {
        UZModuleContext context = page.call("{}");
        module.jsmethod_streamToAbsolutePath(context);
        assertEquals("请传入文件路径", Page.success(context).getString("msg"));
        // The pause gives any late second answer time to arrive before the answers are counted.
        Thread.sleep(200);
        assertEquals(1, context.answers.size());
    }

    @Test
    public void withoutPermissionEachCallIsRefused() throws Exception {
        // Withdraws the permissions that Page granted. Each of the three methods must then answer
        // the same error instead of doing its work.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Page.PERMISSIONS);
        UZModuleContext scan = page.call("{}");
        module.jsmethod_openFileScan(scan);
        UZModuleContext manager = page.call("{}");
        module.jsmethod_openFileManager(manager);
        UZModuleContext stream = page.call("{}");
        module.jsmethod_streamToAbsolutePath(stream);
        for (UZModuleContext context : new UZModuleContext[]{scan, manager, stream}) {
            assertEquals("not have STORAGE Permission", Page.error(context).getString("msg"));
        }
    }

    /**
     * Lists a documents provider with this authority in the package manager. DocumentsContract
     * checks for one before it treats a URI with that authority as a document URI.
     */
    private static void registerDocumentsProvider(String authority) {
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        info.providerInfo.packageName = "android";
        info.providerInfo.name = authority;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    @Test
    public void documentUrisResolveToTheirFiles() throws Exception {
        // The uppercase extension lets the test check that the file type comes back in lowercase.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/b.JPG");
        dcim.getParentFile().mkdirs();
        Files.copy(new File(A_JPG).toPath(), dcim.toPath());
        registerDocumentsProvider("com.android.externalstorage.documents");
        registerDocumentsProvider("com.android.providers.downloads.documents");
        registerDocumentsProvider("com.android.providers.media.documents");

        FileInfo external = ContentUriUtils.getFilePath(page.activity, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:DCIM/b.JPG"));
        assertEquals(dcim.getPath(), external.getPath());
        assertEquals("jpg", external.getFileType());

        FileInfo raw = ContentUriUtils.getFilePath(page.activity, DocumentsContract.buildDocumentUri(
                "com.android.providers.downloads.documents", "raw:" + A_JPG));
        assertEquals(A_JPG, raw.getPath());

        FileInfo media = ContentUriUtils.getFilePath(page.activity, DocumentsContract.buildDocumentUri(
                "com.android.providers.media.documents", "image:1"));
        assertTrue(new File(media.getPath()).isFile());
        // The file type is the part of the resolved path after its last dot.
        assertEquals(media.getPath().substring(media.getPath().lastIndexOf('.') + 1), media.getFileType());

        // A file URI to a missing file gives null rather than a FileInfo.
        assertNull(ContentUriUtils.getFilePath(page.activity, Uri.parse("file:///no/such.jpg")));
    }

    @Test
    public void isNumericAcceptsPlainNumbersOnly() {
        // Spaces around the digits are accepted, as " 5 " shows.
        for (String yes : new String[]{"0", "12", " 5 "}) {
            assertTrue(yes, ContentUriUtils.isNumeric(yes));
        }
        // Rejected: a leading zero, a sign, blank or null input, and anything with a non-digit.
        for (String no : new String[]{"007", "-1", "", " ", null, "msf:12"}) {
            assertFalse(no, ContentUriUtils.isNumeric(no));
        }
    }

    @Test
    public void jsonHelperKeysAreFileInfoGetters() throws Exception {
        // The arguments map, in order, to name, fileType, path, size and dateAdded. The numbers
        // come back as strings, and nothing beyond these five keys is added.
        JSONObject json = JsonHelper.toJSON(new FileInfo("a", "pdf", "/x/a.pdf", 3, 4));
        assertEquals(5, json.length());
        assertEquals("a", json.getString("name"));
        assertEquals("pdf", json.getString("fileType"));
        assertEquals("/x/a.pdf", json.getString("path"));
        assertEquals("3", json.getString("size"));
        assertEquals("4", json.getString("dateAdded"));
        // A null FileInfo gives an empty object rather than an error.
        assertEquals(0, JsonHelper.toJSON(null).length());
    }

    @Test
    public void easDelegateDoesNothing() {
        EasDelegate delegate = new EasDelegate();
        // supportMulti answers false, and none of the lifecycle hooks finishes the activity.
        assertFalse(delegate.supportMulti());
        delegate.onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        delegate.onActivityPause(page.activity, null);
        delegate.onActivityResume(page.activity, null);
        delegate.onActivityFinish(page.activity, null);
        assertFalse(page.activity.isFinishing());
    }
}
