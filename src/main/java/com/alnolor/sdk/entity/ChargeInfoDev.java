/*
 * Carries one charge offer for a device type as fields that can be set but not read, plus a nested
 * enum of charge types. Nothing in the class reads its fields back.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ChargeInfoDev implements Serializable {
    private String chargeId;
    private int devTypeId;
    private int chargeMark;
    private int activeTime;
    private int price;
    private int saveTime;
    private String discountInfo;
    public String jsonDetail;

    /**
     * Maps each charge type to the int code passed to its constructor, so getValue gives 1 for
     * Recorder and 2 for Operater. ordinal() would give 0 and 1 instead, so use getValue wherever
     * the code matters.
     */
    public enum ChargeTypeEnum {
        Recorder(1), Operater(2);
        private final int value;
        ChargeTypeEnum(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public void setDevTypeId(int devTypeId) {
        this.devTypeId = devTypeId;
    }

    public void setChargeMark(int chargeMark) {
        this.chargeMark = chargeMark;
    }

    public void setActiveTime(int activeTime) {
        this.activeTime = activeTime;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setSaveTime(int saveTime) {
        this.saveTime = saveTime;
    }

    public void setDiscountInfo(String discountInfo) {
        this.discountInfo = discountInfo;
    }
}
