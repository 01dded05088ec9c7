/*
 * Reads one ad campaign's settings from its JSON object, turning integer preroll and postroll
 * codes into enum values and building its creatives lazily. The creative list is built on the
 * first call to getCreatives or getCreativeByOrientation and then reused. Each creative gets an
 * asset key made from the campaign id and its type, under which its image is cached and looked up.
 */
package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CampaignInfo {

	/**
	 * JSON codes map by ordinal: 0 is NONE, 1 STATIC, 2 BLURRED_APP, so reordering these constants
	 * changes how stored codes are read.
	 */
	public static enum PrerollType {
		NONE,
		STATIC,
		BLURRED_APP
	}

	public static enum PostrollType {
		NONE,
		TIMER,
		BUTTON
	}

	private JSONWrapper mData;

	private List<Creative> mCreatives;

    public CampaignInfo(JSONWrapper data) {
		mData = data;
	}

    public long getCampaignId() {
        return mData.getLong("campaign_id");
    }

    public int getDuration() {
        return mData.getInt("duration", 0);
    }

    public String getStore() {
        return mData.getString("store");
    }

    public String getStoreId() {
        return mData.getString("store_id");
    }

    public String getSuccessURL() {
        return mData.getString("success_url");
    }

    public String getFailureURL() {
        return mData.getString("failure_url");
    }

    public boolean isTappableCreative() {
        // Defaults to true when the key is absent, like display_store_button but unlike the other
        // boolean flags here.
        return mData.getBoolean("tappable_creative", true);
    }

    public int getCloseDelay() {
        return mData.getInt("close_delay", 0);
    }

    public boolean shouldDisplayStoreButton() {
        return mData.getBoolean("display_store_button", true);
    }

    /*
     * Preroll
     */
    public PrerollType getPrerollType() {
        int type = mData.getInt("preroll_type", 0);

        // The stored integer is matched against each ordinal; an out-of-range value such as 7 or
        // -1 matches none and falls through to NONE.
        for (PrerollType prerollType : PrerollType.values()) {
            if (prerollType.ordinal() == type) {
                return prerollType;
            }
        }

        return PrerollType.NONE;
    }

    public boolean hasPreroll() {
        return getPrerollType() != PrerollType.NONE;
    }

    public String getPrerollOverlayStyle() {
        return mData.getString("preroll_overlay_style");
    }

    public int getPrerollCloseDelay() {
        return mData.getInt("preroll_close_delay", 0);
    }

    public String getPrerollButtonText() {
        return mData.getString("preroll_button");
    }

    public String getPrerollDescription() {
        return mData.getString("preroll_description");
    }

    public boolean getPrerollAudioEnabled() {
        return mData.getBoolean("preroll_audio_enabled", false);
    }

    /*
     * Postroll
     */
    public PostrollType getPostrollType() {
        int type = mData.getInt("postroll_type", 0);
        // Same ordinal matching as the preroll type: 0 NONE, 1 TIMER, 2 BUTTON, anything else
        // NONE.
        for (PostrollType postrollType : PostrollType.values()) {
            if (type == postrollType.ordinal()) {
                return postrollType;
            }
        }

        return PostrollType.NONE;
    }

    public boolean hasPostroll() {
        return getPostrollType() != PostrollType.NONE;
    }

    public int getPostrollOverlayDuration() {
        return mData.getInt("postroll_overlay_duration", 0);
    }

    public String getPostrollOverlayText() {
        return mData.getString("postroll_overlay_text");
    }

    public AppInfo getAppInfo() {
        JSONWrapper appData = mData.getObject("app");
        if (appData == null) {
            return null;
        }

        return new AppInfo(appData);
    }

    /**
     * Returns the cached list itself, so changes a caller makes to it, such as setting cached
     * flags, are seen by every later call.
     */
    public List<Creative> getCreatives() {
        loadCreatives();

        return mCreatives;
    }

    public Creative getCreativeByOrientation(Config.Orientation orientation) {
        loadCreatives();

        // The match key is the device type and orientation strings joined by an underscore and
        // lowercased. It must equal a creative's creative_type exactly, and null is returned when
        // none does.
        String creativeType = Config.getDeviceType().toString() + "_" + orientation.toString();
        creativeType = creativeType.toLowerCase();

        for (Creative creative : mCreatives) {
            if (creativeType.equals(creative.getType())) {
                return creative;
            }
        }

        return null;
    }

    protected void loadCreatives() {
        // Building runs once: after the first call the list exists, even if empty, so the JSON is
        // not read again.
        if (mCreatives != null) {
            return;
        }

        // The list is created before the JSON check, so a campaign with no creatives object yields
        // an empty list rather than null.
        mCreatives = new ArrayList<Creative>();

        JSONWrapper creativesData = mData.getObject("creatives");
        if (creativesData == null) {
            return;
        }

        Iterator<String> iter = creativesData.keys();
        while (iter.hasNext()) {
            JSONWrapper creativeData = creativesData.getObject(iter.next());
            Creative creative = Creative.fromJSON(creativeData);
            // Example: campaign 42 with a creative of type a_b gets the key campaign_42_a_b_img,
            // which serves as the cache file name.
            creative.assetKey = String.format("campaign_%d_%s_img", getCampaignId(), creative.getType());
            mCreatives.add(creative);
        }
    }

    /**
     * Creatives
     */
    public static class Creative {

        /**
         * Missing width and height read as 0. The asset key is not set here; loadCreatives assigns
         * it after construction.
         */
        private static Creative fromJSON(JSONWrapper data) {
            if (data == null) {
                return null;
            }

            Creative creative = new Creative();
            creative.type = data.getString("creative_type");
            creative.width = data.getInt("width", 0);
            creative.height = data.getInt("height", 0);
            creative.imageURL = data.getString("image_url");

            return creative;
        }

        private String type;
        private String assetKey;
        private int width;
        private int height;
        private String imageURL;

        /**
         * Starts false and is set through setCached once the image under assetKey has been
         * downloaded.
         */
        private boolean isCached;

        private Creative() {
        }

        public String getType() {
            return this.type;
        }

        public String getAssetKey() {
            return this.assetKey;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public String getImageURL() {
            return this.imageURL;
        }

        public void setCached(boolean cached) {
            this.isCached = cached;
        }

        public boolean isCached() {
            return this.isCached;
        }
    }
}
