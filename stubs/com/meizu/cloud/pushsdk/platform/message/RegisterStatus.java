// Stand-in for Flyme push's register status.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus extends BasicPushStatus {
    public String pushId;

    public String getPushId() { return pushId; }
}
