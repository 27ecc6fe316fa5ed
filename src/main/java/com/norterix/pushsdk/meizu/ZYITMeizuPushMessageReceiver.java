/*
 * Receives Meizu push SDK callbacks and turns them into calls on the
 * InternalZYITPushMessageListener singleton, tagged with the MeiZu_FLYME ROM type. Registration
 * results become onBind, arrived notifications onReceivedMsg and clicked notifications
 * onReceivedMsgClick. Tag requests from PushMeizuUtil are matched to answers through static state:
 * the ready methods set bits in tagOpCode and store the tag names and callback, and
 * onSubTagsStatus reports each pending operation once, then clears its bit. That state holds one
 * add tag, one delete tag and one callback, so a newer request replaces an unanswered older one.
 */
package com.norterix.pushsdk.meizu;

import android.content.Context;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.BasicPushStatus;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYReceivedPushMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZYITMeizuPushMessageReceiver extends MzPushMessageReceiver {
    // Pending tag operations: 0x01 list, 0x02 add, 0x04 delete
    private static byte tagOpCode;
    private static String addTag;

    private static String deleteTag;
    static com.norterix.pushsdk.OnCallbackAboutTopicTag onCallbackAboutTopicTag;
    private String TAG = getClass().getSimpleName();

    /**
     * The bit test before the addition keeps tagOpCode a set of flags. Two list requests in a row
     * leave it at 0x01; adding 0x01 twice would make it 0x02, which reads as a pending add.
     */
    protected static void readyGetTags(com.norterix.pushsdk.OnCallbackAboutTopicTag onCallbackAboutTopicTag1) {
        if ((tagOpCode & 0x01) != 0x01) {
            tagOpCode += 0x01;
        }
        onCallbackAboutTopicTag = onCallbackAboutTopicTag1;
    }

    protected static void readyAddTag(String tag, com.norterix.pushsdk.OnCallbackAboutTopicTag onCallbackAboutTopicTag1) {
        if ((tagOpCode & 0x02) != 0x02) {
            tagOpCode += 0x02;
        }

        addTag = tag;
        onCallbackAboutTopicTag = onCallbackAboutTopicTag1;
    }

    protected static void readyDeleteTag(String tag, com.norterix.pushsdk.OnCallbackAboutTopicTag onCallbackAboutTopicTag1) {
        if ((tagOpCode & 0x04) != 0x04) {
            tagOpCode += 0x04;
        }
        deleteTag = tag;
        onCallbackAboutTopicTag = onCallbackAboutTopicTag1;
    }


    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        String info = registerStatus.code + "-魅族注册结果：onBind is called." + "pushId=" + registerStatus.getPushId() + " ,  msg=" + registerStatus.message;
        Log.e(TAG, info);


        // Called for every register status, whatever its code.
        com.norterix.pushsdk.InternalZYITPushMessageListener.getInstance().onBind(
                com.norterix.pushsdk.OSUtils.ROM_TYPE.MeiZu_FLYME,  registerStatus.getPushId()
        );


    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

        String info = unRegisterStatus.code + "-魅族注销结果：" + "unRegisterStatus is called.isSuccess=" + unRegisterStatus.isUnRegisterSuccess();
        Log.e(TAG, info);
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

        String info = pushSwitchStatus.code + "-魅族PushSwitch结果：" + "is called." + "notificationMsg=" + pushSwitchStatus.isSwitchNotificationMessage() + ",throughMsg=" + pushSwitchStatus.isSwitchThroughMessage();
        Log.e(TAG, info);


    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

        String info = subTagsStatus.code + "-魅族订阅标签结果：" + " is called." + "tags=" + subTagsStatus.getTagList();

        Log.e(TAG, info);

        // With no callback set, the status is only logged and the pending bits stay set until a
        // later status is handled with a callback.
        if (onCallbackAboutTopicTag != null) {
            List<SubTagsStatus.Tag> findTags = subTagsStatus.getTagList();
            boolean findAdded = false;
            // Add succeeds only if every add tag is in the returned list; delete succeeds only if
            // the status code is success and the delete tag is absent. A null list gives allTags
            // null and add false.
            boolean noFindDeleted = true;
            List<String> allTags = null;
            if (findTags != null) {
                allTags = new ArrayList<>();
                for (SubTagsStatus.Tag tag1 : findTags) {
                    String tagName = tag1.getTagName();
                    allTags.add(tagName);
                    // When no delete is pending, deleteTag is null, equals never matches, and
                    // noFindDeleted stays true.
                    if (tagName.equals(deleteTag)) {
                        noFindDeleted = false;
                    }
                    Log.d(TAG, "find tag:" + tag1.getTagId() + " :" + tag1);
                }
                // Example: addTag "a,b" with returned tags [a, b, c] gives true; with [a, c] it
                // gives false because b is missing.
                findAdded = addTag != null && allTags.containsAll(Arrays.asList(addTag.split(",")));
            }



            // One status can answer several pending operations: if list and add are both pending,
            // both callbacks fire from the same tag list. Each bit is cleared after its callback
            // so that the next status does not report it again.
            if ((tagOpCode & 0x01) == 0x01) {
                onCallbackAboutTopicTag.onResultListTag(allTags);
                tagOpCode -= 0x01;
            }
            if ((tagOpCode & 0x2) == 0x02) {
                onCallbackAboutTopicTag.onResultAddTag(findAdded, addTag + ":" + subTagsStatus.code + ":" + subTagsStatus.message);
                tagOpCode -= 0x02;
            }
            if ((tagOpCode & 0x4) == 0x04) {
                onCallbackAboutTopicTag.onResultDeleteTag(noFindDeleted && BasicPushStatus.SUCCESS_CODE.equals(subTagsStatus.code), deleteTag + ":" + subTagsStatus.code + ":" + subTagsStatus.message);
                tagOpCode -= 0x04;
            }

        }
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        String info = subAliasStatus.code + "-魅族订阅别名结果：" + " is called." + "alias=" + subAliasStatus.getAlias();
        Log.e(TAG, info);
    }


    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {

        String info = "click-魅族消息结果：" + " is called." + "content=" + mzPushMessage.getContent() + ",title=" + mzPushMessage.getTitle();
        Log.e(TAG, info);
        // A clicked notification is packed the same way as an arrived one, with flag 0 and the raw
        // MzPushMessage in otherInfo; only the listener method differs.
        ZYReceivedPushMessage rpm = new ZYReceivedPushMessage();
        rpm.title = mzPushMessage.getTitle();
        rpm.message = mzPushMessage.getContent();
        rpm.otherInfo = mzPushMessage;
        rpm.flag = 0;
        InternalZYITPushMessageListener.getInstance().onReceivedMsgClick(context, OSUtils.ROM_TYPE.MeiZu_FLYME, rpm);
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        String info = "收到-魅族消息结果：" + " is called." + "content=" + mzPushMessage.getContent() + ",title=" + mzPushMessage.getTitle();
        Log.e(TAG, info);

        ZYReceivedPushMessage rpm = new ZYReceivedPushMessage();
        rpm.title = mzPushMessage.getTitle();
        rpm.message = mzPushMessage.getContent();
        rpm.otherInfo = mzPushMessage;
        rpm.flag = 0;

        // Unlike the Huawei service, this passes the receiver's Context on to the listener.
        InternalZYITPushMessageListener.getInstance().onReceivedMsg(context, OSUtils.ROM_TYPE.MeiZu_FLYME, rpm);
    }

}
