/*
 * Tests the image compressor module through a Robolectric page. Each call is built by Page.call
 * and passed to a jsmethod. Its answer is then read back with Page.success. That helper also runs
 * the looper and background work until the answer arrives. Image files are taken from the example
 * widget's image folder.
 */
package com.dorrobex.imagecompress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import support.Page;

@RunWith(RobolectricTestRunner.class)
public class ImageCompressorModuleTest {

    /**
     * Resolved against the working directory, so the tests must run from the project root where
     * the example folder sits.
     */
    private static final String IMAGES = new File("example/widget/image").getAbsolutePath();

    private Page page;
    private ImageCompressorModule module;

    @Before
    public void setUp() {
        page = new Page();
        module = new ImageCompressorModule(page.webView);
    }

    @Test
    public void getBase64EncodesTheWidgetImage() throws Exception {
        UZModuleContext context = page.call("{\"path\": \"widget://image/small.jpg\"}");
        module.jsmethod_getBase64(context);
        byte[] decoded = Base64.decode(Page.success(context).getString("base64"), Base64.DEFAULT);
        // The decoded bytes must equal the file byte for byte, so getBase64 encodes the file as it
        // is, without re-encoding the image.
        assertArrayEquals(Files.readAllBytes(new File(IMAGES, "small.jpg").toPath()), decoded);
    }

    /** ModuleUtil puts the list into the answer as it is, so the script reads it as "[a, b]". */
    private static String[] paths(UZModuleContext context) throws Exception {
        String paths = Page.success(context).getString("paths");
        // For "[a, b]", substring(1, length - 1) gives "a, b", and splitting on ", " gives {"a",
        // "b"}.
        return paths.substring(1, paths.length() - 1).split(", ");
    }

    @Test
    public void compressionWritesJpegsIntoTheCompressFolder() throws Exception {
        // Three inputs: a JPEG, a PNG and an animated GIF. All are to be compared against the 0.05
        // size threshold and written at quality 0.6.
        UZModuleContext context = page.call("{\"path\": [\"" + IMAGES + "/photo.jpg\", \"" + IMAGES + "/photo2.png\", \""
                + IMAGES + "/anim.gif\"], \"size\": 0.05, \"quality\": 0.6}");
        module.jsmethod_compression(context);
        String[] paths = paths(context);
        assertEquals(3, paths.length);
        File compress = page.activity.getExternalFilesDir("compress");
        int compressed = 0;
        for (String path : paths) {
            // The GIF is answered with its own input path, not a compressed copy.
            if (path.endsWith("anim.gif")) {
                assertEquals(IMAGES + "/anim.gif", path);
                continue;
            }
            File file = new File(path);
            assertEquals(compress, file.getParentFile());
            byte[] bytes = Files.readAllBytes(file.toPath());
            // A JPEG file begins with the bytes FF D8. The & 0xff is needed because Java bytes are
            // signed, and (byte) 0xff would otherwise compare as -1.
            assertTrue((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
            compressed++;
        }
        // Only the JPEG and the PNG were rewritten, and the PNG came out as a JPEG too.
        assertEquals(2, compressed);
    }

    @Test
    public void compressionLeavesFilesUnderTheThreshold() throws Exception {
        UZModuleContext context = page.call("{\"path\": [\"" + IMAGES + "/small.jpg\"], \"size\": 0.05}");
        module.jsmethod_compression(context);
        assertArrayEquals(new String[]{IMAGES + "/small.jpg"}, paths(context));
    }

    @Test
    public void overlappingCallsAnswerEachTheirOwnPathsAndAFailedImageKeepsItsPath() throws Exception {
        // A file that does not decode as an image, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String text = new File("example/modules.json").getAbsolutePath();
        // With size 0, photo.jpg is compressed. modules.json cannot be decoded, so its entry has
        // to fail.
        UZModuleContext first = page.call("{\"path\": [\"" + IMAGES + "/photo.jpg\", \"" + text + "\"], \"size\": 0}");
        UZModuleContext second = page.call("{\"path\": [\"" + IMAGES + "/small.jpg\"], \"size\": 0.05}");
        // Both calls start before either answer is awaited, so their work can overlap. Each answer
        // must still list only its own inputs.
        module.jsmethod_compression(first);
        module.jsmethod_compression(second);
        // The failed text file keeps its position and comes back with its original path.
        assertEquals(text, paths(first)[1]);
        assertArrayEquals(new String[]{IMAGES + "/small.jpg"}, paths(second));
    }
}
