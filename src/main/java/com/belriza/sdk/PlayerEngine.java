/*
 * Drives a native video-streaming player and reports session progress to weakly held listeners on
 * the main thread. The constructor creates the native handle and a streaming AudioTrack.
 * connectToVM builds the connection message, then starts a looper thread that runs the native
 * connect and afterwards executes posted sends and the final disconnect. The public callbacks
 * (stream info, render ready, audio, disconnect, failure) update content size, session state and
 * audio output. The GLSurfaceView.Renderer methods recompute scale, margins and rotation for
 * native drawing, and createNormalizedPoint inverts that mapping for touch input.
 */
package com.belriza.sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.Point;
import com.belriza.util.RotationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerEngine implements GLSurfaceView.Renderer {

    /**
     * Listeners receive these as ordinals, so the order is part of the contract: NONE is 0,
     * TIMEOUT is 5 and NO_FRAME is 6, and integer codes from onSessionFailed share the same
     * numeric space.
     */
    public enum ErrorCode {
        NONE,
        WEBSOCKET_CONNECT,
        UDP_HOLE_PUNCH,
        RTP_CONNECT,
        API_CONNECT,
        TIMEOUT,
        NO_FRAME
    }
    /**
     * Session moves from STOPPED to STARTED and then to FINISHED or FAILED; once it is FINISHED or
     * FAILED, the dispatch methods ignore further transitions.
     */
    private enum State {
        STOPPED, STARTED, FINISHED, FAILED
    }

    // Maximum time to keep trying to connect before returning error.
    private final static int CONNECT_TIMEOUT = 10 * 1000;
    private static final String TAG = PlayerEngine.class.getSimpleName();
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 16000;

    /**
     * Handle passed to every native call; finalize resets it to zero so the native state is
     * destroyed only once.
     */
    private long mNativePointer;
    private String mSessionToken;
    private GLSurfaceView mSurfaceView;
    // This handler is attached to the main thread.
    private Handler mMainHandler;
    private List<WeakReference<SessionListener>> mSessionListeners;
    private State mState;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;
    /**
     * Set by configureRotation on any thread and consumed by onDrawFrame on the GL thread, so
     * native resizing always happens on the rendering thread.
     */
    private boolean sizeChanged;
    /**
     * Only set when a frame arrives while a view is attached; stop() uses it to tell a normal end
     * from NO_FRAME.
     */
    private boolean mFrameRendered;

    private boolean mAudioEnabled;
    private byte[] mAudioOutBuffer;
    private AudioTrack mAudioTrack;

    // Time at which the session started.
    private long mTimeStarted = 0;

    // Handler for PlayerEngine thread, created when connecting.
    private Handler mEngineHandler;

    private PlayerOptions mPlayerOptions;

    private int mDeviceRotation;
    private int mSurfaceRotation;

    /**
     * Container fields come from onSurfaceChanged, content fields come from stream info, and
     * configureNativeSize derives scale and margins from them; createNormalizedPoint reads all of
     * them to map touches back.
     */
    private int containerWidth;
    private int containerHeight;
    private int contentWidth;
    private int contentHeight;
    private int marginLeft;
    private int marginTop;
    private float scale;

    /**
     * Reports TIMEOUT only while the session has not started; if it has already ended,
     * dispatchSessionFailed ignores the call.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState != State.STARTED) {
                dispatchSessionFailed(ErrorCode.TIMEOUT, "Could not connect after timeout");
            }
        }
    };

    /**
     * Called once per engine; the native handle is created first because later calls, including
     * setPlayerOptions, pass it to native code.
     */
    public PlayerEngine(String nativeInitParams) {
        mNativePointer = native_player_init(nativeInitParams);

        // Listeners may be added from any thread while dispatch iterates on the main thread, which
        // walks a snapshot of the list. Weak references keep registration from holding listeners
        // alive.
        mSessionListeners = new CopyOnWriteArrayList<WeakReference<SessionListener>>();

        mState = State.STOPPED;
        mMainHandler = new Handler(Looper.getMainLooper());

        mFrameRendered = false;

        // Audio setup goes here for now.
        mAudioEnabled = true;
        // Min buffer size varies by hardware; never go below the default.
        int minBuffSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code on unsupported parameters, which is also
        // below the default, so the buffer is at least 16000 bytes; for example, a hardware
        // minimum of 7680 still yields 16000.
        mAudioOutBuffer = new byte[ (minBuffSize < DEFAULT_AUDIO_BUFFER_SIZE) ? DEFAULT_AUDIO_BUFFER_SIZE : minBuffSize];
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mAudioOutBuffer.length, AudioTrack.MODE_STREAM);
    }

    /**
     * Uses CONNECT_TIMEOUT, the same value the four-argument overload schedules regardless of its
     * timeout argument.
     */
    public void connectToVM(String host, int port, String sessionToken) {
        connectToVM(host, port, sessionToken, CONNECT_TIMEOUT);
    }

    /**
     * Connects streamer to the VM and starts the streaming session.
     *
     * @param host the hostname of the VM to connect to.
     * @param port the port of the VM to connect to.
     * @param sessionToken An accompanying token to confirm auth with the server.
     * @param timeout not used; <code>onSessionFailed</code> is dispatched after CONNECT_TIMEOUT if
     *                a session has not started.
     */
    public void connectToVM(final String host, final int port, final String sessionToken, int timeout) {

        // The token must be stored before setPlayerOptions, because that call embeds mSessionToken
        // into the connection message sent to native code.
        mSessionToken = sessionToken;

        // Create default options if not already.
        PlayerOptions playerOptions = mPlayerOptions;
        if (playerOptions == null) {
            playerOptions = new PlayerOptions();
            playerOptions.setProtocol("rtp");
            playerOptions.setBitRate(1536);
            playerOptions.setFecType("w8n2");
        }

        // Default size.
        if (containerHeight > containerWidth) {
            // Width always receives the smaller container side and height the larger, so the
            // requested stream is portrait; with a 1920x1080 container the options get 1080x1920.
            playerOptions.setWidth(containerWidth);
            playerOptions.setHeight(containerHeight);
        } else {
            playerOptions.setWidth(containerHeight);
            playerOptions.setHeight(containerWidth);
        }

        setPlayerOptions(playerOptions);

        // Only one engine thread is started while mEngineHandler is set, and none once the session
        // has finished; the timeout below is scheduled on every call regardless.
        if (mState != State.FINISHED && mEngineHandler == null) {
            new Thread() {
                @Override
                public void run() {
                    // The handler is bound to this thread's looper, but work posted to it runs
                    // only after native connect returns and Looper.loop starts.
                    Looper.prepare();
                    mEngineHandler = new Handler();
                    native_player_connect(mNativePointer, host, port, mSessionToken);
                    // A stop() that came before mEngineHandler was set posted no disconnect.
                    if (mState == PlayerEngine.State.FINISHED || mState == PlayerEngine.State.FAILED) {
                        native_player_disconnect(mNativePointer);
                        return;
                    }
                    Looper.loop();
                }
            }.start();
        }

        // This timeout dispatches an error if native code does not dispatch event in time.
        mMainHandler.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT);
    }

    /**
     * Stop the stream and disconnect
     */
    public void stop() {
        // Order matters: the timeout is cancelled first, audio is released on the main thread, and
        // the close message is posted before the disconnect, so the engine thread sends it first.
        Log.i(TAG, "Stopping native player");

        mMainHandler.removeCallbacks(mTimeoutRunnable);

        // Releasing on the main thread and then clearing the field makes onAudioReady see null and
        // drop later buffers.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAudioTrack != null) {
                    try {
                        mAudioTrack.stop();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Error stopping audiotrack", e);
                    }
                    mAudioTrack.release();
                }
                mAudioTrack = null;
            }
        });

        if (mEngineHandler != null) {

            // Indicate that we're shutting down to the server.
            try {
                // sendJSON only posts while the session is STARTED, so a session that never
                // started sends no close message.
                sendJSON(new JSONObject().put("action", "close"));
            } catch (JSONException e) { }

            // Disconnect and looper quit run on the engine thread after any sends already queued
            // there; clearing mEngineHandler lets no further work be posted.
            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_player_disconnect(mNativePointer);
                    Looper.myLooper().quit();
                }
            });
            mEngineHandler = null;
        }

        // If the session just ended without a frame rendered, return an error.
        if (!mFrameRendered && mState == State.STARTED) {
            // A session that reached STARTED but never rendered a frame with a view attached is
            // reported as NO_FRAME instead of finished.
            dispatchSessionFailed(ErrorCode.NO_FRAME, "Session ended before receiving a frame");
        } else {
            dispatchSessionFinished();
        }
    }

    /**
     * Runs at garbage collection and releases the native player; zeroing the handle makes a
     * repeated call a no-op.
     */
    @Override
    public void finalize() {
        if (mNativePointer != 0) {
            native_player_destroy(mNativePointer);
            mNativePointer = 0;
        }
    }

    public void setView(GLSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    public boolean isRunning() {
        return mState == State.STARTED;
    }

    /**
     * Builds the JSON start message from the options plus action and session token and hands it to
     * native code; if the options are null or fail to serialize, the message carries only action
     * and token.
     */
    public void setPlayerOptions(PlayerOptions playerOptions) {
        mPlayerOptions = playerOptions;

        // Save connection message.
        JSONObject connectionMessage = null;

        if (playerOptions != null) {
            try {
                connectionMessage = playerOptions.toJSON();
            } catch (JSONException e) {
                Log.e(TAG, "Could not serialize playerOptions", e);
            }
        }

        if (connectionMessage == null) {
            connectionMessage = new JSONObject();
        }

        try {
            connectionMessage.put("action", "start");
            connectionMessage.put("session_token", mSessionToken);
        } catch (JSONException e) { }

        String json = connectionMessage.toString();

        native_player_set_connection_message(mNativePointer, json);
    }

    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mAppInfo = appInfo;
        mCampaignInfo = campaignInfo;
    }

    public void setBlurEnabled(boolean blurEnabled) {
        native_gl_set_blur_enabled(mNativePointer, blurEnabled);
    }

    public void setAudioEnabled(boolean enabled) {
        mAudioEnabled = enabled;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    public int getSurfaceRotation() {
        return mSurfaceRotation;
    }

    /**
     * Events are dropped unless the session is STARTED; otherwise the native send runs on the
     * engine thread in posting order.
     */
    protected void sendEvent(final CVMEvent event, final boolean reliable) {
        if (!isRunning())
            return;

        mEngineHandler.post(new Runnable() {
            @Override
            public void run() {
                native_send_event(mNativePointer, event, reliable);
            }
        });
    }

    /**
     * Serialization happens on the engine thread when the runnable runs, so changes made to
     * jsonObj before then are included.
     */
    protected void sendJSON(final JSONObject jsonObj) {
        if (!isRunning())
            return;

        mEngineHandler.post(new Runnable() {
            @Override
            public void run() {
                native_send_json(mNativePointer, jsonObj.toString());
            }
        });
    }

    /**
     * Maps a view coordinate to stream content space by removing the centering margins, undoing
     * surface rotation, dividing by scale, clamping to the content size and then dividing by it.
     * Example with no rotation, marginTop 656 and scale 0.84375: a touch at (540, 960) becomes
     * (540, 304) and then content pixels (640, 360) before normalization.
     */
    protected Point createNormalizedPoint(float x, float y) {
        float xNorm = x - marginLeft;
        float yNorm = y - marginTop;

        // If surface is rotated, we map it back to the original view dimensions.
        if (mSurfaceRotation > 0) {
            // Rotating by the negative of the surface rotation reverses the rotation that native
            // rendering applied.
            float deltaDegrees = RotationUtils.normalizeDegrees(0 - mSurfaceRotation);
            float angleRad = (float) (deltaDegrees * Math.PI / 180.0);
            float sinTheta = (float) Math.sin(angleRad);
            float cosTheta = (float) Math.cos(angleRad);

            // Between rotation 0-180, matrix dimension is smallest container dimension, otherwise it's the
            // largest.
            int rotDim = deltaDegrees < 180 ? containerWidth < containerHeight ? containerWidth : containerHeight
                    : containerWidth < containerHeight ? containerHeight : containerWidth;
            // Rotation is done about the point (rotDim/2, rotDim/2), so the coordinate is shifted
            // to that pivot, rotated with the standard 2D matrix and shifted back.
            int dY = rotDim / 2;
            float xTemp = xNorm - dY;
            float yTemp = yNorm - dY;

            xNorm = (xTemp * cosTheta - yTemp * sinTheta) + dY;
            yNorm = (xTemp * sinTheta + yTemp * cosTheta) + dY;
        }

        // Clamp value so that it doesn't go out of the video bounds.
        Point outPoint = new Point();
        outPoint.x = (int) (xNorm / scale);
        outPoint.y = (int) (yNorm / scale);

        // Clamping keeps touches in the margins on the content edge instead of producing negative
        // or oversized values.
        if (outPoint.x < 0)
            outPoint.x = 0;
        if (outPoint.x > contentWidth)
            outPoint.x = contentWidth;
        if (outPoint.y < 0)
            outPoint.y = 0;
        if (outPoint.y > contentHeight)
            outPoint.y = contentHeight;

        // Normalize by content width.
        outPoint.x /= (float) contentWidth;
        outPoint.y /= (float) contentHeight;

        return outPoint;
    }

    /**
     * Derives the surface rotation from device rotation and the app's orientation, then flags a
     * resize that the next onDrawFrame applies.
     */
    protected void configureRotation() {

        // onSurfaceChanged only produces 0 or 90, so in practice the surface counts as rotated
        // only when mDeviceRotation is 90.
        boolean rotatedSurface = mDeviceRotation != 0 && mDeviceRotation != 180;

        if (rotatedSurface) {
            // A landscape app keeps its own orientation regardless of handset rotation; otherwise
            // the surface counter-rotates by the device rotation, for example -90 before
            // normalization.
            if (mAppInfo != null && mAppInfo.isLandscape()) {
                // If the app is in landscape, we start the screen in landscape mode even if the handset is in portrait.
                mSurfaceRotation = 0 - mAppInfo.getOrientation();
            } else {
                mSurfaceRotation = 0 - mDeviceRotation;
            }
        } else {
            mSurfaceRotation = 0;
        }

        // Normalize rotation.
        mSurfaceRotation = RotationUtils.normalizeDegrees(mSurfaceRotation);

        // Request a size update for next draw call.
        sizeChanged = true;
    }

    /**
     * Duplicates are not checked, so adding the same listener twice notifies it twice.
     */
    public void addSessionListener(SessionListener listener) {
        mSessionListeners.add(new WeakReference<SessionListener>(listener));
    }

    public void removeSessionListener(SessionListener listener) {
        List<WeakReference<SessionListener>> itemsToRemove = new ArrayList<WeakReference<SessionListener>>();
        for (WeakReference<SessionListener> item: mSessionListeners) {
            // Comparison is by identity; passing null removes every entry whose listener has
            // already been collected.
            if (item.get() == listener) {
                itemsToRemove.add(item);
            }
        }
        // Matches are collected first and removed in one call, which keeps the copy-on-write list
        // to a single rewrite.
        mSessionListeners.removeAll(itemsToRemove);
    }

    /**
     * Only the first start from STOPPED counts; it records the start time, switches to STARTED and
     * cancels the connect timeout before notifying listeners.
     */
    protected void dispatchSessionStarted() {
        if (mState != State.STOPPED) {
            return;
        }

        // Report session started on main thread.
        mTimeStarted = System.currentTimeMillis();
        mState = State.STARTED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Cleared references are skipped but stay in the list until
                // removeSessionListener(null) prunes them.
                for (WeakReference<SessionListener> s: mSessionListeners) {
                    SessionListener l = s.get();

                    if (l == null) {
                        continue;
                    }

                    l.onSessionStarted(mAppInfo, mCampaignInfo);

                }
            }
        });
    }

    /**
     * Has no effect after FINISHED or FAILED, so only the first error or end reaches listeners; a
     * failure can still replace a STARTED session.
     */
    protected void dispatchSessionFailed(final int errorCode, final String errorMessage) {
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }

        mState = State.FAILED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<SessionListener> s: mSessionListeners) {
                    SessionListener l = s.get();

                    if (l == null) {
                        continue;
                    }

                    l.onSessionFailed(errorCode, errorMessage);

                }
            }
        });
    }

    /**
     * Converts an enum code to its ordinal, for example TIMEOUT becomes 5, so both overloads
     * report through the same integer callback.
     */
    protected void dispatchSessionFailed(final ErrorCode errorCode, String errorMessage) {
        dispatchSessionFailed(errorCode.ordinal(), errorMessage);
    }

    /**
     * If the session never started, the start time is set to now and the reported duration is 0
     * seconds.
     */
    protected void dispatchSessionFinished() {
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }

        if (mTimeStarted == 0) {
            mTimeStarted = System.currentTimeMillis();
        }

        // Duration is measured before the state change and integer-divided when reported, so
        // 95,400 ms is delivered as 95.
        final long elapsedTime = System.currentTimeMillis() - mTimeStarted;

        mState = State.FINISHED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<SessionListener> s: mSessionListeners) {
                    SessionListener l = s.get();

                    if (l == null) {
                        continue;
                    }
                    // Session time is reported in seconds.
                    l.onSessionFinished((int) (elapsedTime / 1000));
                }
            }
        });
    }

    /**
     * Runs on the GL thread; pending size changes are applied before rendering even when no view
     * is set.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {

        // The flag is cleared even when configureNativeSize returns early for missing sizes;
        // stream info later calls configureRotation, which sets it again.
        if (sizeChanged) {
            configureNativeSize();
            sizeChanged = false;
        }

        if (mSurfaceView == null) {
            return;
        }

        native_gl_render(mNativePointer);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) { }

    /**
     * Reads the display through mSurfaceView, so setView must have been called before the surface
     * changes.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {

        containerWidth = width;
        containerHeight = height;

        WindowManager windowManager = (WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE);

        // ROTATION_180 maps to 0 and ROTATION_270 to 90, so mDeviceRotation only ever takes the
        // values 0 or 90 here.
        switch(windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                mDeviceRotation = 0;
                break;
            case Surface.ROTATION_90:
                mDeviceRotation = 90;
                break;
            case Surface.ROTATION_180:
                mDeviceRotation = 0;
                break;
            case Surface.ROTATION_270:
                mDeviceRotation = 90;
                break;
            default:
                mDeviceRotation = 0;
                break;
        }

        configureRotation();
    }

    /**
     * Keys that are absent keep their previous content size; a parse error is logged and rotation
     * is not reconfigured.
     */
    public void onStreamInfoReceived(String streamInfoJSON) {

        if (streamInfoJSON == null) {
            return;
        }

        try {
            JSONObject streamInfo = new JSONObject(streamInfoJSON);

            if (streamInfo.has("width")) {
                contentWidth = streamInfo.getInt("width");
            }

            if (streamInfo.has("height")) {
                contentHeight = streamInfo.getInt("height");
            }

            if (mAppInfo != null) {
                mAppInfo.setWidth(contentWidth);
                mAppInfo.setHeight(contentHeight);
            }

            // If this message indicates a video size change, we may have to resize.
            configureRotation();

        } catch (JSONException e) {
            Log.e(TAG, "Could not parse JSON: " + streamInfoJSON);
        }
    }

    /**
     * The first ready frame moves a STOPPED session to STARTED even when no view is attached, but
     * mFrameRendered and the render request need a view.
     */
    public void onRenderReady() {
        // When first frame received dispatch start event.
        if (mState == State.STOPPED) {
            dispatchSessionStarted();
        }

        if (mSurfaceView == null) {
            return;
        }

        mFrameRendered = true;
        mSurfaceView.requestRender();
    }

    /**
     * Buffers are dropped while audio is disabled, after the track is cleared, or once the session
     * is FINISHED; a FAILED session still plays audio.
     */
    public void onAudioReady(byte[] buffer, int size) {
        if (!mAudioEnabled)
            return;
        // Audio is dropped once the session has finished or stop() has cleared the track. Playback
        // starts lazily on the first buffer.
        // A local copy, since stop() may clear the field on the main thread meanwhile.
        AudioTrack track = mAudioTrack;
        if (track != null && mState != State.FINISHED) {
            try {
                // Playback starts on the first buffer that finds the track stopped, so no separate
                // start call is needed.
                if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    track.play();
                }

                track.write(buffer, 0, size);

            } catch (IllegalStateException e) {
                // A track in an invalid state drops the buffer without reporting an error.
                return;
            }
        }
    }

    /**
     * Treated like a local stop, so the disconnect reports NO_FRAME or finished under the same
     * rules as stop().
     */
    public void onStreamDisconnected() {
        stop();
    }

    public void onSessionFailed(int errorCode, String errorMessage) {
        dispatchSessionFailed(errorCode, errorMessage);
    }

    /**
     * Synchronized so concurrent callers cannot interleave updates to scale and margins, which
     * createNormalizedPoint reads.
     */
    private synchronized void configureNativeSize() {

        // Without a content or container width the scale would divide by zero or collapse, so
        // resizing waits for both.
        if (contentWidth == 0 || containerWidth == 0) {
            return;
        }

        int adWidth;
        int adHeight;

        // If the device is rotated compared to what the VM assumes, we must send a rotated
        // size to native, then apply an additional rotation to the matrix.
        if (mDeviceRotation == 0 || mDeviceRotation == 180) {
            adWidth = contentWidth;
            adHeight = contentHeight;
        } else {
            adWidth = contentHeight;
            adHeight = contentWidth;
        }

        // The smaller ratio fits the whole stream inside the container. For a 1080x1920 container
        // and 1280x720 content at rotation 0, the scale is min(0.84375, 2.667) = 0.84375, giving a
        // 1080x607 stream.
        scale = Math.min(containerWidth * 1.0f / adWidth, containerHeight * 1.0f / adHeight);

        int streamWidth = (int) (adWidth * scale);
        int streamHeight = (int) (adHeight * scale);

        // Center
        marginLeft = (containerWidth - streamWidth) / 2;
        // Continuing that example, marginLeft is 0 and marginTop is (1920 - 607) / 2 = 656, which
        // centers the video vertically.
        marginTop = (containerHeight - streamHeight) / 2;

        // Tell native code to resize.
        native_gl_resize(mNativePointer, streamWidth, streamHeight,
                marginLeft, marginTop, mSurfaceRotation);

    }

    /**
     * Returns the handle stored in mNativePointer, which every other native method receives as its
     * first argument.
     */
    private native long native_player_init(String nativeParams);
    private native void native_player_connect(long nativePointer, String host, int port, String sessionToken);
    private native void native_player_disconnect(long nativePointer);
    private native void native_player_destroy(long nativePointer);
    private native void native_player_set_connection_message(long nativePointer, String jsonMessage);
    private native void native_gl_render(long nativePointer);
    private native void native_gl_resize(long nativePointer, int width, int height, int marginLeft,
                                             int marginTop, int rotation);
    private native void native_gl_set_blur_enabled(long nativePointer, boolean enabled);
    private native void native_send_event(long nativePointer, CVMEvent event, boolean reliable);
    private native void native_send_json(long nativePointer, String jsonMessage);
}
