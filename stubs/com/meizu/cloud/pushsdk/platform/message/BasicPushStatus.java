// Stand-in for Flyme push's status base.
package com.meizu.cloud.pushsdk.platform.message;

public class BasicPushStatus {
    public static final String SUCCESS_CODE = "200";
    public String code;
    public String message;
}
