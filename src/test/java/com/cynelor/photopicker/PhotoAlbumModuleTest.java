/*
 * Robolectric tests for the photo album module's getAlbums, getPhotos and downloadPhotos entry
 * points. Page.media() runs before each test, and the counts asserted here rest on what it
 * provides: three photos in two albums, two of them in album1. Bad paging or ids answer
 * INVALID_PARAM, and denied permissions answer NO_PERMISSION.
 */
package com.cynelor.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Page;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumModuleTest {

    private Page page;
    private PhotoAlbumModule module;

    @Before
    public void setUp() {
        Page.media();
        page = new Page();
        module = new PhotoAlbumModule(page.webView);
    }

    @Test
    public void getAlbumsGroupsByBucketWithCounts() throws Exception {
        UZModuleContext context = page.call("{}");
        module.jsmethod_getAlbums(context);
        JSONArray albums = Page.success(context).getJSONArray("albums");
        // Two buckets whose counts add up to three: two in album1 and one in the other.
        assertEquals(2, albums.length());
        int total = 0;
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            total += album.getInt("count");
            assertEquals(album.getString("albumName").equals("album1") ? 2 : 1, album.getInt("count"));
        }
        assertEquals(3, total);
    }

    @Test
    public void getPhotosPagesWithHasMore() throws Exception {
        // Pages start at 1; page 1 with size 2 returns two photos and hasMore true, since one of
        // the three remains.
        UZModuleContext first = page.call("{\"page\": 1, \"pageSize\": 2}");
        module.jsmethod_getPhotos(first);
        JSONObject one = Page.success(first);
        assertEquals(2, one.getJSONArray("photos").length());
        assertTrue(one.getBoolean("hasMore"));
        JSONObject photo = one.getJSONArray("photos").getJSONObject(0);
        // The uri is the external images content URI followed by the photo's id.
        assertEquals("content://media/external/images/media/" + photo.getString("id"), photo.getString("uri"));
        // Width, height and timestamp must each be positive.
        assertTrue(photo.getInt("width") > 0 && photo.getInt("height") > 0 && photo.getLong("timestamp") > 0);
        // No thumbnail can be made here: the content URI itself stands in, not "file://content://..."
        assertEquals(photo.getString("uri"), photo.getString("thumbnailUri"));

        UZModuleContext second = page.call("{\"page\": 2, \"pageSize\": 2}");
        module.jsmethod_getPhotos(second);
        JSONObject two = Page.success(second);
        // Page 2 holds the one remaining photo of three, so hasMore is false.
        assertEquals(1, two.getJSONArray("photos").length());
        assertFalse(two.getBoolean("hasMore"));
    }

    @Test
    public void getPhotosOfOneAlbum() throws Exception {
        UZModuleContext albums = page.call("{}");
        module.jsmethod_getAlbums(albums);
        JSONObject album = Page.success(albums).getJSONArray("albums").getJSONObject(0);
        // Filtering by the first album's id returns exactly as many photos as its reported count.
        UZModuleContext context = page.call("{\"albumId\": \"" + album.getString("albumId") + "\"}");
        module.jsmethod_getPhotos(context);
        assertEquals(album.getInt("count"), Page.success(context).getJSONArray("photos").length());
    }

    @Test
    public void getPhotosRefusesBadPaging() throws Exception {
        // Page 0 and page sizes of 0 and 101 are each refused; the params string is the failure
        // message, so it names the case that failed.
        for (String params : new String[]{"{\"page\": 0}", "{\"pageSize\": 0}", "{\"pageSize\": 101}"}) {
            UZModuleContext context = page.call(params);
            module.jsmethod_getPhotos(context);
            assertEquals(params, "INVALID_PARAM", Page.error(context).getString("code"));
        }
    }

    @Test
    public void downloadPhotosGivesTheContentUri() throws Exception {
        UZModuleContext context = page.call("{\"id\": \"7\"}");
        module.jsmethod_downloadPhotos(context);
        // A numeric id is turned straight into the images content URI.
        assertEquals("content://media/external/images/media/7", Page.success(context).getString("uri"));
    }

    @Test
    public void downloadPhotosRefusesEmptyOrNonNumericIds() throws Exception {
        // A missing id and a non-numeric id are both refused.
        for (String params : new String[]{"{}", "{\"id\": \"abc\"}"}) {
            UZModuleContext context = page.call(params);
            module.jsmethod_downloadPhotos(context);
            assertEquals("INVALID_PARAM", Page.error(context).getString("code"));
        }
    }

    @Test
    public void withoutPermissionNothingIsRead() throws Exception {
        // Both calls answer NO_PERMISSION instead of returning results once the permissions are
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Page.PERMISSIONS);
        UZModuleContext albums = page.call("{}");
        module.jsmethod_getAlbums(albums);
        assertEquals("NO_PERMISSION", Page.error(albums).getString("code"));
        UZModuleContext photos = page.call("{}");
        module.jsmethod_getPhotos(photos);
        assertEquals("NO_PERMISSION", Page.error(photos).getString("code"));
    }
}
