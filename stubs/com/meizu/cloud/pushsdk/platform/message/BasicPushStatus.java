// Stand-in for Flyme push's status base.
package com.meizu.cloud.pushsdk.platform.message;

public class BasicPushStatus {
    public String code;
    public String message;
}
