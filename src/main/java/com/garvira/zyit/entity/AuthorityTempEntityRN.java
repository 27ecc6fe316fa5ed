/*
 * Converts authority settings between a JSON string and an AuthorityTempEntity, and from the
 * entity to a Bundle. The JSON side carries times as one "start-end" string, which is split into
 * two longs. The Bundle side joins them again, scaling millisecond-sized values down to seconds.
 */
package com.garvira.zyit.entity;

import android.os.Bundle;

import com.garvira.zyit.StrParseToNum;
import com.alnolor.sdk.entity.AuthorityTempEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * react native 调用的类
 */
public class AuthorityTempEntityRN {

    public static AuthorityTempEntity initAuthorityJSON(String authorityTemp) {
        // Null or blank input returns null. Malformed JSON is caught below and also returns null.
        if (authorityTemp == null || authorityTemp.trim().length() == 0) return null;
        try {
            JSONObject authorityJson = new JSONObject(authorityTemp);
            // optInt gives 0 when "type" is missing. The same value sets both the constructor
            // argument and the valid type.
            int type = authorityJson.optInt("type");
            AuthorityTempEntity authorityTempEntity = new AuthorityTempEntity(type);
            authorityTempEntity.setValidType(type);
            long controlTime = authorityJson.optLong("controlTime", 0l);
            long shareTime = authorityJson.optLong("shareTime", 0l);
            authorityTempEntity.setShareTime(shareTime);
            authorityTempEntity.setControlTime(controlTime);
            // optString returns an empty string for a missing key, so no split happens and both
            // timestamps stay at the entity's defaults.
            String timestamps = authorityJson.optString("time");
            String[] split = null;
            if(timestamps!=null && timestamps.trim().contains("-"))
             split = timestamps.split("-");
            // "100-200" gives 100 and 200. Any extra parts are ignored. A leading minus sign makes
            // the first part empty.
            if (split != null && split.length >= 2) {
                String timestamp1 = split[0];
                String timestamp2 = split[1];
                // Each part is parsed with 0 passed as the default.
                long timestamp1Num = StrParseToNum.parseToLong(timestamp1, 0l);
                long timestamp2Num = StrParseToNum.parseToLong(timestamp2, 0l);
                authorityTempEntity.setTimestamp1(timestamp1Num);
                authorityTempEntity.setTimestamp2(timestamp2Num);
            }
            return authorityTempEntity;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public Bundle getBundle(AuthorityTempEntity authorityTempEntity) {
        Bundle bundle = new Bundle();
        try {
            long timestamp1 = authorityTempEntity.getTimestamp1();
            // A value above 10^12 is treated as milliseconds and divided by 1000. For example,
            // 2000000000000 becomes 2000000000, so "time" is always sent at the smaller scale.
            if(timestamp1 > 1000000000000L){
                timestamp1 /= 1000;
            }
            long timestamp2 = authorityTempEntity.getTimestamp2();
            if(timestamp2 > 1000000000000L){
                timestamp2 /= 1000;
            }
            bundle.putString("time",timestamp1 + "-" + timestamp2);
            bundle.putString("type", authorityTempEntity.getValidType()+"");
            if(authorityTempEntity.getShareTime() > 0){
                // These two are put as longs, while "type" and "time" are strings.
                bundle.putLong("shareTime", authorityTempEntity.getShareTime());
            }
            if(authorityTempEntity.getControlTime() > 0){
                bundle.putLong("controlTime", authorityTempEntity.getControlTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }


}
