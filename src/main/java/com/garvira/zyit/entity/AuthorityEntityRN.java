/*
 * Wraps one AuthorityEntity and renders it as a Bundle of strings for React Native. The validity
 * type picks which time fields are written. The time fields are only filled when the entity is the
 * matching subclass. Share and control times are added only when positive.
 */
package com.garvira.zyit.entity;

import android.os.Bundle;

import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.AuthorityEntity1;
import com.alnolor.sdk.entity.AuthorityEntity2;

public class AuthorityEntityRN {
    /**
     * May be null, in which case toString and getBundle both return null.
     */
    private AuthorityEntity authorityEntity;

    public AuthorityEntityRN(AuthorityEntity entity) {
        this.authorityEntity = entity;
    }


    @Override
    public String toString() {
        if (this.authorityEntity == null) {
            return null;
        }
        return this.authorityEntity.toString();
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        // This returns null rather than an empty bundle, so callers must check for it.
        if (authorityEntity == null) return null;
        int validType = authorityEntity.getValidType();
        if (validType == 0) {//永久有效
            bundle.putString("type", "0");
        } else if (validType == 1) {//时段生效（开始时间和结束时间）
            bundle.putString("type","1");
            // The "time" key is written only for the AuthorityEntity1 subclass, as "start-end",
            // for example "100-200". A validType other than 0, 1 or 2 writes no "type" key.
            if (authorityEntity instanceof AuthorityEntity1) {
                AuthorityEntity1 authorityEntity1 = (AuthorityEntity1) authorityEntity;
                long timestamp1 = authorityEntity1.getTimestamp1();
                long timestamp2 = authorityEntity1.getTimestamp2();
                bundle.putString("time",timestamp1 + "-" + timestamp2);
            }
        } else if (validType == 2) {//按周有效，time1,time2代表某一天的开始时间和结束时间。
            bundle.putString("type", "2");
            if (authorityEntity instanceof AuthorityEntity2) {
                AuthorityEntity2 authorityEntity2 = (AuthorityEntity2) authorityEntity;
                long time1 = authorityEntity2.getTime1();
                long time2 = authorityEntity2.getTime2();
                String weekMode = authorityEntity2.getWeekMode();
                bundle.putString("time",time1 + "-" + time2);
                bundle.putString("week",weekMode);
            }
        }
        // A zero or negative value leaves the key out rather than writing "0".
        if (authorityEntity.getShareTime() > 0) {
            bundle.putString("shareTime",authorityEntity.getShareTime() + "");
        }
        if (authorityEntity.getControlTime() > 0) {
            bundle.putString("controlTime", authorityEntity.getControlTime() + "");
        }
        return  bundle;
    }
}
