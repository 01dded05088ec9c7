/*
 * Builds the layout for an app session dialog: a fixed 32 dp control bar and a VoxelAppView that
 * fills the remaining space. In landscape the bar is a column on the left; in portrait it is a row
 * across the top. The bar holds a progress wheel with a label, an install button with a cached
 * store icon, and a close button, all hidden at first. Other code reaches these through the
 * getters to show, hide and wire them. setUIRotation stores an angle that setProgress and
 * setOverlayText reuse on each update, so the angle applies only to updates made after it is set.
 */
package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.RotationUtils;

import java.io.File;

public class AppDialogView extends LinearLayout {

    protected static final String TAG = AppDialogView.class.getSimpleName();
    /**
     * Thickness of the text strip in dp, used when the strip is first added and again each time
     * rotateTextOverlay rebuilds its params.
     */
    private static final int OVERLAY_HEIGHT = 30;

    private RelativeLayout mTopBar;

    private FrameLayout mProgressContainer;
    private ProgressWheel mProgressWheel;
    private TextView mProgressText;

    private Button mInstallButton;
    private Button mCloseButton;

    private VoxelAppView mVoxelView;
    private TextView mTextOverlay;

    private DisplayMetrics mMetrics;

    /**
     * Fixed at construction; createSubviews reads it for every size and alignment that depends on
     * orientation.
     */
    protected boolean mLandscape;
    /**
     * The last angle passed to setUIRotation, 0 by default; rotateTextOverlay handles 0, 90, 180
     * and 270 specially.
     */
    private int mUIRotation;

    public AppDialogView(Context context) {
        this(context, false);
    }

    public AppDialogView(Context context, boolean landscape) {
        super(context);

        // createSubviews runs from this constructor and reads mLandscape, so the field must be
        // assigned first.
        mLandscape = landscape;

        createSubviews();
    }

    protected void createSubviews() {
        // The bar is added first, so it becomes the leading child: the left column when
        // horizontal, the top row when vertical.
        setOrientation(mLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        mTopBar = new RelativeLayout(getContext());

        int barWidth = dpToPixels(32);
        // The 32 dp value is the bar's thickness. Landscape uses it as the width with full height;
        // portrait swaps this to full width and 32 dp height. For example, at density 2 the
        // landscape column is 64 px wide.
        int barHeight = mLandscape ? LayoutParams.MATCH_PARENT : barWidth;
        barWidth = mLandscape ? barWidth : LayoutParams.MATCH_PARENT;
        int barPadding = dpToPixels(4);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(barWidth, barHeight);
        // A weight of 0 keeps the bar at its fixed thickness, while mVoxelView, the only weighted
        // child, takes all remaining space.
        layoutParams.weight = 0;
        mTopBar.setLayoutParams(layoutParams);

        // Padding is applied only along the bar's long axis, keeping the controls at each end off
        // the edges.
        if (mLandscape) {
            mTopBar.setPadding(0, barPadding, 0, barPadding);
        } else {
            mTopBar.setPadding(barPadding, 0, barPadding, 0);
        }

        mTopBar.setBackgroundColor(Color.parseColor("#393939"));
        addView(mTopBar);

        mProgressContainer = new FrameLayout(getContext());
        RelativeLayout.LayoutParams progressContainerParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // In landscape the progress sits at the bottom of the column, centered across it; in
        // portrait it sits at the left end, centered vertically.
        if (mLandscape) {
            progressContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            progressContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            progressContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        mProgressContainer.setLayoutParams(progressContainerParams);
        mProgressContainer.setVisibility(View.GONE);
        mTopBar.addView(mProgressContainer);

        mProgressWheel = new ProgressWheel(getContext());
        int wheelWidth = dpToPixels(32);
        FrameLayout.LayoutParams wheelParams = new FrameLayout.LayoutParams(wheelWidth, wheelWidth);
        wheelParams.gravity = Gravity.CENTER;
        mProgressWheel.setLayoutParams(wheelParams);
        mProgressWheel.setBarLength(dpToPixels(1f));
        mProgressWheel.setBarColor(Color.parseColor("#00A5DD"));
        mProgressWheel.setBarWidth(dpToPixels(2f));
        mProgressWheel.setRimWidth(dpToPixels(1f));
        mProgressWheel.setRimColor(Color.parseColor("#393939"));

        mProgressText = new TextView(getContext());
        FrameLayout.LayoutParams progressTextParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressTextParams.gravity = Gravity.CENTER;
        mProgressText.setLayoutParams(progressTextParams);
        mProgressText.setTextColor(Color.parseColor("#FFFFFF"));
        mProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

        // The wheel and label share a centered FrameLayout, so the label sits on the wheel's
        // middle.
        mProgressContainer.addView(mProgressWheel);
        mProgressContainer.addView(mProgressText);

        mInstallButton = new Button(getContext());
        int buttonDimension = dpToPixels(22);

        RelativeLayout.LayoutParams installButtonParams = new RelativeLayout.LayoutParams(buttonDimension, buttonDimension);
        // The install button is centered in both orientations, between the progress at one end and
        // the close button at the other.
        installButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mInstallButton.setLayoutParams(installButtonParams);
        mInstallButton.setVisibility(View.GONE);
        mInstallButton.setGravity(Gravity.CENTER);

        // load the Google Play icon from the cache
        File googlePlayIconFile =
                VoxelSDK.getAssetManager().getCachedFile(StaticAsset.GOOGLE_PLAY_ICON.getAssetKey());
        // When the icon is not cached, the button keeps its default background.
        if (googlePlayIconFile != null) {
            BitmapDrawable playDrawable =
                    new BitmapDrawable(getContext().getResources(), googlePlayIconFile.getAbsolutePath());
            mInstallButton.setBackgroundDrawable(playDrawable);
        }

        mTopBar.addView(mInstallButton);

        mCloseButton = new Button(getContext());
        int closeSize = dpToPixels(25);

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
        // In landscape the close button sits at the top of the column; in portrait it sits at the
        // right end of the row.
        if (mLandscape) {
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        mCloseButton.setLayoutParams(closeButtonLayoutParams);
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setGravity(Gravity.CENTER);
        mCloseButton.setPadding(0, 0, 0, 0);

        // set the close button image
        File closeButtonFile = VoxelSDK.getAssetManager().getCachedFile(
                StaticAsset.DIALOG_CLOSE_BUTTON.getAssetKey());
        if (closeButtonFile != null) {
            BitmapDrawable closeButtonDrawable =
                    new BitmapDrawable(getContext().getResources(), closeButtonFile.getAbsolutePath());
            mCloseButton.setBackgroundDrawable(closeButtonDrawable);
        }

        mTopBar.addView(mCloseButton);

        mVoxelView = new VoxelAppView(getContext());
        LinearLayout.LayoutParams voxelViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        voxelViewParams.weight = 5;
        mVoxelView.setLayoutParams(voxelViewParams);
        mVoxelView.setGravity(Gravity.CENTER);
        mVoxelView.setKeepScreenOn(true);
        // With clipping off, the text strip can still draw after its rotation carries it outside
        // its own layout rectangle.
        mVoxelView.setClipChildren(false);
        addView(mVoxelView);

        mTextOverlay = new TextView(getContext());
        // The strip starts as a full-width band 30 dp high at the top of mVoxelView, hidden until
        // text arrives.
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPixels(OVERLAY_HEIGHT));
        overlayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mTextOverlay.setLayoutParams(overlayParams);
        mTextOverlay.setTextSize(15);
        mTextOverlay.setTextColor(Color.WHITE);
        mTextOverlay.setBackgroundColor(Color.parseColor("#BB393939"));
        mTextOverlay.setGravity(Gravity.CENTER);
        mTextOverlay.setTypeface(Typeface.DEFAULT_BOLD);
        mTextOverlay.setVisibility(View.GONE);
        mVoxelView.addView(mTextOverlay);

        requestLayout();
    }

    public View getTopBar() {
        return mTopBar;
    }

    public ViewGroup getProgressContainer() {
        return mProgressContainer;
    }

    public ProgressWheel getProgressWheel() {
        return mProgressWheel;
    }

    public TextView getProgressText() {
        return mProgressText;
    }

    public Button getInstallButton() {
        return mInstallButton;
    }

    public Button getCloseButton() {
        return mCloseButton;
    }

    public VoxelAppView getVoxelView() {
        return mVoxelView;
    }

    /**
     * Rotates only the four bar controls. The overlay strip takes the new angle the next time
     * setOverlayText shows text.
     */
    public void setUIRotation(int rotation) {
        mUIRotation = rotation;
        RotationUtils.applyRotation(mProgressWheel, rotation);
        RotationUtils.applyRotation(mProgressText, rotation);
        RotationUtils.applyRotation(mInstallButton, rotation);
        RotationUtils.applyRotation(mCloseButton, rotation);
    }

    public void setProgress(float progress, String message) {
        // The progress fraction is scaled to degrees of the wheel: 0.25 gives 90 and 1.0 gives
        // 360.
        getProgressWheel().setProgress((int) (progress * 360));
        getProgressWheel().invalidate();
        getProgressText().setText(message);

        RotationUtils.applyRotation(mProgressWheel, mUIRotation);
        RotationUtils.applyRotation(mProgressText, mUIRotation);
    }

    public void setOverlayText(String text) {
        // Both null and "" hide the strip. Any other text shows it, and the strip is re-laid and
        // re-rotated on every call, so current sizes are used.
        if (text == null || text.length() == 0) {
            mTextOverlay.setVisibility(View.GONE);
        } else {
            mTextOverlay.setText(text);
            mTextOverlay.setVisibility(View.VISIBLE);
            rotateTextOverlay();
        }
    }

    /**
     * Uses current view sizes, so before layout getWidth() and getHeight() return 0 and the strip
     * has no length. For 270 the strip length becomes mVoxelView's height, so once turned upright
     * it spans that side; for 90 too, up to mVoxelView's width.
     */
    protected void rotateTextOverlay() {
        // For 0 and 180 the strip's length is this whole view's width, not mVoxelView's. For
        // example, with a width of 1000 and 30 dp at density 2 (60 px, so halfHeight is 30), 180
        // pivots at (500, 30), the strip's center, so it flips in place at the bottom.
        int width = getWidth();

        int height = dpToPixels(OVERLAY_HEIGHT);
        int halfHeight = height / 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

        // The pivot defaults to the middle of the left end. An angle outside the four cases gets
        // no alignment rule, so the strip is placed at the top-left and turned about that point.
        int pivotX = 0;

        switch (mUIRotation) {
            case 0:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 180:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                pivotX = width / 2;
                break;
            case 270:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // For example, with mVoxelView 900 high and a 60 px strip, the strip becomes 900
                // long. Pivoting at (30, 30) keeps its bottom-left 60 px square fixed while the
                // rest swings up the left side.
                width = mVoxelView.getHeight();
                pivotX = halfHeight;
                break;
            case 90:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // No longer than mVoxelView is wide, as the layout allows no more.
                width = Math.min(mVoxelView.getHeight(), mVoxelView.getWidth());
                // For example, with mVoxelView at 1000 x 800 and a 60 px strip, the width is 800,
                // pivotX is 770 and topMargin is 740.
                pivotX = width - halfHeight;
                // Turned clockwise about its right end, the strip swings up by its length less its
                // thickness, so it starts that far down and then lies along the right side.
                layoutParams.topMargin = width - height;
                break;
        }

        // Set again because the params were built with the first width, which the 270 and 90 cases
        // replace.
        layoutParams.width = width;
        layoutParams.height = height;

        mTextOverlay.setLayoutParams(layoutParams);

        // Absolute pivots are in pixels, rotating about (pivotX, halfHeight). A zero duration
        // with fillAfter holds the angle as a static transform.
        RotateAnimation rotateAnimation =
                new RotateAnimation(mUIRotation, mUIRotation, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, halfHeight);
        rotateAnimation.setDuration(0);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(0);

        mTextOverlay.setAnimation(rotateAnimation);
    }

    /**
     * Reads the display metrics on the first call and caches them, then rounds to the nearest
     * pixel: 22 dp at density 2.625 gives 57.75 + 0.5, which truncates to 58.
     */
    protected int dpToPixels(float dpValue) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }

        float density = mMetrics.density;
        return (int) (density * dpValue + 0.5f);
    }
}
