package com.belriza.sdk;

import android.content.res.Resources;

/**
 * Facts about the device that the API requests and creative choice depend on.
 */
public class Config {

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    private static final int TABLET_MIN_WIDTH_DP = 600;

    private static final String STORE = "google_play";

    /**
     * A device whose smallest screen width is 600dp or more is a tablet.
     */
    public static VoxelAppConfig.FormFactor getDeviceType() {
        int smallestWidthDp = Resources.getSystem().getConfiguration().smallestScreenWidthDp;
        return smallestWidthDp >= TABLET_MIN_WIDTH_DP ? VoxelAppConfig.FormFactor.TABLET : VoxelAppConfig.FormFactor.PHONE;
    }

    public static int getFormFactor() {
        return getDeviceType().ordinal();
    }

    public static String getStore() {
        return STORE;
    }
}
