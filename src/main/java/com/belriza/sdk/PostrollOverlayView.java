/*
 * Shows the overlay after playback: a heading, the app name and cached icon, then either a
 * countdown row or a button, all inside mContainer, which is then turned by mUIRotation. The
 * constructor fixes mLandscape and mUIRotation and then builds the views. Every completion path
 * goes through dispatchCompletion: the timer, the button, a tap anywhere on a tappable creative,
 * and the manual hit-test in onTouchEvent. That method calls the listener once and then drops it,
 * so later triggers do nothing. When the content is rotated, onTouchEvent maps raw touches back
 * through translatePoint and hit-tests the button itself.
 */
package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;
import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;
import com.belriza.util.RotationUtils;

import java.io.File;

/**
 * Overlay view rendered following Voxel playback.
 */
public class PostrollOverlayView extends AppOverlayView {

    // Classname for log messages
    protected static final String TAG = PostrollOverlayView.class.getSimpleName();

    /**
     * Listener for postroll callbacks.
     */
    public interface CompletionListener {
        /**
         * Called when the user taps or the timer completes
         */
        public void onPostrollCompleted();
    }

    // The callback for postroll completions
    private CompletionListener mListener;

    // Prompt
    private TextView mHeading;

    // Application name
    private TextView mAppName;

    // Application icon
    private ImageView mAppIcon;

    // Message
    private TextView mMessage;

    // Progress display
    ProgressWheel mSpinner;

    // Progress display container
    private LinearLayout mSpinnerContainer;

    // Button
    private Button mButton;

    // Are we in landscape mode
    private boolean mLandscape;

    // Rotation applied to rendering
    private int mUIRotation;

    /**
     * Unsupported constructor
     * @param context the Android context
     */
    public PostrollOverlayView(Context context) {
        super(context);
        // Only the campaign-aware constructor is usable; this one finishes the base construction
        // and then always throws.
        throw new IllegalArgumentException("This constructor is not implemented");
    }

    /**
     * Creates the postroll view for the provided campaign
     * @param context the Android context
     * @param info the campaign object
     * @param appInfo the AppInfo from the campaign
     * @param landscape true if we are in landscape orientation
     * @param uiRotation the angle of rotation required
     */
    public PostrollOverlayView(Context context, CampaignInfo info, AppInfo appInfo, boolean landscape, int uiRotation) {
        super(context, info, appInfo);

        // Account for landscape and rotation
        if(uiRotation == 0 || uiRotation == 180) {
            mLandscape = landscape;
        }
        else {
            mLandscape = !landscape;
        }
        // Both fields are set before createSubviews runs on the next line because it reads them;
        // the rotation is also used later by onTouchEvent and translatePoint.
        mUIRotation = uiRotation;

        // Create subviews
        createSubviews();
    }

    /**
     * Sets the listener notified when the postroll completes.
     * @param listener the completion listener.
     */
    public void setCompletionListener(CompletionListener listener) {
        // Set this before the countdown started in createSubviews elapses; a completion that finds
        // no listener is dropped and is not replayed.
        mListener = listener;
    }

    @Override
    protected void createSubviews() {

        super.createSubviews();

        int containerWidth;
        int verticalSpacing;
        int containerPadding;

        // Landscape uses a wider container with tighter spacing: 350dp wide, 15dp gaps and 30dp
        // under the icon, against 300dp, 20dp and 40dp in portrait.
        if(mLandscape) {
            containerWidth = dpToPixels(350);
            verticalSpacing = dpToPixels(15);
            containerPadding  = dpToPixels(30);
        }
        else {
            containerWidth = dpToPixels(300);
            verticalSpacing = dpToPixels(20);
            containerPadding = dpToPixels(40);
        }

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(containerWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer.setLayoutParams(containerParams);
        mContainer.setGravity(Gravity.CENTER);
        // Lets children draw past the container's bounds instead of being cut off at its edges.
        mContainer.setClipChildren(false);

        mHeading = new TextView(getContext());
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headingParams.gravity = Gravity.CENTER_HORIZONTAL;
        mHeading.setLayoutParams(headingParams);
        mHeading.setTextColor(getTextColor());
        mHeading.setTextSize(19);
        mHeading.setText("Thanks for playing");
        mContainer.addView(mHeading);

        mAppName = new TextView(getContext());
        LinearLayout.LayoutParams appNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        appNameParams.topMargin = verticalSpacing;
        appNameParams.gravity = Gravity.CENTER_HORIZONTAL;
        mAppName.setLayoutParams(appNameParams);
        mAppName.setTextColor(getTextColor());
        mAppName.setTextSize(19);
        mAppName.setTypeface(Typeface.DEFAULT_BOLD);
        mAppName.setText(mAppInfo.getName());
        mContainer.addView(mAppName);

        mAppIcon = new ImageView(getContext());
        int imageSize = dpToPixels(70);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        iconParams.topMargin = verticalSpacing;
        // containerPadding serves only as this gap between the icon and the timer row or button
        // below it.
        iconParams.bottomMargin = containerPadding;
        mAppIcon.setLayoutParams(iconParams);
        mAppIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        AppIcon icon = mAppInfo.getIcon();
        // With no icon the view is never added and its margins vanish; with an icon whose file is
        // not cached, the empty 70dp view still takes its space.
        if(icon != null) {
            File iconFile = VoxelSDK.getAssetManager().getCachedFile(icon.getAssetKey());

            if(iconFile != null) {
                BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconFile.getAbsolutePath());
                mAppIcon.setImageDrawable(iconDrawable);
            }
            mContainer.addView(mAppIcon);
        }

        // TIMER campaigns get an icon-and-text row and complete by themselves after the set
        // duration; every other type gets a button the user must press.
        if(mCampaignInfo.getPostrollType() == CampaignInfo.PostrollType.TIMER) {
            mSpinnerContainer = new LinearLayout(getContext());
            LinearLayout.LayoutParams spinnerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mSpinnerContainer.setLayoutParams(spinnerContainerParams);
            mSpinnerContainer.setOrientation(LinearLayout.HORIZONTAL);
            mSpinnerContainer.setGravity(Gravity.CENTER_VERTICAL);

            ImageView spinnerLabel = new ImageView(getContext());
            int spinnerLabelSize = dpToPixels(25);
            LinearLayout.LayoutParams spinnerLabelParams = new  LinearLayout.LayoutParams(spinnerLabelSize, spinnerLabelSize);
            spinnerLabel.setLayoutParams(spinnerLabelParams);
            // The label uses a fixed bundled asset, looked up in the same cache as the app icon;
            // if it is missing, the 25dp label stays blank.
            File iconFile = VoxelSDK.getAssetManager().getCachedFile(StaticAsset.GOOGLE_PLAY_ICON.getAssetKey());
            if(iconFile != null) {
                BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconFile.getAbsolutePath());
                spinnerLabel.setImageDrawable(iconDrawable);
            }
            spinnerLabel.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mSpinnerContainer.addView(spinnerLabel);

            mMessage = new TextView(getContext());
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageParams.leftMargin = dpToPixels(8);
            messageParams.weight=2.0f;
            mMessage.setLayoutParams(messageParams);
            mMessage.setTextColor(getTextColor());
            mMessage.setTextSize(19);
            mMessage.setText(mCampaignInfo.getPostrollOverlayText());
            mSpinnerContainer.addView(mMessage);
            // The countdown begins here, during construction, not when the view is shown or
            // attached.
            startTimer();
            mContainer.addView(mSpinnerContainer);
        } else {
            mButton = new Button(getContext());
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dpToPixels(200), LinearLayout.LayoutParams.WRAP_CONTENT);
            mButton.setLayoutParams(buttonParams);
            mButton.setBackgroundDrawable(createButtonDrawable());
            mButton.setTextColor(Color.WHITE);
            mButton.setText(mCampaignInfo.getPostrollOverlayText());
            mButton.setTextSize(18);
            // Button taps go through dispatchCompletion, so they share the once-only guard with
            // the timer and the whole-view tap.
            mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchCompletion();
                }

            });
            mContainer.addView(mButton);
        }

        // For tappable creatives a tap anywhere on the overlay also completes; in the TIMER case
        // this lets the user skip the countdown.
        if(mCampaignInfo.isTappableCreative()) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchCompletion();
                }
            });
        }

        // Applied last, after every child is added, so the fully built container is rotated as
        // one.
        RotationUtils.applyRotation(mContainer, mUIRotation);
    }

    /**
     * Schedules one completion on this view after the campaign's duration, given in seconds; e.g.
     * a duration of 5 posts the callback 5000 ms later.
     */
    protected void startTimer() {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {

                dispatchCompletion();
            }
        }, mCampaignInfo.getPostrollOverlayDuration() * 1000);
    }

    /**
     * Notifies the listener that the postroll has completed and clears the saved reference.
     */
    protected void dispatchCompletion() {

        // Clearing the reference after the first call makes repeats harmless: if the timer fires
        // after a tap, or the other way round, the second call finds no listener and does nothing.
        if(mListener != null) {
            mListener.onPostrollCompleted();
        }

        mListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // super handles normal click dispatch, including the whole-view listener of tappable
        // creatives; its result is ignored and true is always returned, so this view consumes
        // every touch it receives.
        super.onTouchEvent(event);

        // Unrotated content needs no manual hit-testing, because the button's own click listener
        // handles its taps.
        if(mUIRotation == 0) {
            return true;
        }

        // Check for touches
        if(mButton != null) {

            // Only the button variant (non-TIMER) has a target to test; the countdown row ignores
            // touches here.
            int[] buttonLocation = new int[2];
            mButton.getLocationOnScreen(buttonLocation);

            int[] touch = new int[]{(int)event.getRawX(), (int)event.getRawY()};
            // The raw screen point is mapped through the inverse rotation before it is compared
            // with the button's on-screen rectangle.
            translatePoint(touch);

            // Strict comparisons mean a touch exactly on the button's edge misses; a down inside
            // shows the pressed state, and an up inside releases it and completes.
            if(touch[0] > buttonLocation[0] && touch[1] > buttonLocation[1] &&
                    touch[0] < buttonLocation[0] + mButton.getWidth() &&
                    touch[1] < buttonLocation[1] + mButton.getHeight()) {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mButton.setPressed(true);
                } else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mButton.setPressed(false);
                    dispatchCompletion();
                }
            }
        }

        return true;
    }

    /**
     * Translates a set of touch coordinates for rotation.
     *
     * @param point point to translate, x becomes coords[0], y becomes coords[1].
     */
    protected void translatePoint(int[] point) {

        // Works in place: shifts the point to be relative to this view's window location, rotates
        // it by minus mUIRotation about the view's center, then shifts it back.
        int[] localOrigin = new int[]{0,0};
        getLocationInWindow(localOrigin);

        point[0] -= localOrigin[0];
        point[1] -= localOrigin[1];

        // Only positive rotations are undone; 0 or a negative value leaves the point unchanged,
        // since the two shifts cancel.
        if(mUIRotation > 0) {
            float degrees = RotationUtils.normalizeDegrees(0 - mUIRotation);
            int halfWidth = getWidth()/2;
            int halfHeight = getHeight()/2;
            // Converts degrees to radians; e.g. an angle of 270 degrees gives cos near 0 and sin
            // near -1.
            float theta = (float)(degrees*Math.PI/180.0f);
            float sin_t = (float)Math.sin(theta);
            float cos_t = (float)Math.cos(theta);

            point[0] -= halfWidth;
            point[1] -= halfHeight;

            // A 2D rotation about the view's center: with cos 0 and sin -1, a point 100 px right
            // of center (100, 0) becomes (0, -100), 100 px above it.
            float xprime = cos_t*point[0] - sin_t*point[1];
            float yprime = sin_t*point[0] + cos_t*point[1];

            // The int cast truncates toward zero, so the result can be off by up to one pixel.
            point[0] = (int)xprime + halfWidth;
            point[1] = (int)yprime + halfHeight;
        }

        point[0] += localOrigin[0];
        point[1] += localOrigin[1];
    }
}
