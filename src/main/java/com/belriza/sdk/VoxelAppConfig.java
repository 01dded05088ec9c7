package com.belriza.sdk;

import java.util.LinkedList;
import java.util.List;

/**
 * Configuration for demand requests.
 */
public class VoxelAppConfig {

    /**
     * Form factors for the device on which we are playing.
     */
    public enum FormFactor {
        PHONE,
        TABLET
    }

    /**
     * Specific campaign for which to request inventory
     */
    private Long campaignId;

    /**
     * App ID associated within Voxel
     */
    private String appId;

    /**
     * An arbitrary value that can be used to identify a specific end-user or device within your application
     * so that multiple associated requests can be aggregated
     */
    private String endUserId;

    /**
     * List of preferred datacenters from where to retrieve requests
     */
    private List<String> datacenters;

    /**
     * Form factor for the device on which we are serving the ad
     */
    private FormFactor formFactor;

    /**
     * Indicates if touch events should be recorded
     */
    private Boolean recordTouchEvent;

    /**
     * Indicates if app data should be saved
     */
    private Boolean saveAppData;

    /**
     * Indicates if playback should be displayed
     */
    private Boolean displayPlayback;

    /**
     * All fields start unset. The Boolean and Long wrappers keep "unset" apart from false or 0,
     * and the has* methods report which fields were given.
     */
    public VoxelAppConfig() {

    }

    /**
     * Returns 0 when unset. Use hasCampaignId to tell that apart from an explicit 0.
     */
    public long getCampaignId() {
        if(campaignId == null) {
            return 0;
        }

        return campaignId;
    }

    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public boolean hasCampaignId() {
        return (campaignId != null);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEndUserId() {
        return endUserId;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public List<String> getDatacenters() {
        // Returns the stored list itself, which may be null. setDatacenters keeps the caller's
        // list reference as it is.
        return datacenters;
    }

    public void setDatacenters(List<String> datacenters) {
        this.datacenters = datacenters;
    }

    /**
     * Sets the single, preferred datacenter. A null argument clears the preferred datacenters.
     *
     * @param datacenter the datacenter
     */
    public void setDatacenter(String datacenter) {
        if (datacenter == null) {
            datacenters = null;
        } else {
            // Replaces any earlier list rather than appending, leaving exactly one entry.
            datacenters = new LinkedList<String>();
            datacenters.add(datacenter);
        }
    }

    public FormFactor getFormFactor() {
        return formFactor;
    }

    public void setFormFactor(FormFactor formFactor) {
        this.formFactor = formFactor;
    }

    /**
     * Retrieves whether touch events should be recorded
     *
     * @return true if touch events should be recorded; false if not set
     */
    public boolean getRecordTouchEvent() {
        // An explicit false and an unset value both return false; hasRecordTouchEvent
        // distinguishes them.
        if (recordTouchEvent == null) {
            return false;
        } else {
            return recordTouchEvent;
        }
    }

    /**
     * Indicates that touch events should be recorded
     *
     * @param recordTouchEvent a boolean indicating so
     */
    public void setRecordTouchEvent(boolean recordTouchEvent) {
        this.recordTouchEvent = recordTouchEvent;
    }

    /**
     * Returns true if the caller has provided an explicit recordTouchEvent value; false otherwise
     *
     * @return false if not set
     */
    public boolean hasRecordTouchEvent() {
        return (recordTouchEvent != null);
    }

    /**
     * Retrieves the saveAppData value
     *
     * @return the saveAppData value; false if not set
     */
    public boolean getSaveAppData() {
        // Same unset-means-false rule as getRecordTouchEvent; check hasSaveAppData for an explicit
        // value.
        if (saveAppData == null) {
            return false;
        } else {
            return saveAppData;
        }
    }

    /**
     * Sets the saveAppData value
     *
     * @param saveAppData the value
     */
    public void setSaveAppData(boolean saveAppData) {
        this.saveAppData = saveAppData;
    }

    /**
     * Determines if the caller has provided an explicit saveAppData value
     *
     * @return false if not set
     */
    public boolean hasSaveAppData() {
        return (saveAppData != null);
    }

    /**
     * Retrieves the displayPlayback value
     *
     * @return the displayPlayback value; false if not set
     */
    public boolean getDisplayPlayback() {
        // Same unset-means-false rule; check hasDisplayPlayback for an explicit value.
        if (displayPlayback == null) {
            return false;
        } else {
            return displayPlayback;
        }
    }

    /**
     * Sets the displayPlayback value
     *
     * @param displayPlayback the value
     */
    public void setDisplayPlayback(boolean displayPlayback) {
        this.displayPlayback = displayPlayback;
    }

    /**
     * Determines if the caller has provided an explicit displayPlayback value
     *
     * @return false if not set
     */
    public boolean hasDisplayPlayback() {
        return (displayPlayback != null);
    }

    /**
     * Key information prepared for log messages
     *
     * @return the key information
     */
    @Override
    public String toString() {
        // Unset fields are left out, and the last field keeps its trailing separator; for example,
        // "VoxelAppConfig <campaign: 5, app_id: abc, >", or "VoxelAppConfig <>" when nothing is
        // set.
        StringBuffer buffer = new StringBuffer();
        buffer.append("VoxelAppConfig <");
        if (hasCampaignId()) {
            buffer.append(String.format("campaign: %d, ", this.campaignId));
        }
        if (this.appId != null) {
            buffer.append(String.format("app_id: %s, ", this.appId));
        }
        if (this.endUserId != null) {
            buffer.append(String.format("end_user_id: %s, ", this.endUserId));
        }
        buffer.append(">");
        return buffer.toString();
    }

}
