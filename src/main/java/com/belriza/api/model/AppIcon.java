package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

/**
 * An app's icon; AppInfo sets the id of the app it belongs to.
 */
public class AppIcon {

    long appId;

    private JSONWrapper mData;

    public AppIcon(JSONWrapper data) {
        mData = data;
    }

    public String getURL() {
        return mData.getString("url");
    }

    /**
     * The icon's file name in the asset cache.
     */
    public String getAssetKey() {
        return String.format("app_%d_icon", appId);
    }
}
