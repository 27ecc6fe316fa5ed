/*
 * Copies a ChargeDevPurchase's charge mark, details, email, keyhash and expireTime into a typed
 * Bundle. A null bean yields an empty Bundle.
 */
package com.garvira.zyit.entity;

import android.os.Bundle;

import com.alnolor.sdk.entity.ChargeDevPurchase;

public class ChargeDevPurchaseRN {

    public Bundle getBundle(ChargeDevPurchase bean) {
        Bundle bundle = new Bundle();
        if (bean == null) return bundle;
        bundle.putInt("chargeMark", bean.getChargeMark());
        bundle.putString("details", bean.getDetails());
        bundle.putString("email", bean.getEmail());
        bundle.putString("keyhash", bean.getKeyhash());
        bundle.putLong("expireTime", bean.getExpireTime());
        return bundle;
    }
}
