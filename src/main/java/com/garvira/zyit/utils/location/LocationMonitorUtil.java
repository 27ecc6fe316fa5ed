/*
 * Keeps one shared object that listens to the system location service, tracks the latest fix and a
 * reverse-geocoded place name, and registers proximity alerts that broadcast to a receiver in the
 * com.garvira package. getInstance creates it once. Construction loads saved alerts from
 * SharedPreferences, stored as one JSON object holding a request-code counter and a list of alert
 * entries, builds a PendingIntent for each entry, then asks for location updates. Each update
 * refreshes latitude, longitude and address and is passed to the registered ZYLocationListener
 * objects. addProximityAlert adds or replaces an entry by keyhash, saves the JSON again and
 * registers the alert.
 */
package com.garvira.zyit.utils.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garvira.MainApplication;
import com.garvira.zyit.receiver.LocationMonitorBroadcastReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationMonitorUtil implements LocationListener{
    /**
     * Assigned in the constructor before init runs, so request() can pass it as the update
     * listener during construction.
     */
    public static LocationMonitorUtil instance;
    private final String CacheLocationMonitorInfo    = "LocationMonitorInfo";
    private       String TAG                         = getClass().getSimpleName();
    /**
     * Preference key under which the whole JSON object (counter plus list) is saved as a string.
     */
    private final String CacheKeyRequestCode         = "CacheKeyRequestCode_PendingIntent";
    private final String JsonKeyRequestCode          = "lastRequestCode";
    private final String JsonKeyList                 = "list";
    /**
     * Next request code to hand out; restored from "lastRequestCode" and raised by one for each
     * alert with a new keyhash.
     */
    private int          requestCode                 = 0;
    /**
     * In-memory copy of the saved alert entries; stays null until something is loaded or the first
     * alert is added.
     */
    private JSONArray    list;
    SharedPreferences      sp;
    private Geocoder     geoCoder;
    private LocationManager        locationManager;
    private ArrayList<ZYLocationListener> listeners = new ArrayList<ZYLocationListener>();
    /**
     * Passed to every requestLocationUpdates call: at least 1 ms and 0.1 m between updates.
     */
    long MIN_TIME_UPDATE = 1L;
    float MIN_DISTANCE_UPDATE = 0.1F;
    /**
     * Last fix and place name; these stay zero and null until the first onLocationChanged, and are
     * written only after the listeners have run.
     */
    double latitude;
    double longitude;
    String address;

    /**
     * Later calls keep the same object but replace its context with the one passed in.
     */
    public static LocationMonitorUtil getInstance(Context context) {
        if (instance == null) {
            instance = new LocationMonitorUtil(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * Duplicates are detected with equals, so adding the same listener twice keeps one entry.
     */
    public void addListener(ZYLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ZYLocationListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Any exception from init is printed and swallowed, so the object can exist with some fields
     * never set.
     */
    private LocationMonitorUtil(Context context) {
        instance = this;
        try {
            this.context = context;
            init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Context context;
    private void init(Context context) {
        sp = context.getSharedPreferences(CacheLocationMonitorInfo, Context.MODE_PRIVATE);
        //Geocoder：从经纬度获取地址信息
        geoCoder = new Geocoder(context);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //根据已加的规则，从可用的提供者中选择最推荐使用的一个，参2：true=enable
        String enableProvider = locationManager.getBestProvider(createFineCriteria(), true);
        // The recommended provider is only logged here; request() asks for it again when
        // registering.
        Log.d(TAG, "获取定位的推荐方式：" + enableProvider);
        List<String> providers = locationManager.getAllProviders();
        for (int i = 0; i < providers.size(); i++) {
            Log.d(TAG, i +"."+ providers.get(i));
        }

        // Null when nothing has been saved yet, which skips the restore entirely.
        String array = sp.getString(CacheKeyRequestCode, null);
        try {
            if (array != null) {
                JSONObject jo = new JSONObject(array);
                // A missing counter keeps the current value of 0.
                requestCode = jo.optInt(JsonKeyRequestCode, requestCode);
                list = jo.optJSONArray(JsonKeyList);
                Log.d(TAG, "已有监听："+array);
                if (list != null) {
                    int length = list.length();
                    Log.d(TAG, "已有监听：" + length);
                    for (int i = 0; i < length; i++) {
                        JSONObject json = list.getJSONObject(i);
                        LocationMonitorInfo info = new LocationMonitorInfo(json);
                        int rq = info.requestCode;
                        double latitude = info.latitude;
                        double longitude = info.longitude;
                        String address = info.address;
                        String id = info.keyhash;
                        String devName = info.devName;
                        Log.d(TAG, "已有监听：" + address + ", requestCode=" + rq +", 经度="+ latitude +", 纬度="+longitude+" ,设备="+devName+": " + id);

                        // With FLAG_UPDATE_CURRENT this updates the extras of any matching pending
                        // intent with the saved entry's bundle; the result is not registered with
                        // the location service here.
                        createPendingIntent(info);
                    }
                }
            }
        } catch (Exception e) {
            // A malformed entry ends the loop, so entries after it are not processed.
            e.printStackTrace();
        }
        // Asked for last, so a refusal (no location permission) leaves the saved alerts loaded.
        request();
    }

    /**
     * Registers this object with the best enabled provider. isLocationEnabled exists only from API
     * 28, so on older systems enable stays false and every provider is registered as well. The
     * last GPS fix is read only for the log.
     */
    public void request() {
        Location location = locationManager.getLastKnownLocation("gps");
        //请求地理定位的监听器，参1：推荐使用的方式，参2：定位更新的最短时间，参3：定位更新的最短移动距离，参4：一个LocationListener
        boolean enable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            enable = locationManager.isLocationEnabled();
        }
        //GPS是否开启
        boolean isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.w(TAG, "enable="+enable+",isProviderEnabled="+isProviderEnabled+", location=" + location);
        String enableProvider = locationManager.getBestProvider(createFineCriteria(), true);
        locationManager.requestLocationUpdates(enableProvider, MIN_TIME_UPDATE, MIN_DISTANCE_UPDATE, instance);
        if(!enable) {
            List<String> providers = locationManager.getAllProviders();
            for (int i = 0; i < providers.size(); i++) {
                Log.d(TAG, i +"."+ providers.get(i));
                //请求地理定位的监听器，参1：推荐使用的方式，参2：定位更新的最短时间，参3：定位更新的最短移动距离，参4：一个LocationListener
                locationManager.requestLocationUpdates(providers.get(i), MIN_TIME_UPDATE, MIN_DISTANCE_UPDATE, instance);
            }
        }
    }

    /**
     * Shared by init and request so both choose the provider with the same rules.
     */
    public static Criteria createFineCriteria() {
        Criteria criteria = new Criteria();//创建一个规则，根据这个规则，系统会选择最优的定位方式
        criteria.setAccuracy(Criteria.ACCURACY_FINE);//设置为最大精度
        criteria.setAltitudeRequired(true);//设置是否需要返回海拔信息
        criteria.setBearingRequired(true);//设置是否需要返回方位信息
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);//设置是否允许付费服务
        criteria.setPowerRequirement(Criteria.POWER_HIGH);//设置对电源的需求
        return criteria;
    }

    /**
     * The alert is placed at the last known fix, which is 0,0 before any update has arrived. A
     * null or blank address falls back to the last geocoded name.
     */
    public void addProximityAlert(String keyhash, String devName, String addressWhenUnknown) {
        if (keyhash == null) {
            return;
        }
        if (addressWhenUnknown == null || addressWhenUnknown.trim().length() <= 0) {
            addressWhenUnknown = this.address;
        }
        addProximityAlert(keyhash, devName, this.latitude, this.longitude, addressWhenUnknown);
    }

    public void addProximityAlert(String keyhash, String devName, double latitude, double longitude, String address) {
        // Request code 0 here is overwritten by the next overload before use.
        addProximityAlert(new LocationMonitorInfo(0, keyhash, devName, latitude, longitude, address));
    }

    /**
     * An entry with the same keyhash keeps its old request code and is replaced; a new keyhash
     * takes the counter and bumps it. Example: counter 3, new keyhash gives code 3 and counter 4;
     * adding that keyhash again finds code 3 and leaves the counter at 4.
     */
    public void addProximityAlert(LocationMonitorInfo locationMoninfor) {
        if (locationMoninfor.keyhash == null) {
            return;
        }
        int c = -1;
        int old = 0;
        if (list != null) {
            int length = list.length();
            // Removing an entry is followed at once by break, so the shifted indexes never matter.
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject json = list.getJSONObject(i);
                    if (json != null) {
                        String rk = json.optString("keyhash");
                        if (locationMoninfor.keyhash.equals(rk)) {
                            // optInt gives 0 when the entry has no requestCode.
                            old = json.optInt("requestCode");
                            c = i;

                            // JSONArray.remove exists only from API 19; below that the old entry
                            // stays and a second one with the same keyhash is appended.
                            if (Build.VERSION.SDK_INT >= 19) {
                                list.remove(i);//去掉要更新的监听
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (c < 0) {//新的监听才分配请求码
            old = requestCode;
            requestCode += 1;
        }
        SharedPreferences sp = this.sp;
        JSONObject jo = new JSONObject();
        try {
            if (list == null) {
                list = new JSONArray();
            }
            locationMoninfor.requestCode = old;
            JSONObject json = locationMoninfor.getJSONObjectInfo();
            // Returning here skips saving and registration, though a new alert has already
            // consumed a counter value.
            if (json == null) {
                return;
            }
            list.put(json);

            // The saved counter is the next code to hand out, not the one just used.
            jo.put(JsonKeyRequestCode, requestCode);
            jo.put(JsonKeyList, list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor edit = sp.edit();
        edit.putString(CacheKeyRequestCode, jo.toString());
        // commit writes synchronously, so the entry is on disk before the alert is registered.
        edit.commit();

        PendingIntent pi = LocationMonitorUtil.this.createPendingIntent(locationMoninfor);
        // Radius of 0.1 m and expiration -1, meaning the alert never expires. Reusing the request
        // code for an existing keyhash gives the same PendingIntent, whose extras
        // FLAG_UPDATE_CURRENT replaces.
        locationManager.addProximityAlert(locationMoninfor.latitude, locationMoninfor.longitude, 0.1F, -1, pi);

        Log.w(TAG, old+"/"+"("+c+","+list.length()+")"+". 增加监听区域：" + Thread.currentThread() + ", 纬度=" + this.latitude + ", 经度=" + this.longitude + ", " + this.address + ", " + locationMoninfor);
    }

    /**
     * Builds an explicit broadcast to LocationMonitorBroadcastReceiver carrying the entry's bundle
     * under the Action key. FLAG_MUTABLE lets the location service add its entering or exiting
     * extra when it fires the intent.
     */
    private PendingIntent createPendingIntent(LocationMonitorInfo locationMoninfor) {
        try {
            // Replaces the stored context with the "com.garvira" package context. On failure the
            // previous context is kept.
            this.context = this.context.createPackageContext("com.garvira", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClassName("com.garvira","com.garvira.zyit.receiver.LocationMonitorBroadcastReceiver");
        intent.setAction(LocationMonitorBroadcastReceiver.Action);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even after it has been
        // force-stopped.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        Bundle bundle = locationMoninfor.getBundleInfo();
        if (bundle != null) {
            intent.putExtra(LocationMonitorBroadcastReceiver.Action, bundle);
        }

        //PendingIntent：在将来某个不确定的时刻发生，一般用于Notification或者AlarmManager
        return PendingIntent.getBroadcast(this.context, locationMoninfor.requestCode, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The distance is measured from the previous fix, before the fields are overwritten, and
        // is used only in the log. While the app is not in the foreground, each update schedules
        // another request() 10 s later on the main thread.
        double alt = location.getAltitude();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double distance = getDistanceLat1(lat, lon, this.latitude, this.longitude);
        // In the background, updates are requested again after 10 seconds on the main thread.
        if(!MainApplication.getInstance().isForeground()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    request();
                }
            }, 10 * 1000);
        }
        int size = listeners.size();
        Log.w(TAG, this+"-"+Thread.currentThread() + " 位置变化：" + location +", type="+location.getProvider()+ ",\n \t海拔："+alt+","+(location.hasAltitude()?"":"无海拔数据") + ", 纬度=" + lat + ", 经度=" + lon + ", 移动距离="+distance+", "+ size);
        String addStr = "";
        List<Address> add = null;
        try {
            // Asks for at most one address and blocks until the geocoder answers; on IOException
            // or no result the name stays an empty string.
            add = geoCoder.getFromLocation(lat,lon,1);//得到一个地址列表
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (add != null && add.size() > 0) {
            for (int i = 0; i < add.size(); i++) {
                Log.d(TAG, i +"..."+ add.get(i));
                // Keeps the feature name of the last entry; with one result this is the only one.
                addStr = add.get(i).getFeatureName();
            }
        }
        if(size > 0) {
            // Listeners get the new fix while getLatitude and getLongitude still return the
            // previous values.
            for (int i = 0; i < size; i++) {
                listeners.get(i).onLocationChanged(location, addStr);
            }
        }
        this.latitude = lat;
        this.longitude = lon;
        this.address = addStr;
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.w(TAG, "onProviderEnabled："+provider);
        // A provider becoming available triggers a full re-registration.
        request();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.w(TAG, "onProviderDisabled："+provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.w(TAG, "onStatusChanged："+provider+", status="+ status);
    }

    //经纬度计算精确距离
    double M_PI = 3.14159265358979323;
    private double radian(double d){
        return d * M_PI / 180.0;
    }
    private double angle(double d){
        return d * 180 / M_PI;
    }
    /**
     * 方法名：getDistanceLat1
     * 功    能：根据两点经纬度获取间距
     * 参    数：lat1->第一点纬度 lng1->第一点经度 lat2->第二点纬度 lng2->第二点经度
     * 返回值：距离（单位：米）
     */
    private double getDistanceLat1(double lat1,double lng1,double lat2,double lng2){
        // Haversine formula: s = 2·asin(√(sin²(Δlat/2) + cos lat1·cos lat2·sin²(Δlng/2))), scaled
        // by the 6378137 m radius. Example: two equator points 1° of longitude apart give b ≈
        // 0.0174533 rad, s ≈ 0.0174533, and a distance of about 111,319 m.
        double radLat1 = radian(lat1);
        double radLat2 = radian(lat2);
        double a = radLat1 - radLat2;
        double b = radian(lng1) - radian(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b/2),2)));
        s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
        return s;
    }

    /**
     * Receives each fix with the geocoded feature name, which is empty when no address was found.
     */
    public interface ZYLocationListener {
        void onLocationChanged(Location location, String address);
    }
}
