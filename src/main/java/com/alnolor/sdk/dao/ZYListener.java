/*
 * Defines the callback types for the SDK's asynchronous requests. Each callback method here ends
 * with retCode and errorMessage, and ZYListener itself reports only those two. The second group of
 * nested types renames the first: each extends one first-group type, declares its own abstract
 * method, and gives the inherited callback a default body that forwards to it. Callers that use
 * the first-group method therefore reach code written against the new name. Every type here ends
 * up with exactly one abstract method, so each can be written as a lambda.
 */
package com.alnolor.sdk.dao;

import com.alnolor.sdk.entity.CategoryLevelTree;
import com.alnolor.sdk.entity.ChargeDevPurchase;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ChargeInfoSMS;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.entity.DevAttrOperation;
import com.alnolor.sdk.entity.DevCustomerTrigger;
import com.alnolor.sdk.entity.DevTrigger;
import com.alnolor.sdk.entity.DevTypeDetailEntity;
import com.alnolor.sdk.entity.DeviceControlTask;
import com.alnolor.sdk.entity.DeviceControlTaskRetOB;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.DeviceLinkage;
import com.alnolor.sdk.entity.DeviceLogEntity;
import com.alnolor.sdk.entity.DeviceSceneInfo;
import com.alnolor.sdk.entity.DeviceTimedTask;
import com.alnolor.sdk.entity.GroupInfoEntity;
import com.alnolor.sdk.entity.GroupMemberDevEntity;
import com.alnolor.sdk.entity.GroupMemberUserEntity;
import com.alnolor.sdk.entity.HttpDNSInfo;
import com.alnolor.sdk.entity.MessageCenterMsg;
import com.alnolor.sdk.entity.MessageCenterMsgDelete;
import com.alnolor.sdk.entity.MessageType;
import com.alnolor.sdk.entity.UserBaseInfoEntity;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.ZYITAppInfoEntity;
import com.alnolor.sdk.entity.ZYTempUser;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.entity.ZYUserTokenFacebook;
import com.alnolor.sdk.entity.ZYUserTokenWechat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ZYListener {
    /**
     * Takes only the result code and message. Of the nested types, only onListener extends
     * ZYListener; the others are independent of it.
     */
    void callBackRetcode(int retCode, String errorMessage);

    /**
     * Nested interfaces of an interface are implicitly public and static, so each can be
     * implemented on its own without implementing ZYListener.
     */
    interface getUserToken { void callBackUserToken(ZYUserToken token, int retCode, String errorMessage); }
    interface getUserTokenWechat { void callBackUserTokenWechat(ZYUserTokenWechat token, int retCode, String errorMessage); }
    interface getUserTokenFacebook { void callBackUserTokenFacebook(ZYUserTokenFacebook token, int retCode, String errorMessage); }
    interface getUserInfo { void callBackUserInfo(ZYUser user, int retCode, String errorMessage); }
    interface getUserList { void callBackUserList(List<ZYAuthUser> authUsers, List<ZYTempUser> tempUsers, int retCode, String errorMessage); }
    /**
     * Three interfaces share the name callBackVerify but take different parameter lists. A class
     * implementing more than one of them therefore gets overloads, not a clash.
     */
    interface getThirdBindVerifyResult { void callBackVerify(boolean isSent, String userId, int retCode, String errorMessage); }
    interface getVerifyCodeResult { void callBackVerify(boolean isPhone, int smsRemain, String account, int retCode, String errorMessage); }
    interface getModifyAccountVerifyResult { void callBackVerify(boolean isPhone, int smsRemain, int retCode, String errorMessage); }
    /**
     * getStringInfo is the base of the seven renaming listeners further down, each of which
     * declares the same on(String, int, String).
     */
    interface getStringInfo { void callBackString(String info, int retCode, String errorMessage); }
    interface authToUser { void callBackAuthUser(ZYAuthUser authUser, int retCode, String errorMessage); }
    interface getChargeInfoList { void callBackChargeInfoList(List<ChargeInfoDev> list, int retCode, String errorMessage); }
    interface getChargeInfoSMSList { void callBackChargeInfoSMSList(List<ChargeInfoSMS> list, int retCode, String errorMessage); }
    interface getPriceForChargeInfo { void callBackPriceInfo(ChargeInfoDev info, int retCode, String errorMessage); }
    interface getPriceForChargeInfoSMS { void callBackPriceInfoSMS(ChargeInfoSMS info, int retCode, String errorMessage); }
    interface orderToBuyCharge { void callBackOrder(boolean canBuy, ChargeOrderInfo order, int retCode, String errorMessage); }
    /**
     * The map is keyed by Integer, so a lookup with a long key boxes to Long and finds nothing.
     */
    interface getPurchasedChargeInfoMap { void callBackPurchasedChargeInfos(Map<Integer, ChargeDevPurchase> map, int retCode, String errorMessage); }
    interface getDevList { void callBackDevList(List<DeviceInfoEntity> list, int retCode, String errorMessage); }
    interface getDevInfo { void callBackDevInfo(DeviceInfoEntity info, int retCode, String errorMessage); }
    /**
     * This type carries its own renaming: implementers write on, and the default
     * callBackDNSInfoList forwards to it, so callers of callBackDNSInfoList still reach that code.
     */
    interface getHttpDNSInfoList {
        void on(List<HttpDNSInfo> list, int retCode, String errorMessage);
        /**
         * If an implementation overrides this default, it bypasses on, and on then runs only when
         * it is called directly.
         */
        default void callBackDNSInfoList(List<HttpDNSInfo> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    /**
     * These three share callBackList, and their List parameters erase to the same type. One class
     * therefore cannot implement two of them; separate objects or lambdas are needed.
     */
    interface getGroupList { void callBackList(List<GroupInfoEntity> list, int retCode, String errorMessage); }
    interface getGroupMemberOfDevList { void callBackList(List<GroupMemberDevEntity> list, int retCode, String errorMessage); }
    interface getGroupMemberOfUserList { void callBackList(List<GroupMemberUserEntity> list, int retCode, String errorMessage); }
    /**
     * These three use the bare name callback with different first parameter types, so one class
     * implementing several gets overloads.
     */
    interface getDevTypeDetail { void callback(DevTypeDetailEntity detail, int retCode, String errorMessage); }
    interface getInputStream { void callback(InputStream inputStream, int retCode, String errorMessage); }
    /**
     * The parameter is ArrayList rather than List, so an explicitly typed lambda parameter must
     * say ArrayList.
     */
    interface getAppInfoList { void callback(ArrayList<ZYITAppInfoEntity> list, int retCode, String errorMessage); }
    interface getCategoryLevelTreeNodeNameList { void callBackTreeNodeNameList(List<String> names, int retCode, String errorMessage); }
    interface getCategoryLevelTree { void callBackTree(CategoryLevelTree tree, int retCode, String errorMessage); }
    interface getMsgList { void callBackMsgList(List<MessageCenterMsg> msgs, List<MessageCenterMsgDelete> deletes, int retCode, String errorMessage); }
    interface getMsgTypeList { void callBackMsgTypeList(List<MessageType> list, int retCode, String errorMessage); }
    interface getLinkageList { void callBackLinkageList(List<DeviceLinkage> list, int retCode, String errorMessage); }
    interface getSceneList { void callBackSceneList(List<DeviceSceneInfo> list, int retCode, String errorMessage); }
    /**
     * Built like getHttpDNSInfoList: implement on, and callBackSceneInfo forwards to it.
     */
    interface getSceneInfo {
        void on(DeviceSceneInfo sceneInfo, int retCode, String errorMessage);
        default void callBackSceneInfo(DeviceSceneInfo sceneInfo, int retCode, String errorMessage) { on(sceneInfo, retCode, errorMessage); }
    }
    interface getTriggerList { void callBackTriggerList(List<DevTrigger> list, int retCode, String errorMessage); }
    /**
     * The boolean parameter is named on. In getDevTriggerSwitchListener it sits inside a method
     * also named on, which Java allows because method and variable names are kept apart.
     */
    interface getTriggerSwitch { void callBackTriggerSwitch(String triggerId, boolean on, int retCode, String errorMessage); }
    interface getCustomerTriggerList { void callBackCustomerTriggerList(List<DevCustomerTrigger> list, int retCode, String errorMessage); }
    interface getAttrOperationList { void callBackAttrOperationList(List<DevAttrOperation> list, int retCode, String errorMessage); }
    interface getControlTaskList { void callBackControlTaskList(List<DeviceControlTask> list, int retCode, String errorMessage); }
    interface startMultiDevControlTaskResultList { void callBackResultList(List<DeviceControlTaskRetOB> list, int retCode, String errorMessage); }
    interface getTimedTaskList { void callBackTimedTaskList(List<DeviceTimedTask> list, int retCode, String errorMessage); }
    interface getDevLogList { void callBackDevLogList(List<DeviceLogEntity> list, int retCode, String errorMessage); }
    interface getBindAndOnlineState { void callBackState(boolean bind, boolean online, boolean admin, String adminAccount, int retCode, String errorMessage); }
    interface getUserBaseInfo { void callBack(UserBaseInfoEntity info, int retCode, String errorMessage); }
    interface getEncryptSessionKey { void callBack(String sessionKey, String encryptedSessionKey, int retCode, String errorMessage); }

    // The module-side names of the listeners above (each method "on").
    interface onListener extends ZYListener {
        /**
         * This is the single abstract method, so an onListener can be a lambda and still be passed
         * wherever a ZYListener is expected.
         */
        void on(int retCode, String errorMessage);
        /**
         * Forwards the ZYListener callback to on. Overriding callBackRetcode as well would stop on
         * being reached through it.
         */
        default void callBackRetcode(int retCode, String errorMessage) { on(retCode, errorMessage); }
    }
    /**
     * Unlike the other renaming types, its abstract method is loginState, not on.
     */
    interface loginStateListener extends getUserToken {
        void loginState(ZYUserToken token, int retCode, String errorMessage);
        default void callBackUserToken(ZYUserToken token, int retCode, String errorMessage) { loginState(token, retCode, errorMessage); }
    }
    /**
     * Each interface from here on extends one first-group type, declares on with the same
     * parameters, and defaults the inherited method to call on with the arguments unchanged and in
     * order.
     */
    interface getDeviceInfoListener extends getDevInfo {
        void on(DeviceInfoEntity info, int retCode, String errorMessage);
        default void callBackDevInfo(DeviceInfoEntity info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    /**
     * Because each type extends its first-group type, an instance can be passed to any method
     * declared to take that type.
     */
    interface getDeviceInfoListListener extends getDevList {
        void on(List<DeviceInfoEntity> list, int retCode, String errorMessage);
        default void callBackDevList(List<DeviceInfoEntity> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    /**
     * The defaults add no checks, so a null or empty list reaches on exactly as the caller passed
     * it.
     */
    interface getDevLogsListener extends getDevLogList {
        void on(List<DeviceLogEntity> list, int retCode, String errorMessage);
        default void callBackDevLogList(List<DeviceLogEntity> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    /**
     * Forwards all six values in order. The default is the only link between the two methods, so a
     * change to either signature must be made in both.
     */
    interface getDevBindStateListener extends getBindAndOnlineState {
        void on(boolean bind, boolean online, boolean admin, String adminAccount, int retCode, String errorMessage);
        default void callBackState(boolean bind, boolean online, boolean admin, String adminAccount, int retCode, String errorMessage) { on(bind, online, admin, adminAccount, retCode, errorMessage); }
    }
    /**
     * Receives a CategoryLevelTree through getCategoryLevelTree's callBackTree.
     */
    interface HttpDNSInfoCategoryLevelListener extends getCategoryLevelTree {
        void on(CategoryLevelTree tree, int retCode, String errorMessage);
        default void callBackTree(CategoryLevelTree tree, int retCode, String errorMessage) { on(tree, retCode, errorMessage); }
    }
    /**
     * These seven getStringInfo types each supply a default callBackString. A class implementing
     * two of them must override callBackString itself, because Java rejects two inherited defaults
     * for one method. A single on then serves both.
     */
    interface shareTempUserListener extends getStringInfo {
        void on(String info, int retCode, String errorMessage);
        default void callBackString(String info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    interface getSceneId extends getStringInfo {
        void on(String info, int retCode, String errorMessage);
        default void callBackString(String info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    interface addDevCustomTriggerListener extends getStringInfo {
        void on(String info, int retCode, String errorMessage);
        default void callBackString(String info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    interface addDevTimedTaskListener extends getStringInfo {
        void on(String info, int retCode, String errorMessage);
        default void callBackString(String info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    interface addDevLinkageListener extends getStringInfo {
        void on(String info, int retCode, String errorMessage);
        default void callBackString(String info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    interface addDevControlTaskListener extends getStringInfo {
        void on(String info, int retCode, String errorMessage);
        default void callBackString(String info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    interface ZYWechatStrListener extends getStringInfo {
        void on(String info, int retCode, String errorMessage);
        default void callBackString(String info, int retCode, String errorMessage) { on(info, retCode, errorMessage); }
    }
    interface getDevTriggerListListener extends getTriggerList {
        void on(List<DevTrigger> list, int retCode, String errorMessage);
        default void callBackTriggerList(List<DevTrigger> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    /**
     * Here on has four parameters, and the second is a boolean that is itself named on.
     */
    interface getDevTriggerSwitchListener extends getTriggerSwitch {
        void on(String triggerId, boolean on, int retCode, String errorMessage);
        default void callBackTriggerSwitch(String triggerId, boolean on, int retCode, String errorMessage) { on(triggerId, on, retCode, errorMessage); }
    }
    interface getDevCustomTriggerListListener extends getCustomerTriggerList {
        void on(List<DevCustomerTrigger> list, int retCode, String errorMessage);
        default void callBackCustomerTriggerList(List<DevCustomerTrigger> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    interface getSceneListListener extends getSceneList {
        void on(List<DeviceSceneInfo> list, int retCode, String errorMessage);
        default void callBackSceneList(List<DeviceSceneInfo> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    interface getDevTimedTaskListListener extends getTimedTaskList {
        void on(List<DeviceTimedTask> list, int retCode, String errorMessage);
        default void callBackTimedTaskList(List<DeviceTimedTask> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    interface getDevLinkageListListener extends getLinkageList {
        void on(List<DeviceLinkage> list, int retCode, String errorMessage);
        default void callBackLinkageList(List<DeviceLinkage> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    interface getDevAttrOperationListener extends getAttrOperationList {
        void on(List<DevAttrOperation> list, int retCode, String errorMessage);
        default void callBackAttrOperationList(List<DevAttrOperation> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    interface getMessageTypeListListener extends getMsgTypeList {
        void on(List<MessageType> list, int retCode, String errorMessage);
        default void callBackMsgTypeList(List<MessageType> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    /**
     * Passes both lists through in the order msgs, deletes.
     */
    interface getMessageCenterMsgListener extends getMsgList {
        void on(List<MessageCenterMsg> msgs, List<MessageCenterMsgDelete> deletes, int retCode, String errorMessage);
        default void callBackMsgList(List<MessageCenterMsg> msgs, List<MessageCenterMsgDelete> deletes, int retCode, String errorMessage) { on(msgs, deletes, retCode, errorMessage); }
    }
    interface getDevControlTaskListListener extends getControlTaskList {
        void on(List<DeviceControlTask> list, int retCode, String errorMessage);
        default void callBackControlTaskList(List<DeviceControlTask> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    /**
     * Wraps startMultiDevControlTaskResultList, whose method is callBackResultList. The element
     * type is DeviceControlTaskRetOB, not DeviceControlTask.
     */
    interface DeviceControlTaskRetListener extends startMultiDevControlTaskResultList {
        void on(List<DeviceControlTaskRetOB> list, int retCode, String errorMessage);
        default void callBackResultList(List<DeviceControlTaskRetOB> list, int retCode, String errorMessage) { on(list, retCode, errorMessage); }
    }
    /**
     * The node names reach on unchanged, including a null list.
     */
    interface getCategoryLevelTreeNodeNamesListener extends getCategoryLevelTreeNodeNameList {
        void on(List<String> names, int retCode, String errorMessage);
        default void callBackTreeNodeNameList(List<String> names, int retCode, String errorMessage) { on(names, retCode, errorMessage); }
    }
}
