/*
 * Reads values from an org.json JSONObject, turning a missing key or wrong-typed value into null
 * instead of a thrown JSONException, with primitive overloads that swap that null for a caller
 * default. Nested objects come back rewrapped so a tree can be walked the same way, while arrays
 * and keys come back unwrapped.
 */
package com.belriza.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWrapper {
    private JSONObject mObject; 
    
    /**
     * The object is not null-checked, so a null here makes every later getter throw
     * NullPointerException.
     */
    public JSONWrapper(JSONObject jsonObject) {
        mObject = jsonObject;
    }
    
    public String getString(String name) {
        try {
            // Without a has() check, a missing key still yields null through the caught exception.
            return mObject.getString(name);
        } catch (JSONException ex) {
            return null;
        }        

    }

    public Boolean getBoolean(String name) {
        if (!mObject.has(name)) 
            return null;

        try {
            // A present value that cannot be read as a boolean still reaches the catch and gives
            // null.
            return mObject.getBoolean(name);
        } catch (JSONException ex) {
            return null;
        }           
    }

    public boolean getBoolean(String name, boolean def) {
        Boolean value = getBoolean(name);
        // A missing key with def true returns true, while a stored false still returns false.
        return (value != null) ? value : def;
    }    
    
    public Long getLong(String name) {
        if (!mObject.has(name)) 
            return null;

        try {
            return mObject.getLong(name);
        } catch (JSONException ex) {
            return null;
        }         
    }

    public long getLong(String name, long def) {
        Long value = getLong(name);
        return (value != null) ? value : def;
    }    
    
    
    public Integer getInt(String name) {
        if (!mObject.has(name)) 
            return null;

        try {
            return mObject.getInt(name);
        } catch (JSONException ex) {
            return null;
        }         
    }

    public int getInt(String name, int def) {
        Integer value = getInt(name);
        return (value != null) ? value : def;
    }
    
    public JSONWrapper getObject(String name) {    
        try {
            JSONObject msg = mObject.getJSONObject(name);
            if (msg == null) return null;

            return new JSONWrapper(msg);
        } catch (JSONException ex) {
            return null;
        }
    }

    public JSONArray getJSONArray(String name) {    
        try {
            return mObject.getJSONArray(name);
        } catch (JSONException ex) {
            return null;
        }
    }

    public Iterator<String> keys( ) {
        return mObject.keys();
    }    
}
