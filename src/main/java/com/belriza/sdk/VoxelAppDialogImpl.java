/*
 * A dialog that hosts an AppDialogView around a session view, sizes its window to the visible
 * display frame, and resizes again to the app's aspect ratio once the session starts. show() or
 * showBlurredPreroll() starts the view. onSessionStarted then either starts the session at once or
 * waits for the preroll button. Once started, the session runs the countdown, schedules the close
 * button and may show the install button. Close, install, back and timer completion all go through
 * stopWithReason, which records mReason. onSessionFinished reads that reason to report events,
 * notify the listener, dismiss, and possibly open the store. mCampaignInfo, mSessionStarted and
 * mBlurredPreroll are shared across these steps.
 */
package com.belriza.sdk;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialog is its own session listener: the constructor registers it on the voxel view, so the
 * session callbacks below drive its lifecycle.
 */
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog {

    public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();

    /**
     * Posted on mAppView by configureCloseButtonWithDelay. It is removed before each repost and
     * during cleanup, so a stale reveal cannot fire after the delay changes or the dialog goes
     * away.
     */
    private Runnable mDelayEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mAppView.getCloseButton().setVisibility(View.VISIBLE);
        }
    };

    /**
     * Written only by stopWithReason; a null here when onSessionFinished runs means no stop reason
     * was recorded.
     */
    private FinishReason mReason;
    private StateListener mStateListener;
    PrerollOverlayView mPrerollOverlay;
    private RelativeLayout mBackgroundView;
    private AppDialogView mAppView;

    private boolean mLandscape;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;
    /**
     * Set only by showBlurredPreroll; it decides whether onSessionStarted starts the session
     * itself or waits for the preroll button.
     */
    private boolean mBlurredPreroll = false;
    private AdTimer mAdTimer;
    /**
     * Makes startSession run its body once, and tells stopWithReason whether a preroll was
     * dismissed before the stop.
     */
    private boolean mSessionStarted = false;

    public VoxelAppDialogImpl(Context context) {
        super(context);
        // Window features must be requested before content is added, so this precedes
        // setContentView below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A0000000")));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(false);

        Rect displayFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        // Orientation is decided once, here, and every later layout and sizing step relies on this
        // value.
        mLandscape = displayFrame.width() > displayFrame.height();

        mAppView = new AppDialogView(context, mLandscape);

        mAppView.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopWithReason(FinishReason.USER_CLOSED);
            }
        });

        mAppView.getInstallButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopWithReason(FinishReason.INSTALL_REQUESTED);
            }
        });

        mAppView.getVoxelView().addSessionListener(this);

        mBackgroundView = new RelativeLayout(getContext());
        mBackgroundView.setGravity(Gravity.CENTER);

        mBackgroundView.addView(mAppView);

        // Runs before setContentView, so mAppView already carries its relative-size layout params
        // when it is attached.
        configureViews();
        setContentView(mBackgroundView);
    }


  @Override
  public void setAppConfig(int appId){
      mAppView.getVoxelView().setAppConfig(appId);
  }

  @Override
  public void setAppConfig(VoxelAppConfig config){
      mAppView.getVoxelView().setAppConfig(config);
  }

  @Override
    public void setStateListener(StateListener stateListener) {
        mStateListener = stateListener;
    }

    @Override
    public void show() {
        // Blur is on only if showBlurredPreroll set the flag first; a plain show() starts
        // unblurred.
        mAppView.getVoxelView().setBlurEnabled(mBlurredPreroll);
        mAppView.getVoxelView().start();
        super.show();
    }

    @Override
    public void onBackPressed() {
        // The default Dialog handling runs first; the stop is then recorded as a user close.
        super.onBackPressed();
        stopWithReason(FinishReason.USER_CLOSED);
    }

    /**
     * Shows the dialog with a blurred preroll overlay.
     *
     * @param campaignInfo the campaign shown in the preroll
     */
    public void showBlurredPreroll(CampaignInfo campaignInfo) {
        // Must be set before show() below, which reads it to enable blur.
        mBlurredPreroll = true;
        mCampaignInfo = campaignInfo;
        mPrerollOverlay = new PrerollOverlayView(getContext(), mCampaignInfo, mLandscape);
        mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAppView.getVoxelView().removeView(mPrerollOverlay);
                // startSession does nothing if a session was already started, so repeated clicks
                // do not restart the timer.
                startSession();

                VoxelSDK.reportEvent("will_play", mCampaignInfo);
            }
        });
        // Preroll audio follows the campaign setting; startSession later forces audio on.
        mAppView.getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());
        mAppView.getVoxelView().addView(mPrerollOverlay);
        show();
    }
    /**
     * Resizes the dialog based on the current screen dimensions.
     */
    private void configureViews() {
        Rect displayFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);

        // Example: a landscape frame of 1920x1080 gives an app view of 1766x864 (0.92 and 0.80,
        // truncated to int).
        float relativeWidth = mLandscape ? .92f : .80f;
        float relativeHeight = mLandscape ? .80f : .92f;

        int width = (int) (relativeWidth * displayFrame.width());
        int height = (int) (relativeHeight * displayFrame.height());

        // Size the window
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        // The window spans the whole visible frame; only the app view inside it gets the relative
        // size.
        params.width = displayFrame.width();
        params.height = displayFrame.height();
        // This assigns rather than adds, so any flags copied above are dropped.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);

        // Size the app view inside the background layout
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        mAppView.setLayoutParams(containerParams);
    }

    /**
     * Resizes the AppDialogView to fit the app's aspect ratio plus the top bar.
     *
     */
    private void updateViewSize(int appWidth, int appHeight) {
        // compute the target size
        double appAspect = (double) appWidth / appHeight;

        // appWidth / appHeight is computed in double, so a zero height gives infinity rather than
        // an exception.
        VoxelAppView voxelView = mAppView.getVoxelView();

        // The shorter side is always treated as width and the longer as height, so the fit is
        // computed in portrait terms; the sizing below swaps the result back for landscape.
        int viewWidth = Math.min(voxelView.getWidth(), voxelView.getHeight());
        int viewHeight = Math.max(voxelView.getWidth(), voxelView.getHeight());
        double viewAspect = viewWidth * 1.0 / viewHeight;

        int targetWidth;
        int targetHeight;
        // Example: view 1000x600 gives viewWidth 600, viewHeight 1000, viewAspect 0.6. An app of
        // 720x1280 (0.5625) fills the height: 562x1000. A square app fills the width: 600x600.
        if (appAspect < viewAspect) {
            targetHeight = viewHeight;
            targetWidth = (int) (targetHeight * appAspect);
        } else {
            targetWidth = viewWidth;
            targetHeight = (int) (targetWidth / appAspect);
        }

        if (mLandscape) {
            // In landscape the bar runs along a side, so its width is what extends the long axis.
            targetHeight += mAppView.getTopBar().getWidth();
        } else {
            targetHeight += mAppView.getTopBar().getHeight();
        }

        ViewGroup.LayoutParams params = mAppView.getLayoutParams();

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();

        // Swaps the portrait-terms result back: in landscape the long axis, targetHeight, becomes
        // the width.
        if(mLandscape){
            windowParams.width = targetHeight;
            params.width = targetHeight;
            windowParams.height = targetWidth;
            params.height = targetWidth;
        }
        else{
            windowParams.width = targetWidth;
            params.width = targetWidth;
            windowParams.height = targetHeight;
            params.height = targetHeight;
        }
        mAppView.setLayoutParams(params);
    }

    protected void startSession() {
        // Needs campaign info from either the preroll or onSessionStarted, and runs once per
        // dialog.
        if (mCampaignInfo != null && !mSessionStarted) {
            mSessionStarted = true;
            mAppView.getVoxelView().setBlurEnabled(false);
            mAppView.getVoxelView().setAudioEnabled(true);

            // Duration is in seconds; zero means there is no countdown at all.
            if (mCampaignInfo.getDuration() == 0) {
                // hide the progress timer when there is no duration
                mAppView.getProgressContainer().setVisibility(View.GONE);
            } else {
                // set up progress indicator
                mAppView.setProgress(0, Integer.toString(mCampaignInfo.getDuration()));
                mAppView.getProgressContainer().setVisibility(View.VISIBLE);
                // start timer
                mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
                mAdTimer.start();
            }

            configureCloseButtonWithDelay(mCampaignInfo.getCloseDelay());

            if (mCampaignInfo.shouldDisplayStoreButton()) {
                mAppView.getInstallButton().setVisibility(View.VISIBLE);
            }

            // A negative close delay keeps the close button hidden (see
            // configureCloseButtonWithDelay), so the install button is moved into a centered spot
            // along the bar instead.
            if (mCampaignInfo.getCloseDelay() < 0 && mCampaignInfo.shouldDisplayStoreButton()) {
                // reposition the install button when the close button is never shown
                Button installButton = mAppView.getInstallButton();
                RelativeLayout.LayoutParams installParams = (RelativeLayout.LayoutParams) installButton.getLayoutParams();
                if (mLandscape) {
                    installParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    installParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else {
                    installParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    installParams.addRule(RelativeLayout.CENTER_VERTICAL);
                }
                installButton.setLayoutParams(installParams);
            }
            
            // The control rotation is read after the session has started and is applied to the
            // dialog's own UI.
            int rotation = mAppView.getVoxelView().getControlRotation();
            mAppView.setUIRotation(rotation);
        }
    }

    /**
     * Shows the close button immediately if the delay is 0, after the delay if it is > 0, and hides it otherwise.
     *
     * @param delay The delay in seconds.
     */
    private void configureCloseButtonWithDelay(int delay) {
        // Example: a preroll delay of 5 followed by a session delay of -1. Without this removal,
        // the earlier reveal would still show the button after 5 s.
        mAppView.removeCallbacks(mDelayEnableCloseRunnable);
        if (delay == 0) {
            mAppView.getCloseButton().setVisibility(View.VISIBLE);
        } else if (delay > 0) {
            mAppView.getCloseButton().setVisibility(View.GONE);
            // Seconds to milliseconds: a delay of 3 posts the reveal 3000 ms later.
            mAppView.postDelayed(mDelayEnableCloseRunnable, 1000 * delay);
        } else {
            mAppView.getCloseButton().setVisibility(View.GONE);
        }
    }

    /**
     * Tries launching the app store for the current app.
     */
    private void launchAppStore() {
        // mAppInfo is set only in onSessionStarted, so nothing is launched if the session never
        // started.
        if (mAppInfo == null) {
            return;
        }

        try {
            String url = null;
            if (mCampaignInfo != null) {
                // URL precedence: a non-empty success URL first, then a market URI from the store
                // id, then the app's bundle id.
                if (mCampaignInfo.getSuccessURL() != null && mCampaignInfo.getSuccessURL().length() > 0) {
                    url = mCampaignInfo.getSuccessURL();
                } else if (mCampaignInfo.getStoreId() != null) {
                    url = String.format("market://details?id=%s", mCampaignInfo.getStoreId());
                }
            }

            if (url == null) {
                url = String.format("market://details?id=%s", mAppInfo.getBundleId());
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // If no activity can handle the URI, the exception is caught and nothing further
            // happens.
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    protected void stopWithReason(FinishReason reason) {
        // Cancelling first stops onFinish from issuing a second stop after this one.
        if(mAdTimer != null)
            mAdTimer.cancel();
        Log.i(TAG, "Stopping session for reason: " + reason);
        mReason = reason;
        mAppView.getVoxelView().stop();
        // The preroll was shown but its button was never pressed, so the ad is reported as not
        // played.
        if (mBlurredPreroll && !mSessionStarted) {
            VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
        }
    }

    protected void cleanupDialog() {
        // Clears both the pending close-button reveal and the countdown before dismissing, so
        // neither touches the views afterward.
        mAppView.removeCallbacks(mDelayEnableCloseRunnable);
        if(mAdTimer != null)
            mAdTimer.cancel();
        if (isShowing()) {
            try {
                dismiss();
            } catch(IllegalArgumentException e) {
                // the window may already be detached
                Log.e(TAG,"Exception during dismiss",e);
            }
        }
    }


    //
    // Session delegate methods
    //

    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
        // The listener hears about the start before app and campaign info are stored.
        if (mStateListener != null) {
            mStateListener.onSessionStarted();
        }

        mAppInfo = appInfo;
        mCampaignInfo = campaignInfo;
        updateViewSize(appInfo.getWidth(), appInfo.getHeight());

        // With a preroll, only the preroll close delay applies until the overlay button calls
        // startSession.
        if (mBlurredPreroll) {
            configureCloseButtonWithDelay(mCampaignInfo.getPrerollCloseDelay());
        } else {
            startSession();
        }
    }

    @Override
    public void onSessionFailed(int errorCode, String message) {
        if (mStateListener != null) {
            // A failure reports zero time, sends no analytics event and never opens the store.
            mStateListener.onSessionFinished(FinishReason.FAILED, 0);
        }
        cleanupDialog();
    }

    @Override
    public void onSessionFinished(int time) {
        // A null reason means stopWithReason was not called first; that finish is treated as an
        // install request, which leads to the store launch below.
        if (mReason == null) {
            mReason = FinishReason.INSTALL_REQUESTED;
        }

        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("duration", time);
        metadata.put("reason", mReason.toString());
        mAppView.getVoxelView().logSessionEvent(String.format("session finished after %d with %s", time, mReason.toString()));
        VoxelSDK.reportEvent("play_finished", mCampaignInfo, metadata);

        // A true return from the listener suppresses the store launch but not the show_app_store
        // event.
        boolean overridden = false;
        if (mStateListener != null) {
            overridden = mStateListener.onSessionFinished(mReason, time);
        }
        // The dialog is dismissed before any store activity is started.
        cleanupDialog();
        // report the store display unless the user closed the dialog
        if(mReason != FinishReason.USER_CLOSED)
            VoxelSDK.reportEvent("show_app_store", mCampaignInfo, metadata);
        // The store opens for every reason except USER_CLOSED, including TIMER_FINISHED.
        if (!overridden && mReason != FinishReason.USER_CLOSED) {
            launchAppStore();
        }
    }

    /**
     * Drives the progress display from the countdown and ends the session, or hands off to a
     * postroll, when it runs out; as an inner class it reads the dialog's fields directly.
     */
    protected class AdTimer extends CountDownTimer {
        private long duration;

        public AdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept so updateTimer can turn the remaining time into a completed fraction.
            duration = millisInFuture;
        }

        @Override
        public void onFinish() {
            updateTimer(0);
            // With a postroll, the stop waits for the postroll's completion callback instead of
            // happening right away.
            if (!mCampaignInfo.getPostrollType().equals(CampaignInfo.PostrollType.NONE)
                    && mAppInfo != null && mCampaignInfo != null) {
                // show the postroll view
                PostrollOverlayView postrollView = new PostrollOverlayView(getContext(), mCampaignInfo, mAppInfo, mLandscape, mAppView.getVoxelView().getControlRotation());
                postrollView.setCompletionListener(new PostrollOverlayView.CompletionListener() {
                    @Override
                    public void onPostrollCompleted() {
                        stopWithReason(VoxelAppDialog.FinishReason.TIMER_FINISHED);
                    }
                });
                // The session view is blurred beneath the postroll overlay.
                mAppView.getVoxelView().setBlurEnabled(true);
                mAppView.getVoxelView().addView(postrollView);
            } else {
                stopWithReason(VoxelAppDialog.FinishReason.TIMER_FINISHED);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimer(millisUntilFinished);
        }

        public void updateTimer(long millisUntilFinished) {
            // Example: duration 30000 and 12450 ms left rounds to "12" seconds and gives progress
            // (30000-12450)/30000 = 0.585.
            int totalSecondsRemaining = (int) Math.round(0.001 * millisUntilFinished);
            mAppView.setProgress((duration - millisUntilFinished) * 1.f / duration, Integer.toString(totalSecondsRemaining));
        }
    }
}
