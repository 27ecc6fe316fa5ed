// Stand-in for Baidu push's notification builder: holds the style the push service would use.
package com.baidu.android.pushservice;

/**
 * Only stores the settings and builds no notification, unlike Baidu's builder.
 */
public class BasicPushNotificationBuilder {
    int flags, defaults;
    String channelId, channelName, sound;

    public void setNotificationFlags(int flags) { this.flags = flags; }

    public void setNotificationDefaults(int defaults) { this.defaults = defaults; }

    public void setChannelId(String channelId) { this.channelId = channelId; }

    public void setChannelName(String channelName) { this.channelName = channelName; }

    public void setNotificationSound(String sound) { this.sound = sound; }

    @Override
    public String toString() {
        return "BasicPushNotificationBuilder{" + channelId + "," + channelName + "," + sound + "}";
    }
}
