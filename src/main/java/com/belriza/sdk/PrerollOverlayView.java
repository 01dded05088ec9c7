/*
 * Builds the overlay shown before playback: a RelativeLayout row holding the app icon, the bold
 * app name and a two-line description, followed by a full-width button, all placed in mContainer.
 * The constructor stores the orientation and then builds the views. createSubviews creates every
 * view before configureLandscape or configurePortrait gives each one its size and position rules.
 * setOnButtonClickedListener needs the button created there, so it works only after construction;
 * for tappable creatives the same listener is also set on the whole overlay.
 */
package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;

import java.io.File;

/**
 * Overlay view rendered prior to Voxel playback.
 */
public class PrerollOverlayView extends AppOverlayView {

    // Layout IDs
    private static final int APP_ICON_ID = 1;   // ID for app icon in preroll
    /**
     * Distinct ids let the RelativeLayout rules in the configure methods place the name right of
     * or below the icon, and the description below the name.
     */
    private static final int APP_NAME_ID = 2;   // ID for app name in preroll

    // Dimensions in dp
    private static final int ICON_SIZE = 80;

    // Subviews
    private RelativeLayout mTopRow;         // The row containing app icon and description
    private ImageView mAppIcon;             // The app icon image
    private TextView mAppName;              // The app name
    private TextView mDescription;          // The app description
    private Button mButton;                 // The button for the user to continue

    // The orientation of this view.
    private boolean mLandscape;

    /**
     * Creates the preroll view for the provided campaign
     * @param context the Android context
     * @param campaignInfo the campaign to render
     * @param landscape true to render this view in landscape mode.
     */
    public PrerollOverlayView(Context context, CampaignInfo campaignInfo, boolean landscape) {
        // The app info comes from the campaign itself and may be null; createSubviews checks for
        // that.
        super(context, campaignInfo, campaignInfo.getAppInfo());
        // Set before createSubviews, which reads it to pick the layout.
        mLandscape = landscape;
        createSubviews();
    }

    /**
     * Sets the click listener for the button view.
     * @param onClickListener the click listener
     */
    public void setOnButtonClickedListener(View.OnClickListener onClickListener) {
        // mButton exists once the constructor has run; calling this again replaces the earlier
        // listener on the button and, for tappable creatives, on the overlay too.
        mButton.setOnClickListener(onClickListener);
        if(mCampaignInfo.isTappableCreative()) {
            setOnClickListener(onClickListener);
        }
    }

    @Override
    protected void createSubviews() {
        super.createSubviews();

        // top row of the container
        mTopRow = new RelativeLayout(getContext());

        AppIcon icon = null;
        String appName = null;

        // Without app info the icon view stays empty and the name gets null text, but both views
        // are still added.
        if(mAppInfo != null) {
            icon = mAppInfo.getIcon();
            appName = mAppInfo.getName();
        }

        mAppIcon = new ImageView(getContext());
        mAppIcon.setId(APP_ICON_ID);
        mAppIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A missing or uncached icon leaves the 80dp slot blank rather than removing it.
        if(icon != null) {
            File iconFile = VoxelSDK.getAssetManager().getCachedFile(icon.getAssetKey());

            if(iconFile != null) {
                BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconFile.getAbsolutePath());
                mAppIcon.setImageDrawable(iconDrawable);
            }
        }

        mAppName = new TextView(getContext());
        mAppName.setId(APP_NAME_ID);
        mAppName.setText(appName);
        mAppName.setTextSize(19);
        mAppName.setTextColor(getTextColor());
        mAppName.setTypeface(Typeface.DEFAULT_BOLD);

        mDescription = new TextView(getContext());
        mDescription.setText(mCampaignInfo.getPrerollDescription());
        mDescription.setTextSize(15);
        mDescription.setTextColor(getTextColor());
        mDescription.setLineSpacing(0, 1.2f);
        // Fixes the height at exactly two lines, so the row keeps one size whatever the
        // description length; longer text is cut off.
        mDescription.setLines(2);

        mButton = new Button(getContext());
        // Fills the container's width in both orientations; the 15dp top margin separates it from
        // the row above.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dpToPixels(15);
        mButton.setLayoutParams(buttonParams);
        mButton.setText(mCampaignInfo.getPrerollButtonText());
        mButton.setTextColor(Color.WHITE);
        mButton.setTextSize(16);
        mButton.setBackgroundDrawable(createButtonDrawable());

        // Only layout parameters differ between orientations; the views and their content are the
        // same.
        if(mLandscape) {
            configureLandscape();
        }
        else {
            configurePortrait();
        }

        // RelativeLayout rules name siblings by id, so every RIGHT_OF and BELOW still resolves
        // even though the children are added after their params are set.
        mContainer.addView(mTopRow);
        mTopRow.addView(mAppIcon);
        mTopRow.addView(mAppName);
        mTopRow.addView(mDescription);
        mContainer.addView(mButton);
    }

    /**
     * Configures subviews for landscape mode rendering.
     */
    private void configureLandscape() {
        // top row is width 300 dp height wrap
        int containerWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Landscape uses a compact container that wraps its content, with 12dp padding and half of
        // that at the bottom; integer division means that if 12dp is 25 px, the bottom gets 12 px.
        int containerPadding = dpToPixels(12);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(containerWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding/2);
        mContainer.setLayoutParams(containerParams);

        // The fixed 300dp row sets the overlay's width here, since the container only wraps its
        // content.
        int topRowWidth = dpToPixels(300);
        LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(topRowWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        mTopRow.setMinimumWidth(dpToPixels(280));
        mTopRow.setLayoutParams(topRowParams);

        int iconWidth = dpToPixels(ICON_SIZE);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
        // The icon sits at the top left with 15dp after it; the name goes beside it at the top and
        // the description beside it under the name, both filling the remaining width.
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.rightMargin = dpToPixels(15);
        mAppIcon.setLayoutParams(iconParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.RIGHT_OF, APP_ICON_ID);
        titleParams.bottomMargin = dpToPixels(5);
        mAppName.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.addRule(RelativeLayout.RIGHT_OF, APP_ICON_ID);
        descriptionParams.addRule(RelativeLayout.BELOW, APP_NAME_ID);
        descriptionParams.bottomMargin = dpToPixels(10);
        mDescription.setLayoutParams(descriptionParams);
    }

    /**
     * Configures subviews for portrait mode rendering.
     */
    private void configurePortrait() {
        // Portrait stretches the container across its parent with 30dp padding on every side, and
        // stacks the icon, name and description, all centered.
        int containerWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        int containerPadding = dpToPixels(30);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(containerWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        mContainer.setLayoutParams(containerParams);

        int topRowWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(topRowWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        mTopRow.setMinimumWidth(dpToPixels(280));
        mTopRow.setLayoutParams(topRowParams);
        // Centers the row's children horizontally.
        mTopRow.setGravity(Gravity.CENTER_HORIZONTAL);

        int iconWidth = dpToPixels(ICON_SIZE);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
        // The icon is centered at the top with 15dp below it; the name and then the description
        // each go below the view before them.
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iconParams.bottomMargin = dpToPixels(15);
        mAppIcon.setLayoutParams(iconParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.BELOW, APP_ICON_ID);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.bottomMargin = dpToPixels(5);
        mAppName.setLayoutParams(titleParams);
        // The name view fills the width, so the centering is applied to the text inside it rather
        // than to the view.
        mAppName.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.addRule(RelativeLayout.BELOW, APP_NAME_ID);
        descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        descriptionParams.bottomMargin = dpToPixels(10);
        mDescription.setLayoutParams(descriptionParams);
        // Same as for the name: the full-width view is fixed, so its text is centered within it.
        mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
