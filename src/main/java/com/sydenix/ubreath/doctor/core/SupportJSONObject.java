package com.sydenix.ubreath.doctor.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient JSONObject for server responses: missing keys and "null" values give null, 0, false or
 * an empty array instead of throwing, and nested objects are wrapped so the same rules apply all
 * the way down.
 */
public class SupportJSONObject extends JSONObject {
    /**
     * Returned by getInt and getLong for missing, null or unparseable values.
     */
    private int mDefaultNumber = 0;


    public SupportJSONObject(){
    }

    public SupportJSONObject(String obj) throws JSONException{
        super(obj);
    }

    public SupportJSONObject(JSONObject js) throws JSONException{
        super(js.toString());
    }


    @Override
    public String getString(String name) throws JSONException {
        if (!has(name)) {
            return null;
        }
        String result = super.getString(name);
        if (result == null || "null".equalsIgnoreCase(result))
            return null;
        else
            return result;
    }

    @Override
    public int getInt(String name) throws JSONException {
        if (!has(name)) {
            return mDefaultNumber;
        }
        try {
            String result = getString(name);
            if (result == null) {
                return mDefaultNumber;
            } else {
                return Double.valueOf(result).intValue();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return mDefaultNumber;
        }
    }

    @Override
    public long getLong(String name) throws JSONException {
        if (!has(name)) {
            return mDefaultNumber;
        }

        try {
            String result = getString(name);
            if (result == null) {
                return mDefaultNumber;
            } else {
                return Double.valueOf(result).longValue();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return mDefaultNumber;
        }
    }

    @Override
    public boolean getBoolean(String name) throws JSONException {
        if (!has(name)) {
            return false;
        }
        String result = super.getString(name);
        if ("0".equals(result) || "false".equalsIgnoreCase(result))
            return false;
        if ("1".equals(result) || "true".equalsIgnoreCase(result))
            return true;
        else
            return false;
    }


    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        if (getString(name) == null) {
            return new JSONArray();
        } else {
            return super.getJSONArray(name);
        }
    }



    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        return new SupportJSONObject(super.getString(name));
    }
}
