/*
 * Shows a cached campaign image as a borderless pop-up sized to the screen, with a close button
 * that appears after a delay set by the campaign. The constructor builds every view from cached
 * files and throws FileNotFoundException when the chosen creative is not on disk, so a caller gets
 * either a complete dialog or none. show() starts the close-button timer and dismiss() cancels it.
 * Tapping the image reports "will_play" and replaces this dialog with a session dialog from
 * VoxelSDK, which receives the listener given to setStateListener. Back or close reports
 * "will_not_play".
 */
package com.belriza.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;

public class VoxelStaticPreroll extends Dialog {

    private static final String TAG = VoxelStaticPreroll.class.getSimpleName();
    /**
     * Edge length of the square close button in dp; after conversion, half of it also insets the
     * image on every side.
     */
    private static final int BUTTON_SIZE_DP = 30;

    private CampaignInfo mCampaignInfo;

    private RelativeLayout mDialogView;
    private Button mCloseButton;
    private Button mButton;
    private BitmapDrawable mDrawable;
    private DisplayMetrics mMetrics;

    /**
     * This class never calls the listener itself; it only stores it and hands it to the session
     * dialog opened on tap.
     */
    private VoxelAppDialog.StateListener mStateListener;
    /**
     * Set once in setupViews from the visible frame's proportions, then read by adjustViewSize to
     * choose the size caps.
     */
    private boolean mLandscape;

    /**
     * show() posts this on the close button and dismiss() removes it; the button stays invisible
     * from setupViews until this runs.
     */
    private Runnable mEnableCloseRunnable = new Runnable() {

        @Override
        public void run() {
            mCloseButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * setupViews runs inside the constructor, so a creative that is not cached fails here, before
     * any show() call.
     */
    public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo) throws FileNotFoundException {
        super(context);
        mCampaignInfo = campaignInfo;
        setupViews();
    }

    public void setStateListener(VoxelAppDialog.StateListener listener) {
        mStateListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the pending runnable stops a delayed reveal from firing after the dialog is
        // gone; nothing is queued when the delay was zero or negative.
        mCloseButton.removeCallbacks(mEnableCloseRunnable);
    }

    @Override
    public void show() {
        super.show();
        // The delay is in seconds: 0 reveals the button at once, 3 posts the runnable for 3 * 1000
        // = 3000 ms, and a negative value posts nothing, so the button stays invisible.
        int prerollCloseDelay = mCampaignInfo.getPrerollCloseDelay();
        if (prerollCloseDelay == 0) {
            mEnableCloseRunnable.run();
        } else if (prerollCloseDelay > 0) {
            mCloseButton.postDelayed(mEnableCloseRunnable, prerollCloseDelay * 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // Dialog's default back handling cancels the dialog, so the event is reported while the
        // dialog is already closing.
        super.onBackPressed();

        VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
    }

    private void onInterstitialClicked() {
        VoxelSDK.reportEvent("will_play", mCampaignInfo);

        // The session dialog is created before dismiss() so getContext() is read while this dialog
        // is still live. The listener is attached before show() so the new dialog reports its
        // states from the start.
        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(
                getContext(), mCampaignInfo.getCampaignId());
        dismiss();
        dialog.setStateListener(mStateListener);
        dialog.show();
    }

    private void setupViews() throws FileNotFoundException {
        // Window features must be requested before setContentView, which is why this is the first
        // step.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not cancel it, so it closes only through back, the close
        // button or a tap on the image.
        setCanceledOnTouchOutside(false);

        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // For example, a 1920 x 1080 frame gives landscape.
        mLandscape = rect.width() > rect.height();

        CampaignInfo.Creative creative = mCampaignInfo.getCreativeByOrientation(mLandscape ?
                Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT);
        // When the campaign has no creative for the detected orientation, the first creative in
        // its list is used.
        if (creative == null) {
            creative = mCampaignInfo.getCreatives().get(0);
        }
        File creativeFile = VoxelSDK.getAssetManager().getCachedFile(creative.getAssetKey());

        // Null means the asset is not in the cache yet; throwing stops construction so no dialog
        // exists without its image.
        if (creativeFile == null) {
            Log.w(TAG, "Could not create dialog, creative not loaded");
            throw new FileNotFoundException("Could not find asset " + creative.getAssetKey());
        }

        // adjustViewSize later reads this bitmap's proportions, so it must be set before that
        // call.
        mDrawable = new BitmapDrawable(getContext().getResources(), creativeFile.getAbsolutePath());

        // For example, at density 2.0, 30 dp gives 60 px, so the margin below is 30 px.
        int buttonSize = dpToPixels(BUTTON_SIZE_DP);

        mDialogView = new RelativeLayout(getContext());

        // to be able to show the close button outside of the dialog bounds
        FrameLayout contentFrame = new FrameLayout(getContext());
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With a 60 px close button pinned to the top-right of mDialogView and the frame inset by
        // 30 px, the button's center lands on the image's top-right corner.
        int marginSize = buttonSize / 2;
        contentLayoutParams.topMargin = marginSize;
        contentLayoutParams.rightMargin = marginSize;
        contentLayoutParams.leftMargin = marginSize;
        contentLayoutParams.bottomMargin = marginSize;
        contentFrame.setLayoutParams(contentLayoutParams);
        contentFrame.setBackgroundColor(Color.TRANSPARENT);
        mDialogView.addView(contentFrame);

        mButton = new Button(getContext());
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mButton.setLayoutParams(buttonLayoutParams);
        // The whole image is the button face, so a tap anywhere on it calls onInterstitialClicked.
        mButton.setBackgroundDrawable(mDrawable);
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onInterstitialClicked();
            }
        });
        contentFrame.addView(mButton);

        mCloseButton = new Button(getContext());

        // set the button from the cache
        File file = VoxelSDK.getAssetManager().getCachedFile(StaticAsset.INTERSTITIAL_CLOSE_BUTTON.getAssetKey());
        // When the close image is not cached, the button keeps its default background but still
        // works.
        if (file != null) {
            BitmapDrawable closeButtonDrawable = new BitmapDrawable(getContext().getResources(), file.getAbsolutePath());
            mCloseButton.setBackgroundDrawable(closeButtonDrawable);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mCloseButton.setLayoutParams(layoutParams);
        mCloseButton.setVisibility(View.INVISIBLE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
                dismiss();
            }
        });
        mDialogView.addView(mCloseButton);

        setContentView(mDialogView);
        // Must follow setContentView, which gives mDialogView the layout params that
        // adjustViewSize edits; before that, getLayoutParams() returns null.
        adjustViewSize();
    }

    /**
     * Fits the image, keeping its aspect ratio, inside a box of 95% of the frame's width by 82% of
     * its height in landscape (82% by 95% in portrait). For example, a landscape frame of 1920 x
     * 1080 gives a box of 1824 x 885, and a 1200 x 800 image (ratio 1.5) becomes 1327 x 885.
     */
    private void adjustViewSize() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        float maxRatio;
        if (mLandscape) {
            maxRatio = 0.95f;
        } else {
            maxRatio = 0.82f;
        }
        float maxImageRatio;
        if (mLandscape) {
            maxImageRatio = 0.82f;
        } else {
            maxImageRatio = 0.95f;
        }

        float maxWidth = (int) (maxRatio * rect.width());
        float maxHeight = (int) (maxImageRatio * rect.height());
        float imageRatio = 1.0f * mDrawable.getBitmap().getWidth() / mDrawable.getBitmap().getHeight();

        float ratio = 1.0f * maxWidth / maxHeight;
        int width;
        int height;
        // The image is narrower than the box, so height is the limit. In the portrait case a 1080
        // x 1920 frame gives a box of 885 x 1824 (ratio 0.485); an 800 x 1200 image (ratio 0.667)
        // takes the else branch and becomes 885 x 1327.
        if (imageRatio < ratio) {
            // if the image is taller and narrower than the screen
            width = (int) (maxHeight * imageRatio);
            height = (int) maxHeight;
        } else {
            width = (int) maxWidth;
            height = (int) (width / imageRatio);
        }

        ViewGroup.LayoutParams layoutParams = mDialogView.getLayoutParams();

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        layoutParams.width = width;

        params.height = height;
        layoutParams.height = height;

        // The window and mDialogView get the same size, so the window neither crops nor pads the
        // content.
        window.setAttributes(params);

        mDialogView.setLayoutParams(layoutParams);
    }

    /**
     * Reads the display metrics on the first call and caches them, then rounds to the nearest
     * pixel: 30 dp at density 2.625 gives 78.75 + 0.5, which truncates to 79.
     */
    protected int dpToPixels(float dpValue) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }

        float density = mMetrics.density;
        return (int) (density * dpValue + 0.5f);
    }
}
