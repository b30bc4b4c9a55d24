/*
 * Shows a live camera preview in a TextureView and reports either its first real frame or that the
 * preview is unavailable. Each open is an Attempt: the main thread creates it and makes it
 * current, then the shared serial worker picks a camera, opens it and starts a repeating preview
 * request. Camera geometry is posted back to the main thread for transform(), and any result is
 * ignored unless its Attempt is still current. A retired Attempt is closed on the same worker, so
 * teardown runs after any open step already queued there. start() must come before flip() can
 * succeed; stop() cancels the deadline and retires the attempt.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;

/**
 * Local camera preview: Camera2 writes straight into the TextureView.
 *
 * Rotation is applied with {@link TextureView#setTransform}. Open/configure runs on a serial
 * worker; results are checked against the active attempt on the main thread. A deadline stops the
 * preview and reports it unavailable when no frame is rendered in time; retiring an attempt
 * closes its device, session and Surface.
 */
final class ViduLocalCamera implements TextureView.SurfaceTextureListener {
    /**
     * Time allowed from start(), flip() or a destroyed surface until a new frame must be seen;
     * after that the deadline runnable gives up.
     */
    private static final long STARTUP_MS = 8_000;

    private static Handler serialCamera;

    private final TextureView preview;
    private final Handler main;
    private final Runnable unavailable;
    private final Runnable firstFrame;
    private final Runnable deadline;

    private boolean started;
    private boolean delivered;
    private boolean preferFront = true;
    private Attempt current;

    // Single shared worker thread for all camera work.
    private static synchronized Handler worker() {
        if (serialCamera == null) {
            HandlerThread thread = new HandlerThread("ViduLocalCamera");
            thread.start();
            serialCamera = new Handler(thread.getLooper());
        }
        return serialCamera;
    }

    ViduLocalCamera(TextureView preview, Handler main, Runnable unavailable, Runnable firstFrame) {
        this.preview = preview;
        this.main = main;
        this.unavailable = unavailable;
        this.firstFrame = firstFrame;
        // The deadline runs on main and acts only if the preview is still started and no frame has
        // counted since it was armed; stop() then clears it before unavailable is reported.
        this.deadline = () -> {
            if (started && !delivered) {
                Log.w("ViduLocalCamera", "Preview did not receive a rendered frame in time");
                stop();
                unavailable.run();
            }
        };
        // Registering here means a surface that appears after start() still triggers open()
        // through onSurfaceTextureAvailable.
        preview.setSurfaceTextureListener(this);
    }

    void start() {
        if (started) return;
        started = true;
        armDeadline();
        // When the surface is not ready yet, opening waits for the listener callback; the deadline
        // is already running either way.
        if (preview.isAvailable()) open(preview.getSurfaceTexture());
    }

    boolean canFlip() { return current != null && current.dual; }

    boolean flip() {
        // Only flip once the current camera has delivered a frame.
        if (!started || !delivered || !canFlip() || !preview.isAvailable()) return false;
        // Aims at the opposite of the lens actually in use, which can differ from preferFront
        // after a fallback.
        preferFront = !current.front;
        retire();
        armDeadline();
        open(preview.getSurfaceTexture());
		// open() sets current whenever started is true and the texture is non-null, so this
		// reports whether a new attempt was queued.
		return current != null;
    }

    void stop() {
        started = false;
        main.removeCallbacks(deadline);
        retire();
    }

    private void armDeadline() {
        // Removing first keeps at most one deadline pending, so re-arming restarts the full
        // STARTUP_MS window.
        main.removeCallbacks(deadline);
        main.postDelayed(deadline, STARTUP_MS);
    }

    private void retire() {
        // Clearing delivered makes the next attempt prove itself with its own frame.
        delivered = false;
        Attempt old = current;
        current = null;
        if (old != null) {
            // The volatile flag is read by worker callbacks, which then close anything they
            // receive instead of storing it; the close itself is queued on the worker behind any
            // pending open or configure step.
            old.retired = true;
            old.handler.post(old::close);
        }
    }

    private static Size choose(Size[] sizes) {
        if (sizes == null) return null;
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Size candidate : sizes) {
            // The product is taken as long so large sizes cannot overflow int.
            long area = (long) candidate.getWidth() * candidate.getHeight();
            if (area <= 0 || candidate.getWidth() > 1920 || candidate.getHeight() > 1920) continue;
            // Favor a cheap 320x240-class resolution with a mild penalty for undercutting it.
            long score = Math.abs(area - 76_800) + (area < 57_600 ? 125_000 : 0);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    private void open(SurfaceTexture texture) {
        // The current != null check allows only one live attempt; callers retire the old one
        // first.
        if (!started || texture == null || current != null) return;
        CameraManager manager =
                (CameraManager) preview.getContext().getSystemService(Context.CAMERA_SERVICE);
        Attempt attempt = new Attempt(texture, manager, preferFront);
        current = attempt;
        attempt.handler.post(attempt::open);
    }

    private void transform() {
        Attempt attempt = current;
        if (attempt == null || attempt.buffer == null || preview.getDisplay() == null) return;
        // Zero view dimensions would produce an Infinity or NaN scale.
        float viewWidth = preview.getWidth(), viewHeight = preview.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        // Display rotation constants 0 to 3 become 0, 90, 180 or 270 degrees.
        int device = preview.getDisplay().getRotation() * 90;
        // A front lens turns the opposite way, so device rotation is added rather than subtracted.
        // Example: a rear sensor at 90 with the display at 0 gives 90; a front sensor at 270 with
        // the display at 90 gives (270 + 90 + 360) % 360 = 0.
        int clockwise = (attempt.orientation - (attempt.front ? -device : device) + 360) % 360;
        float bufferWidth = attempt.buffer.getWidth();
        float bufferHeight = attempt.buffer.getHeight();
        boolean sideways = clockwise % 180 != 0;
        // Taking the larger ratio fills the view and crops the overflow. Example: a 1080x1920 view
        // with a sideways 320x240 buffer gives max(1080/240, 1920/320) = 6.
        float scale = Math.max(viewWidth / (sideways ? bufferHeight : bufferWidth),
                viewHeight / (sideways ? bufferWidth : bufferHeight));
        Matrix matrix = new Matrix();
        float centerX = viewWidth / 2, centerY = viewHeight / 2;
        // TextureView first stretches the buffer to the view; this scale undoes that stretch so
        // the rotation acts on the buffer's true aspect ratio.
        matrix.setScale(bufferWidth / viewWidth, bufferHeight / viewHeight, centerX, centerY);
        matrix.postRotate(clockwise, centerX, centerY);
        // A negative x scale mirrors the front camera horizontally around the view center.
        matrix.postScale(attempt.front ? -scale : scale, scale, centerX, centerY);
        preview.setTransform(matrix);
    }

    // Main thread.
    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        open(texture);
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        transform();
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        retire();
        // Returning true lets TextureView release the destroyed SurfaceTexture; the old attempt's
        // Surface on it is closed by retire().
        if (started) armDeadline(); // a recreated surface must still deliver a frame in time
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        Attempt attempt = current;
        // Only a new frame of the active attempt, after its repeating request, counts as delivered.
        long frame = texture.getTimestamp();
        if (!started || delivered || attempt == null || attempt.texture != texture
                || attempt.buffer == null || !attempt.requested || frame == 0
                || frame == attempt.priorFrame) return;
        delivered = true;
        main.removeCallbacks(deadline);
        firstFrame.run();
    }

    private final class Attempt {
        /**
         * Every attempt uses the single shared worker, so its open, configure, failure and close
         * steps never overlap.
         */
        private final Handler handler = worker();
        private final SurfaceTexture texture;
        private final CameraManager manager;
        private final boolean wantFront;
        /**
         * Read once, when the attempt is made, so onSurfaceTextureUpdated can ignore a frame
         * already present on a reused texture.
         */
        private final long priorFrame;
        private CameraDevice device;
        private CameraCaptureSession session;
        private Surface output;
        /**
         * buffer, orientation, front and dual are written only on the main thread; device, session
         * and output belong to the worker thread.
         */
        private Size buffer;
        private int orientation;
        private boolean front;
        private boolean dual;
        private volatile boolean retired;
        private volatile boolean requested;

        Attempt(SurfaceTexture texture, CameraManager manager, boolean wantFront) {
            this.texture = texture;
            this.manager = manager;
            this.wantFront = wantFront;
            this.priorFrame = texture.getTimestamp();
        }

        void open() {
            if (retired) return;
            if (manager == null) {
                failed("service");
                return;
            }
            try {
                String fallbackId = null;
                CameraCharacteristics fallback = null;
                Size fallbackSize = null;
                String preferredId = null;
                CameraCharacteristics preferred = null;
                Size preferredSize = null;
                boolean front = false;
                boolean rear = false;
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics props = manager.getCameraCharacteristics(id);
                    Integer lens = props.get(CameraCharacteristics.LENS_FACING);
                    // 0 and 1 are the Camera2 front and back facing values; an external or unknown
                    // lens is skipped.
                    boolean candidateFront = Integer.valueOf(0).equals(lens);
                    boolean candidateRear = Integer.valueOf(1).equals(lens);
                    if (!candidateFront && !candidateRear) continue;
                    StreamConfigurationMap map =
                            props.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size size = map == null ? null
                            : choose(map.getOutputSizes(SurfaceTexture.class));
                    // A camera with no acceptable size is not counted toward front or rear, so it
                    // cannot make dual true.
                    if (size == null) continue;
                    front |= candidateFront;
                    rear |= candidateRear;
                    // The preferred camera is the first usable one facing the wanted way; the
                    // fallback is the first usable camera of any facing.
                    if (preferredId == null && candidateFront == wantFront) {
                        preferredId = id;
                        preferred = props;
                        preferredSize = size;
                    }
                    if (fallbackId == null) {
                        fallbackId = id;
                        fallback = props;
                        fallbackSize = size;
                    }
                }
                String selectedId = preferred == null ? fallbackId : preferredId;
                CameraCharacteristics selected = preferred != null ? preferred : fallback;
                Size selectedSize = preferred != null ? preferredSize : fallbackSize;
                if (selected == null || selectedSize == null) {
                    failed("no compatible camera");
                    return;
                }
                // Enumeration may take a while, so a retire that happened during it stops the
                // attempt before any Surface is made.
                if (retired) return;
                boolean selectedFront = Integer.valueOf(0).equals(
                        selected.get(CameraCharacteristics.LENS_FACING));
                boolean canSwitch = front && rear;
                Integer valueOrientation = selected.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // Set the buffer geometry before the camera can deliver its first frame.
                texture.setDefaultBufferSize(selectedSize.getWidth(), selectedSize.getHeight());
                output = new Surface(texture);
                // This post is queued before openCamera, so geometry normally reaches the main
                // thread before a frame can count, since onSurfaceTextureUpdated also rejects
                // frames while buffer is null.
                main.post(() -> {
                    if (current != this) return;
                    buffer = selectedSize;
                    orientation = valueOrientation == null ? 0 : valueOrientation;
                    this.front = selectedFront;
                    dual = canSwitch;
                    transform();
                });
                manager.openCamera(selectedId, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice opened) {
                        if (retired) {
                            opened.close();
                            return;
                        }
                        device = opened;
                        configure(opened);
                    }
                    @Override public void onDisconnected(CameraDevice disconnected) {
                        disconnected.close();
                        failed("disconnected");
                    }
                    @Override public void onError(CameraDevice errored, int code) {
                        errored.close();
                        failed("camera error " + code);
                    }
                }, handler);
            } catch (CameraAccessException | RuntimeException blocked) {
                failed("open");
            }
        }

        private void configure(CameraDevice device) {
            try {
                CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                request.addTarget(output);
                device.createCaptureSession(Collections.singletonList(output),
                        new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession configured) {
                                if (retired) {
                                    configured.close();
                                    return;
                                }
                                session = configured;
                                try {
                                    // A null capture callback is enough here, since frame arrival
                                    // is detected through the SurfaceTexture listener.
                                    configured.setRepeatingRequest(request.build(), null, handler);
                                    // Set only after the repeating request is accepted; before
                                    // that no frame counts as delivered.
                                    requested = true;
                                } catch (CameraAccessException | RuntimeException invalidConfiguration) {
                                    failed("capture request");
                                }
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession failed) {
                                failed.close();
                                // Attempt.this is needed because the parameter named failed hides
                                // the outer method.
                                Attempt.this.failed("surface configuration");
                            }
                        }, handler);
            } catch (CameraAccessException | RuntimeException invalidSurface) {
                failed("capture session");
            }
        }

        private void failed(String reason) {
            // Closing first releases the camera even when the attempt is already retired; a later
            // close() from retire() finds the fields null and does nothing.
            close();
            if (retired) return;
            Log.w("ViduLocalCamera", "Local preview unavailable: " + reason);
            main.post(() -> {
                // A stale attempt or an already stopped preview must not stop a newer attempt or
                // report unavailable again.
                if (current != this || !started) return;
                stop();
                unavailable.run();
            });
        }

        private void close() {
            // Nonblocking teardown: session, then device, then the Surface.
            if (session != null) {
                try {
                    session.close();
                } catch (RuntimeException ignored) {
                    // Best-effort teardown.
                }
                session = null;
            }
            if (device != null) {
                try {
                    device.close();
                } catch (RuntimeException ignored) {
                    // Best-effort teardown.
                }
                device = null;
            }
            if (output != null) {
                // The Surface is released last, after the session and device that write into it
                // are closed.
                output.release();
                output = null;
            }
        }
    }
}
