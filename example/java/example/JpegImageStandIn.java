/*
 * Supplies picture data for images an ImageReader hands out. Each time planes are created for an
 * image, nativeCreatePlanes draws a grey bitmap of the image's size with a white disc in the
 * middle. It JPEG-encodes the bitmap at quality 98 and returns the bytes as the single plane.
 */
package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for the camera sensor's JPEG output: an image an ImageReader acquires has one plane,
 * a JPEG of the reader's width and height, drawn and encoded here (a grey scene with a white disc).
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class JpegImageStandIn extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        int width = image.getWidth();
        int height = image.getHeight();
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The disc's radius is a quarter of the shorter side: at 4000×3000 it sits at (2000, 1500)
        // with radius 750.
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 98, jpeg);

        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        // The plane class is hidden, so its constructor is found by reflection; it takes the
        // owning image, two ints, passed as 0 here, and the buffer.
        Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        // One plane is returned whatever numPlanes asks for.
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, plane.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg.toByteArray())));
        return planes;
    }
}
