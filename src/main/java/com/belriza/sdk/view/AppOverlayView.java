/*
 * Base for a full-screen preroll overlay that fills its parent and centers its children. Its
 * background tint and text color depend on whether the campaign's overlay style is exactly "dark".
 * createSubviews adds a vertical container for subclasses to fill, but the constructor does not
 * call it, so mContainer stays null until it runs. createButtonDrawable supplies a rounded
 * two-state button background.
 */
package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

public class AppOverlayView extends LinearLayout {

    protected static final String DARK_STYLE = "dark";

    protected CampaignInfo mCampaignInfo;
    protected AppInfo mAppInfo;

    protected LinearLayout mContainer;

    private DisplayMetrics mMetrics;

    public AppOverlayView(Context context) {
        super(context);

        // This constructor always throws, so only the campaign constructor builds an overlay.
        throw new IllegalArgumentException("not implemented");
    }

    public AppOverlayView(Context context, CampaignInfo campaignInfo, AppInfo appInfo) {
        super(context);

        mCampaignInfo = campaignInfo;
        mAppInfo = appInfo;

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);

        // Only the exact string "dark" selects the first color; null or any other style gives the
        // second, matching getTextColor.
        setBackgroundColor(DARK_STYLE.equals(mCampaignInfo.getPrerollOverlayStyle()) ?
                Color.parseColor("#7F000000") : Color.parseColor("#A5FFFFFF"));

    }

    protected void createSubviews() {
        mContainer = new LinearLayout(getContext());
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer);
    }

    protected int dpToPixels(float dpValue) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }

        float density = mMetrics.density;
        return (int) (density * dpValue + 0.5f);
    }

    protected Drawable createButtonDrawable() {
        StateListDrawable listDrawable = new StateListDrawable();

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadius(dpToPixels(3));
        normalDrawable.setColor(Color.parseColor("#DD6DCD50"));

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setCornerRadius(dpToPixels(3));
        pressedDrawable.setColor(Color.parseColor("#DD539440"));

        // StateListDrawable uses the first entry that matches, and WILD_CARD matches every state,
        // so the pressed entry must be added first or it would never show.
        listDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        listDrawable.addState(StateSet.WILD_CARD, normalDrawable);

        return listDrawable;
    }

    protected int getTextColor() {
        return DARK_STYLE.equals(mCampaignInfo.getPrerollOverlayStyle()) ? Color.WHITE : Color.BLACK;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // LinearLayout's own handling still runs first; returning true keeps the rest of each
        // gesture coming to this view.
        super.onTouchEvent(event);

        // consume all touch events
        return true;
    }
}
