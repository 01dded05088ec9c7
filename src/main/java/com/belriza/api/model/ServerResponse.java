package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * An API answer: its HTTP status and, when the body was a JSON object, its data.
 */
public class ServerResponse {

    private int statusCode;
    private JSONObject data;

    public ServerResponse(int statusCode, JSONObject data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Null when the answer had no data.
     */
    public JSONWrapper getData() {
        return data == null ? null : new JSONWrapper(data);
    }

    public List<String> getAllKeys() {
        List<String> keys = new ArrayList<String>();
        if (data != null) {
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                keys.add(iter.next());
            }
        }
        return keys;
    }
}
