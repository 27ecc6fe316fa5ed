/*
 * Plain serializable holder for one SMS charge option: id, price, message count and a discount
 * text, read and written only through its getters and setters.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ChargeInfoSMS implements Serializable {
    private String chargeId;
    private int price; //费用
    private int smsCount; //短信条数
    private String discount; //折扣信息

    public String getChargeId() {
        return chargeId;
    }

    /**
     * The getter and setter pair is named for discount info but reads and writes the discount
     * field.
     */
    public String getDiscountInfo() {
        return discount;
    }

    public int getPrice() {
        return price;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public void setDiscountInfo(String discount) {
        this.discount = discount;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }

    @Override
    public String toString() {
        // The message count appears under the label count.
        return "ChargeInfoSMS[chargeId=" + chargeId + ", price=" + price + ", count=" + smsCount + ", discount=" + discount +"]";
    }

    /**
     * Public field set directly by callers; toString leaves it out.
     */
    public String jsonDetail;
}
