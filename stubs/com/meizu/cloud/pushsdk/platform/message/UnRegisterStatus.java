// Stand-in for Flyme push's unregister status.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus extends BasicPushStatus {
    public boolean success;

    public boolean isUnRegisterSuccess() { return success; }
}
