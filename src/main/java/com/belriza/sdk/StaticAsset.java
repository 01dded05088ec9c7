package com.belriza.sdk;

import com.belriza.api.ApiClient;

/**
 * Images the SDK's own views use, fetched once into the asset cache.
 */
public enum StaticAsset {
    INTERSTITIAL_CLOSE_BUTTON,
    GOOGLE_PLAY_ICON,
    DIALOG_CLOSE_BUTTON;

    public String getAssetKey() {
        return "static_" + name().toLowerCase() + ".png";
    }

    public String getRemoteURL() {
        return "https://" + ApiClient.DEFAULT_HOST + "/static/" + name().toLowerCase() + ".png";
    }
}
