/*
 * Stores the fields of one payment order reply, such as the prepay id, nonce, signature and
 * timestamp, for other code to read back. appid, mchId and tradeType can be set but have no
 * getters.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class ChargeOrderInfo implements Serializable {
    private String appid;
    private String mchId;
    private String nonceStr;
    private String prepayId;
    /**
     * resultCode and returnCode are both Strings, so callers must compare them with equals rather
     * than ==, which tests identity.
     */
    private String resultCode;
    private String returnCode;
    private String sign;
    private long timestamp;
    private String tradeType;
    /**
     * Public and untouched by any method here, so it stays null until outside code assigns it.
     */
    public String jsonDetail;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setMchId(String mchId) {
        this.mchId = mchId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }
}
