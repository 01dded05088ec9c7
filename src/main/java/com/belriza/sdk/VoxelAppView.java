/*
 * A RelativeLayout that fills itself with a GLSurfaceView rendered by a PlayerEngine and runs one
 * remote session at a time through a small state machine. setAppConfig moves the view to PREPARED,
 * and start() moves it to STARTING and launches a background CreateSessionTask; that task's
 * main-thread result either sets STARTED and has the engine connect to the returned host, or sets
 * FAILED. While STARTED, each touch on the surface becomes a sequenced touch event sent through
 * the engine. stop(), also reached when the surface is destroyed, returns to STOPPED, and engine
 * session callbacks report metrics and log events in background tasks.
 */
package com.belriza.sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.util.Point;
import com.belriza.util.RotationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An interactive view that connects and displays Voxel content.
 *
 */
public class VoxelAppView extends RelativeLayout implements SurfaceHolder.Callback, SessionListener {
    public static final String TAG = VoxelAppView.class.getSimpleName();

    /**
     * Acts as the surface's renderer and holds the session listeners; it is created once in
     * createSubViews and kept across stop and start.
     */
    private PlayerEngine mPlayerEngine;

    private GLSurfaceView mSurfaceView;

    private VoxelAppConfig mAppConfig;

    /**
     * Read on the main thread by start, stop and processEvent, and by
     * CreateSessionTask.onPostExecute to notice a stop that happened while the session request was
     * in flight.
     */
    protected State mState;

    /**
     * Starts at 1 and grows by one per touch event sent; stop never resets it, so numbering keeps
     * climbing across sessions on the same view.
     */
    private int mEventSequence;

    /**
     * Filled only once a session is created; log and metric tasks that run earlier send id 0 and a
     * null token.
     */
    protected String mSessionToken;
    protected long mSessionId;

    /**
     * Ids of pointers currently down, as MotionEvent pointer ids; every touch event reports all of
     * them, not only the one that changed.
     */
    private Set<Integer> mActivePointers;

    protected SessionStats mSessionStats;

    /**
     * Current state of the app view
     */
    public enum State {
        STOPPED, PREPARED, STARTING, STARTED, FAILED
    }

    public VoxelAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    public VoxelAppView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public VoxelAppView(Context context) {
        super(context);

        initialize();
    }

    /**
     * Shared by all three constructors; the surface and engine exist from here on, so listener
     * methods and getControlRotation work before any config is set.
     */
    private void initialize() {
        createSubViews();
        mEventSequence = 1;
        mActivePointers = new HashSet<Integer>();
        mState = State.STOPPED;

        mSessionStats = new SessionStats(getContext());
    }

    /**
     * Sets the configuration for the view and marks it prepared to launch
     * @param campaignId
     *      The campaign to display in this view.
     */
    public void setAppConfig(int campaignId) {
        // Wraps the id in a fresh config, so settings from any earlier config are not carried
        // over.
        VoxelAppConfig spec = new VoxelAppConfig();
        spec.setCampaignId(campaignId);

        this.setAppConfig(spec);
    }

    /**
     * Sets the configuration for the view and marks it prepared to launch
     * @param appConfig
     *      The configuration to apply to the view.
     */
    public void setAppConfig(VoxelAppConfig appConfig) {
        // Sets PREPARED whatever the current state is, even while STARTED; a running session is
        // not touched.
        mAppConfig = appConfig;
        mState = State.PREPARED;
    }

    /**
     * Gets the configuration for the currently running session, if any
     * @return
     *      The current session config.
     */
    public VoxelAppConfig getAppConfig() {
        return mAppConfig;
    }

    /**
     * Gets the current state of the view.
     * @return
     *      Returns the current state of the app view.
     *
     * @see State
     */
    public State getState() {
        return mState;
    }

    /**
     * Starts the session if prepared.
     */
    public void start() {
        // Repeat calls while starting or started are ignored, but STOPPED and FAILED throw, so
        // after stop() or a failure setAppConfig must be called again before restarting.
        if (mState == State.STARTED || mState == State.STARTING) {
            return;
        } else if (mState != State.PREPARED) {
            throw new IllegalStateException("VoxelAppView has not been prepared");
        }

        // Set before the task runs so a second start() returns early and onPostExecute can tell
        // whether stop() ran in between.
        mState = State.STARTING;

        mSurfaceView.setOnTouchListener(mTouchEventHandler);
        // Undoes what a stop() did to the surface and the engine.
        mSurfaceView.onResume();
        mPlayerEngine.setView(mSurfaceView);

        // Written into the stored config object, which is the same object the caller passed to
        // setAppConfig.
        final List<String> bestDatacenters = VoxelSDK.getConnectionMonitor().getBestDatacenters();

        Log.i(TAG, "starting session with preferred DCs: " + bestDatacenters);

        mAppConfig.setDatacenters(bestDatacenters);

        // An AsyncTask instance runs only once, so each start builds a new one.
        CreateSessionTask sessionTask = new CreateSessionTask();
        sessionTask.execute(mAppConfig);

        logSessionEvent("requesting session with: " + mAppConfig);
    }

    public void stop() {
        // Only STARTING and STARTED are stopped; setting STOPPED first makes a pending
        // CreateSessionTask discard its result.
        if (mState != State.STARTED && mState != State.STARTING) {
            return;
        } else {
            mState = State.STOPPED;
        }

        if (mSurfaceView != null) {
            mSurfaceView.setOnTouchListener(null);
            mSurfaceView.onPause();
        }
        // Fingers that were down get no up once the listener is gone.
        mActivePointers.clear();

        mPlayerEngine.stop();
        // Detached here and reattached by start() through setView.
        mPlayerEngine.setView(null);
    }

    /**
     * Get the rotation of the controls relative to the client device's orientation.
     * @return
     *      Returns the rotation of the client device that assumes identity with the remote app.
     */
    public int getControlRotation() {
        // return the remote app orientation relative to the client device orientation.
        return RotationUtils.normalizeDegrees((mPlayerEngine.getAppInfo() != null ? mPlayerEngine.getAppInfo().getOrientation() : 0) - mPlayerEngine.getDeviceRotation());
    }

    protected void setBlurEnabled(boolean blurEnabled) {
        mPlayerEngine.setBlurEnabled(blurEnabled);
    }

    protected void setAudioEnabled(boolean audioEnabled) {
        mPlayerEngine.setAudioEnabled(audioEnabled);
    }

    /**
     * The task reads mSessionId and mSessionToken when it runs, so events logged before a session
     * exists carry no session.
     */
    protected void logSessionEvent(String eventName) {
        LogSessionEventTask task = new LogSessionEventTask();
        task.execute(eventName);
    }

    public void addSessionListener(SessionListener sessionListener) {
        mPlayerEngine.addSessionListener(sessionListener);
    }

    public void removeSessionListener(SessionListener sessionListener) {
        mPlayerEngine.removeSessionListener(sessionListener);
    }

    /**
     * Builds an OpenGL ES 2 surface drawn by the engine, and registers this view as a session
     * listener so the onSession callbacks below receive engine events.
     */
    protected void createSubViews() {
        mSurfaceView = new GLSurfaceView(getContext());
        mPlayerEngine = new PlayerEngine(getContext().getCacheDir().toString());

        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(mPlayerEngine);
        mSurfaceView.getHolder().addCallback(this);

        // GLSurfaceView redraws in this mode only when a render is requested, not continuously.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mPlayerEngine.setView(mSurfaceView);

        addSessionListener(this);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        this.addView(mSurfaceView, params);
    }

    /**
     * Example: finger A goes down (ACTION_DOWN) and A is sent as type 0; finger B goes down
     * (POINTER_DOWN), so A is sent as move and B as down; A lifts (POINTER_UP), so A is sent as up
     * and removed while B moves; finally ACTION_UP sends B as up and empties the set.
     */
    private void processEvent(MotionEvent event) {
        if (mState != State.STARTED) {
            return;
        }
        CVMEvent cvmEvent = new CVMEvent();
        // event type 0: touch event
        cvmEvent.setType(0);
        cvmEvent.setTimestamp(System.currentTimeMillis());
        cvmEvent.setSequence(mEventSequence++);

        CVMTouchEvent touchEvent = new CVMTouchEvent();

        final int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        final int actionPointerId = event.getPointerId(actionIndex);

        Point p;

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            mActivePointers.add(actionPointerId);
        }

        // Removal waits until after the loop because changing a HashSet while iterating it throws
        // ConcurrentModificationException.
        List<Integer> ptsToRemove = new ArrayList<Integer>();
        boolean anyTouchUpdate = false;

        // touch types: 0 = down, 1 = move, 2 = up
        for (int i : mActivePointers) {
            CVMTouch touch = new CVMTouch();
            touch.setIndex(i);

            int index = event.findPointerIndex(i);
            // The engine converts raw view pixels into its normalized coordinates before they are
            // sent.
            p = mPlayerEngine.createNormalizedPoint(event.getX(index), event.getY(index));

            touch.setX(p.x);
            touch.setY(p.y);

            touch.setPressure(event.getPressure(index));
            // Every touch carries the same fixed radius of 5.
            touch.setRadius(5);

            // UP and CANCEL end every tracked pointer, not just the acting one, so the set is
            // emptied.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // always on last
                touch.setType(2);

                ptsToRemove.add(i);
                anyTouchUpdate = true;
            } else if (actionPointerId != i) {
                touch.setType(1);
            } else {
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touch.setType(0);
                        anyTouchUpdate = true;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touch.setType(2);

                        ptsToRemove.add(i);
                        anyTouchUpdate = true;
                        break;
                    default:
                        touch.setType(1);
                        break;
                }
            }

            touchEvent.addTouch(touch);
        }

        mActivePointers.removeAll(ptsToRemove);

        cvmEvent.setTouchEvent(touchEvent);

        // The flag is true when any pointer went down or up in this event and false for events
        // that only move.
        mPlayerEngine.sendEvent(cvmEvent, anyTouchUpdate);
    }

    /**
     * Returns true so the surface consumes every touch, even ones processEvent drops because the
     * view is not STARTED.
     */
    OnTouchListener mTouchEventHandler = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            processEvent(event);

            return true;
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surface destroyed, stopping");

        // The view stays, so a later start() can use it again once it has a new surface.
        mSurfaceView.setOnTouchListener(null);

        this.stop();
    }

    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo ad) {
        // Stops the VM connect timer that onPostExecute started, then reports the session as
        // successful.
        mSessionStats.finishTimerFor("connect_delay_vm");
        new UpdateMetricsTask().execute(true);

        logSessionEvent("frame received from client, session started");
    }
    @Override
    public void onSessionFailed(int rc, String message) {
        new UpdateMetricsTask().execute(false);

        logSessionEvent(String.format("session failed with code: %d, message: %s", rc, message));
    }
    @Override
    public void onSessionFinished(int reason) {
        // Reports success whatever the finish reason is.
        new UpdateMetricsTask().execute(true);
    }

    /**
     * doInBackground runs off the main thread, while onPostExecute runs on the main thread and is
     * the only place that moves STARTING to STARTED or FAILED.
     */
    private class CreateSessionTask extends AsyncTask<VoxelAppConfig, Void, CreateSessionResponse> {
        @Override
        protected CreateSessionResponse doInBackground(VoxelAppConfig... configs) {
            try {
                if (VoxelSDK.getApiClient() == null) {
                    return null;
                }

                VoxelAppConfig config = configs[0];

                // The API timer starts only when an API client exists and is finished in
                // onPostExecute on success.
                mSessionStats.startTimerFor("connect_delay_api");
                return VoxelSDK.getApiClient().createSession(config);
            } catch (IOException e) {
                mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Could not connect to API server");
                return null;
            }
        }

        @Override
        protected void onPostExecute(CreateSessionResponse result) {
            // abort, the user stopped while we were fetching session
            if (mState != State.STARTING) {
                return;
            } else if (result == null || !result.isSuccess()) {
                Log.e(TAG, "Received failure from server");

                mState = State.FAILED;
                mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Failed to create session");
                return;
            } else {
                // Id and token are stored first so later metric and log tasks are tied to this
                // session.
                mSessionId = result.getSessionId();
                mSessionToken = result.getSessionToken();
                mSessionStats.finishTimerFor("connect_delay_api");
                mSessionStats.startTimerFor("connect_delay_vm");

                // STARTED is set before connecting, so touches are forwarded as soon as the
                // connection is requested.
                mState = State.STARTED;

                mPlayerEngine.setAppInfo(result.getAppInfo(), result.getCampaignInfo());
                mPlayerEngine.connectToVM(result.getHost(), result.getStartPort(), result.getSessionToken());

                logSessionEvent("connecting to VM");
            }
        }
    }

    /**
     * Any exception, including a missing API client, is logged and dropped, so a metrics failure
     * never reaches the caller.
     */
    private class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void> {
        protected Void doInBackground(Boolean... success) {
            try {
                VoxelSDK.getApiClient().updateSessionMetrics(mSessionId, mSessionToken, success[0], mSessionStats.getStats());
            } catch (IOException e) {
                Log.w(TAG, "Could not log session stats");
            } catch (Exception e) {
                Log.w(TAG, "Exception while recording session data");
            }

            return null;
        }
    }

    private class LogSessionEventTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... eventName) {
            Map<String, Object> eventData = new HashMap<String, Object>();
            eventData.put("source", "android_client");
            // Time is sent in whole seconds, unlike the millisecond touch timestamps.
            eventData.put("source_time", System.currentTimeMillis() / 1000);
            eventData.put("name", eventName[0]);

            // Without an API client there is nowhere to log, as in CreateSessionTask.
            if (VoxelSDK.getApiClient() == null) {
                return null;
            }

            VoxelSDK.getApiClient().logSessionEvent(mSessionId, mSessionToken, eventData);

            return null;
        }
    }
}
