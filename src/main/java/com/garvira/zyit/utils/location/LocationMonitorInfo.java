/*
 * Holds one location record and converts it to and from a Bundle and a JSONObject under the same
 * six key names, so each form can be rebuilt from the other's output. The flag field takes part in
 * neither conversion nor toString, so it is -1 after any round trip.
 */
package com.garvira.zyit.utils.location;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMonitorInfo {
    public int requestCode;
    public int flag = -1;
    public double latitude;
    public double longitude;
    public String address;
    public String keyhash;
    public String devName;


    public LocationMonitorInfo(int requestCode, String keyhash,String devName, double latitude, double longitude, String address) {
        this.requestCode = requestCode;
        this.keyhash = keyhash;
        this.devName = devName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public LocationMonitorInfo(Bundle ob) {
        try {
            // Missing keys do not throw: getInt and getDouble give 0 and getString gives null.
            requestCode = ob.getInt("requestCode");
            latitude = ob.getDouble("latitude");
            longitude = ob.getDouble("longitude");
            address = ob.getString("address");
            keyhash = ob.getString("keyhash");
            devName = ob.getString("devName");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LocationMonitorInfo(JSONObject ob) {
        try {
            requestCode = ob.optInt("requestCode");
            // optDouble gives NaN for a missing key, and JSONObject.put rejects NaN, so an object
            // built from JSON lacking latitude or longitude makes getJSONObjectInfo return null.
            latitude = ob.optDouble("latitude");
            longitude = ob.optDouble("longitude");
            // optString gives "" for a missing key, where the Bundle constructor gives null.
            address = ob.optString("address");
            keyhash = ob.optString("keyhash");
            devName = ob.optString("devName");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bundle getBundleInfo() {
        Bundle ob = new Bundle();

        ob.putInt("requestCode", requestCode);
        ob.putDouble("latitude", latitude);
        ob.putDouble("longitude", longitude);
        ob.putString("address", address);
        ob.putString("keyhash", keyhash);
        ob.putString("devName", devName);
        return ob;
    }

    public JSONObject getJSONObjectInfo() {
        try {
            JSONObject ob = new JSONObject();

            ob.put("requestCode",requestCode);
            ob.put("latitude",latitude);
            ob.put("longitude",longitude);
            // A null value removes the mapping instead of storing it, so a null address comes back
            // as "" through the JSON constructor.
            ob.put("address",address);
            ob.put("keyhash",keyhash);
            ob.put("devName", devName);
            return ob;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "LocationMonitorInfo{" +
                "requestCode=" + requestCode +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", address='" + address + '\'' +
                ", keyhash='" + keyhash + '\'' +
                ", devName='" + devName + '\'' +
                '}';
    }
}
