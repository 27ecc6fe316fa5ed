// Stand-in for Flyme push's switch status.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus extends BasicPushStatus {
    public boolean notificationMessage = true, throughMessage = true;

    public boolean isSwitchNotificationMessage() { return notificationMessage; }

    public boolean isSwitchThroughMessage() { return throughMessage; }
}
