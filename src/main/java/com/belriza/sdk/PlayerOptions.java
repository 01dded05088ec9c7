/*
 * Holds stream settings, set one by one, and writes them as a JSON object for the VM connection
 * message.
 */
package com.belriza.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream settings sent to the VM in the connection message.
 */
public class PlayerOptions {
    private String protocol;
    private int bitRate;
    private String fecType;
    private int width;
    private int height;

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFecType(String fecType) {
        this.fecType = fecType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The JSON keys are bitrate and fec_type, not the field names; an unset string is null, which
     * org.json's put leaves out, while unset numbers go as 0.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("protocol", protocol);
        json.put("bitrate", bitRate);
        json.put("fec_type", fecType);
        json.put("width", width);
        json.put("height", height);
        return json;
    }
}
