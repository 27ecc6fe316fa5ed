/*
 * Process-wide holder for the app IDs, keys and secret that each vendor push channel needs.
 * getInstance creates the single instance lazily; the private constructor stores itself in the
 * static field, which getInstance then returns. The fields are protected, so only code in this
 * package or a subclass can fill them, and until then each getter returns null. toString joins the
 * values into one string for logging.
 */
package com.norterix.pushsdk;

/**
 * 全局SDK用到的一些值
 */

public class AllPushSDKValues {
    /**
     * Stays null until the first getInstance call.
     */
    private static AllPushSDKValues instance;
    private AllPushSDKValues() {
        instance = this;
    }

    public static AllPushSDKValues getInstance() {
        if (instance == null) {
            // The result of new is not kept here; the constructor's assignment to instance is what
            // makes the return below non-null.
            new AllPushSDKValues();
        }
        return instance;
    }

    protected String baiduAppKey;
    protected String huaweiAppId;
    protected String huaweiAppKey;
    protected String meizuAppId;
    protected String meizuAppKey;
    protected String vivoAppId;
    protected String vivoAppKey;
    protected String oppoAppKey;
    protected String oppoAppSecret;
    protected String xiaomiAppId;
    protected String xiaomiAppKey;


    @Override
    public String toString() {
        return "AllPushSDKValues{" +
                ", baiduAppKey='" + baiduAppKey + '\'' +
                ", huaweiAppId='" + huaweiAppId + '\'' +
                ", meizuAppId='" + meizuAppId + '\'' +
                ", meizuAppKey='" + meizuAppKey + '\'' +
                ", vivoAppId='" + vivoAppId + '\'' +
                ", vivoAppKey='" + vivoAppKey + '\'' +
                ", oppoAppKey='" + oppoAppKey + '\'' +
                ", oppoAppSecret='" + oppoAppSecret + '\'' +
                ", xiaomiAppId='" + xiaomiAppId + '\'' +
                ", xiaomiAppKey='" + xiaomiAppKey + '\'' +
                '}';
    }


    public String getBaiduAppKey() {
        return baiduAppKey;
    }

    public String getHuaweiAppId() {
        return huaweiAppId;
    }

    public String getHuaweiAppKey() {
        return huaweiAppKey;
    }

    public String getMeizuAppId() {
        return meizuAppId;
    }

    public String getMeizuAppKey() {
        return meizuAppKey;
    }

    public String getVivoAppId() {
        return vivoAppId;
    }

    public String getVivoAppKey() {
        return vivoAppKey;
    }

    public String getOppoAppKey() {
        return oppoAppKey;
    }

    public String getOppoAppSecret() {
        return oppoAppSecret;
    }


    public String getXiaomiAppId() {
        return xiaomiAppId;
    }

    public String getXiaomiAppKey() {
        return xiaomiAppKey;
    }
}
