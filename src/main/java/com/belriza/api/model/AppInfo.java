/*
 * Wraps one app's JSON object and reads each field on demand, with defaults for the optional flags
 * and the orientation; width and height are plain fields set only through their setters, and
 * getIcon stamps the icon with this app's id.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppInfo {

    private JSONWrapper mData;

    private int width;
    private int height;

    public AppInfo(JSONWrapper data) {
        mData = data;
    }

    public long getId() {
        return mData.getLong("id");
    }

    public String getName() {
        return mData.getString("name");
    }

    public String getBundleId() {
        return mData.getString("bundle_id");
    }

    public boolean usesAccelerometer() {
        return mData.getBoolean("uses_accelerometer", false);
    }

    public boolean usesMultiTouch() {
        return mData.getBoolean("uses_multi_touch", false);
    }

    public int getOrientation() {
        return mData.getInt("orientation", 0);
    }

    public AppIcon getIcon() {
        JSONWrapper data = mData.getObject("icon");
        if (data == null) {
            return null;
        }

        AppIcon icon = new AppIcon(data);
        icon.appId = getId();
        return icon;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isLandscape() {
        int orientation = getOrientation();
        // Any orientation other than 0 or 180 counts as landscape, so 90 gives true; a missing
        // orientation reads as 0 and gives false.
        return orientation != 0 && orientation != 180;
    }
}
