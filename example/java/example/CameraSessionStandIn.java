/*
 * Makes capture requests produce output: capture and setRepeatingRequest both run deliver first,
 * then pass the superclass's return value back. deliver gives one frame to each ImageReader
 * target. Then, if a callback was given, it posts onCaptureCompleted with an autofocus state taken
 * from the request's trigger. A repeating request is delivered once per call, not as a stream.
 */
package example;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTotalCaptureResult;

/**
 * Stand-in for the camera device's capture session (Robolectric's own only accepts requests): a
 * request hands each ImageReader it targets one frame (see JpegImageStandIn), and its
 * CaptureCallback gets onCaptureCompleted on the request's handler, with the autofocus state
 * FOCUSED_LOCKED after CONTROL_AF_TRIGGER_START, else PASSIVE_FOCUSED.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class CameraSessionStandIn extends ShadowCameraCaptureSessionImpl {

    /**
     * The real session this shadow sits on; it is the session argument handed to
     * onCaptureCompleted.
     */
    @RealObject
    private CameraCaptureSession session;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        deliver(request, callback, handler);
        return super.capture(request, callback, handler);
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        deliver(request, callback, handler);
        return super.setRepeatingRequest(request, callback, handler);
    }

    private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        for (Surface surface : request.getTargets()) {
            // A Surface made from a SurfaceTexture has class Surface itself, whose enclosing class
            // is null, so only surfaces whose class is declared inside ShadowImageReader get a
            // frame and preview targets are skipped.
            if (surface.getClass().getEnclosingClass() == ShadowImageReader.class) {
                // Posting the locked canvas unchanged queues one frame on the reader; the picture
                // itself comes from JpegImageStandIn when the image is acquired.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
        }
        if (callback != null) {
            // The trigger is null when the request never set it, and the null check must come
            // first because comparing a null Integer with an int throws on unboxing.
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            ((ShadowCaptureResult) Shadow.extract(result)).set(CaptureResult.CONTROL_AF_STATE,
                    trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                            ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
            // Posted rather than called, so the callback runs on the handler's thread after
            // capture returns; the result carries only CONTROL_AF_STATE.
            handler.post(() -> callback.onCaptureCompleted(session, request, result));
        }
    }
}
