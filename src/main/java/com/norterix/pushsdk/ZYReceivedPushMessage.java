/*
 * Holds one received push as public fields that the receiver fills in directly. toString prints
 * all six fields for logging.
 */
package com.norterix.pushsdk;

public class ZYReceivedPushMessage {
    public int flag;//0通知 1定义消息
    ///////////收到消息基本字段
    public String message;
    public String title;
    public String pushOSType;//可区分华为/小米/oppo/
    public Object otherInfo;//通知的Notification气归类  或者透传类型
    public String extraDataJson;//关键数据

    @Override
    public String toString() {
        return "ReceivedPushMessage{" +
                "flag=" + flag +
                ",message='" + message + '\'' +
                ", title='" + title + '\'' +
                ", pushOSType='" + pushOSType + '\'' +
                ", otherInfo=" + otherInfo +
                ", extraDataStr=" + extraDataJson +
                '}';
    }
}
