/*
 * Implements the request side of a device cloud client, where results arrive asynchronously on the
 * caller's listener rather than as return values. Nearly every public method passes its arguments
 * to remoteApi and hands the caller's listener straight through. Before sending, most methods ask
 * isSessionValid whether sessionStartTime is recent enough; if it is not, they call the subclass's
 * login2 and repeat the same remoteApi call inside its callback. A few methods skip the session
 * check and send at once, and a few check their input first and report code 202 on the listener.
 * Two static helpers build an uppercase MD5 signature over key-sorted parameters.
 */
package com.alnolor.sdk;

import android.text.TextUtils;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityTempEntity;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.DeviceCameraInfo;
import com.alnolor.sdk.entity.ZYSceneType;
import com.alnolor.sdk.utils.JsonResultParser;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because login2 is left to subclasses. A subclass must also supply remoteApi and
 * errorMessages, since this class only reads those fields and never assigns them.
 */
public abstract class ZYBaseApiImpl implements ZYBaseAPIDao {

    private static final Logger logger = LoggerFactory.getLogger(ZYBaseApiImpl.class);

    /**
     * Target of every request, called either directly or from inside a login2 callback. It must be
     * non-null before any request method runs, because none of them checks it.
     */
    protected ZyCloudApi remoteApi;

    /**
     * Epoch milliseconds that isSessionValid compares with System.currentTimeMillis(). This class
     * reads it but never writes it. At its default of 0 the elapsed time is the whole epoch, so
     * every session-checked call goes through login2.
     */
    protected long sessionStartTime;

    /**
     * Supplies the text sent with code 202 when shareTempUser, modifyTempUser or the ZYSceneType
     * overload of addScene rejects its input. It is only read at those points.
     */
    protected JsonResultParser errorMessages ;

    /**
     * Leaves every field at its default, so remoteApi and errorMessages stay null until a subclass
     * sets them.
     */
    protected ZYBaseApiImpl() {


    }

    /**
     * Implemented by subclasses to renew the session. Every wrapper passes a callback that ignores
     * both the code and the text and then resends its own request. The request therefore goes out
     * as soon as login2 invokes callBackRetcode, whatever result that reports. If login2 never
     * calls back, the request is never sent and the caller's listener never hears back.
     */
    protected abstract boolean login2(final ZYListener l);

    /**
     * Decides which branch each wrapper takes: true sends at once, false routes the call through
     * login2. It reads only sessionStartTime and the clock and changes no state.
     */
    protected final boolean isSessionValid() {
        // the session counts as valid for 876 seconds after sessionStartTime
        long subSecond = System.currentTimeMillis() - sessionStartTime;
        // The limit is exclusive: an elapsed time of exactly 876000 ms still counts as valid,
        // while 876001 does not. A sessionStartTime in the future gives a negative difference,
        // which also counts as valid.
        if(subSecond > 876000.0) {
            return false;
        }
        return true;
    }

    /**
     * Sends to remoteApi with no session check and passes true as the third argument. Results come
     * back on l.
     */
    protected final void getHttpDnsInfoList(String host, String type, ZYListener.getHttpDNSInfoList l) {
        remoteApi.fetchHttpDnsInfo(host, type, true, l);
    }

    /**
     * Serves as the pattern for the wrappers below. With a valid session, registDev is sent now.
     * Otherwise login2 runs first and its callback sends the same call with the captured
     * arguments. Either way, listener receives the server's reply, never the login result.
     */
    @Override
    public void bindDev(final String userId, final String devId, final ZYListener listener) {
        if (isSessionValid()) {
            remoteApi.registDev(userId, devId, listener);
        } else {
            // The anonymous listener captures userId, devId and listener, which is why they are
            // declared final.
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.registDev(userId, devId, listener);
                }
            });
        }
    }

    // 获取设备类型详情
    public void getDevTypeDetail(final int devType, final ZYListener.getDevTypeDetail listener) {
        // Sent without a session check, so it goes out even when isSessionValid would return
        // false.
        remoteApi.getDevTypeDetail(devType, listener);
    }

    /**
     * Like getDevTypeDetail, this sends without checking the session, and the result comes back as
     * a stream on listener.
     */
    public void downloadDevTypeDetailExcel(final int devType, final ZYListener.getInputStream listener) {
        remoteApi.downloadDevTypeExcel(devType, listener);
    }

    /**
     * Same session-or-login flow as bindDev, sending userId and content through
     * remoteApi.sendFeedback.
     */
    @Override
    public void userFeedback(final String userId, final String content, final ZYListener listener) {
        if (isSessionValid()) {
            remoteApi.sendFeedback(userId, content, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.sendFeedback(userId, content, listener);
                }
            });
        }
    }

    /**
     * Takes only the listener. With a valid session it asks remoteApi at once; otherwise the
     * request waits until login2 calls back.
     */
    @Override
    public void getWechatPublicQRCode(final ZYListener.getStringInfo listener) {
        if (isSessionValid()) {
            remoteApi.getWechatPublicQRcode(listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getWechatPublicQRcode(listener);
                }
            });
        }
    }

    /**
     * Calls remoteApi.getDeviceList, while getDevList below calls remoteApi.getDevList. Both
     * deliver to a getDevList listener.
     */
    @Override
    public void getDevListWithSomeAttrs(final ZYListener.getDevList l) {
        if (isSessionValid()) {
            remoteApi.getDeviceList(l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getDeviceList(l);
                }
            });
        }
    }

    /**
     * Unpaged list through remoteApi.getDevList. For paging, getDevListWithPage calls
     * remoteApi.listDevices instead.
     */
    @Override
    public void getDevList(final ZYListener.getDevList l) {
        if (isSessionValid()) {
            remoteApi.getDevList(l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getDevList(l);
                }
            });
        }
    }

    /**
     * Passes page and perPageSize to remoteApi.listDevices unchanged. No range check on either
     * value is made here.
     */
    private void getDevListWithPage(final int page, final int perPageSize, final ZYListener.getDevList l) {
        if (isSessionValid()) {
            remoteApi.listDevices(page, perPageSize, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.listDevices(page, perPageSize, l);
                }
            });
        }
    }

    /**
     * Paged form of the attribute list, sent through remoteApi.getDevListWithAttrs with the same
     * login fallback.
     */
    private void getDevListWithSomeAttrsWithPage(final int page, final int perPageSize, final ZYListener.getDevList l) {
        if (isSessionValid()) {
            remoteApi.getDevListWithAttrs(page, perPageSize, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getDevListWithAttrs(page, perPageSize, l);
                }
            });
        }
    }

    /**
     * Asks for the bind and online state of devId for userId, forwarding both unchanged in either
     * branch.
     */
    @Override
    public void getDevBindState(final String userId, final String devId, final ZYListener.getBindAndOnlineState l) {
        if (isSessionValid()) {
            remoteApi.getBindState(userId, devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getBindState(userId, devId, l);
                }
            });
        }
    }

    /**
     * Fetches device info through remoteApi.getDevInfo. By contrast, getDevAttrListForNoGlobal
     * uses remoteApi.getDevAttrs.
     */
    @Override
    public void getDevAttrList(final String devId, final ZYListener.getDevInfo l) {
        if (isSessionValid()) {
            remoteApi.getDevInfo(devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getDevInfo(devId, l);
                }
            });
        }
    }

    /**
     * Returns the attribute operation list for devId on l, with the usual login fallback.
     */
    @Override
    public void getDevAttrOperation(final String devId, final ZYListener.getAttrOperationList l) {
        if (isSessionValid()) {
            remoteApi.getAttrOperationList(devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getAttrOperationList(devId, l);
                }
            });
        }
    }

    /**
     * startTime, endTime and page are captured as finals and forwarded in that order. Nothing here
     * checks that startTime comes before endTime.
     */
    @Override
    public void getDevLogs(final String devId,final long startTime,final long endTime, final int page, final ZYListener.getDevLogList l) {
        if (isSessionValid()) {
            remoteApi.getDevLogList(devId, startTime, endTime, page, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getDevLogList(devId, startTime, endTime, page, l);
                }
            });
        }
    }

    /**
     * Deletes through remoteApi.deleteDevice, whereas sendDevRequest below uses
     * remoteApi.deleteDevice2.
     */
    @Override
    public void deleteDevice(final String devId, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.deleteDevice(devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.deleteDevice(devId, l);
                }
            });
        }
    }

    /**
     * Sends devId and an int through remoteApi.setDevLevelNodeType, with the session fallback.
     */
    private void sendDevIntRequest(final String devId, final int value, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.setDevLevelNodeType(devId, value, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.setDevLevelNodeType(devId, value, l);
                }
            });
        }
    }

    /**
     * Forwards to remoteApi.setDevLevelNodeType with the same arguments and flow as
     * sendDevIntRequest.
     */
    private void sendDevIntRequestVariant(final String devId, final int value, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.setDevLevelNodeType(devId, value, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.setDevLevelNodeType(devId, value, l);
                }
            });
        }
    }

    /**
     * The list reference is captured, not copied, so a delayed login2 callback sends the list as
     * it stands at that moment. l is not declared final, but it is never reassigned, so the
     * anonymous class may still capture it.
     */
    @Override
    public void uploadDevAttrsWithTime(final String devId, final List<DeviceAttr> deviceAttrs, ZYListener l){
        if (isSessionValid()) {
            remoteApi.uploadDevAttrs(devId, deviceAttrs, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.uploadDevAttrs(devId, deviceAttrs, l);
                }
            });
        }
    }

    /**
     * Writes one key/value attribute. devBindCamera and devDeleteCamera both go through this
     * method, so they share its session handling.
     */
    @Override
    public void setDevAttrs(final String devId,final String key,final String value, ZYListener l) {
        if (isSessionValid()) {
            remoteApi.setDevAttrs(devId, key,value, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.setDevAttrs(devId, key,value, l);
                }
            });
        }
    }

    /**
     * Checks input before sending: cameraInfo, its cameraId and its accessToken must all be
     * non-null. Otherwise l, if present, receives code 202 and nothing is sent.
     */
    @Override
    public void devBindCamera(String devId, DeviceCameraInfo cameraInfo, ZYListener l) {
        if (cameraInfo != null && cameraInfo.getCameraId() != null && cameraInfo.getAccessToken() != null) {
            String cameraJson;
            try {
                // The JSON is built from six cameraInfo fields. JSONObject.put with a null value
                // stores no mapping, so optional fields that are null are left out of the text.
                JSONObject object = new JSONObject();
                object.put("cameraId", cameraInfo.getCameraId());
                object.put("password", cameraInfo.getPassword());
                object.put("originalPassword", cameraInfo.getOriginalPassword());
                object.put("accessToken", cameraInfo.getAccessToken());
                object.put("devName", cameraInfo.getDevName());
                object.put("other", cameraInfo.getOther());
                cameraJson = object.toString();
            } catch (Exception e) {
                e.printStackTrace();
                cameraJson = "";
            }
            // Stores the JSON under the attribute key "camera@zot", then returns so the error
            // report below is not reached.
            setDevAttrs(devId, "camera@zot", cameraJson, l);
            return;
        }
        if (l != null) {
            // String.valueOf turns a null cameraInfo into "null", so the message can be built
            // without throwing.
            l.callBackRetcode(202, "摄像头信息错误：".concat(String.valueOf(cameraInfo)));
        }
    }

    /**
     * Clears the camera by writing an empty string to the same "camera@zot" key that devBindCamera
     * fills.
     */
    @Override
    public void devDeleteCamera(String devId, ZYListener l) {
        setDevAttrs(devId, "camera@zot", "", l);
    }

    /**
     * Lists triggers through remoteApi.getTriggerList, with the login fallback.
     */
    @Override
    public void getDevTriggerList(final ZYListener.getTriggerList l) {
        if (isSessionValid()) {
            remoteApi.getTriggerList(l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getTriggerList(l);
                }
            });
        }
    }

    /**
     * enable + "" turns the flag into the text "true" or "false" before it is forwarded, in both
     * branches.
     */
    @Override
    public void setDevTriggerSwitch(final String devId,final String type,final boolean enable, ZYListener l) {
        if (isSessionValid()) {
            remoteApi.setTriggerSwitch(devId, type,enable+"", l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.setTriggerSwitch(devId, type,enable+"", l);
                }
            });
        }
    }

    /**
     * Reads the switch for devId and type; the result arrives on the getTriggerSwitch listener.
     */
    @Override
    public void getDevTriggerSwitch(final String devId,final String type, final ZYListener.getTriggerSwitch l) {
        if (isSessionValid()) {
            remoteApi.getTriggerSwitch(devId, type,l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getTriggerSwitch(devId, type,l);
                }
            });
        }
    }

    /**
     * Sends devId and three strings, in the order given, through remoteApi.setDevPushSwitch2.
     */
    private void sendDevStringsRequest(final String devId, final String first, final String second, final String third, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.setDevPushSwitch2(devId, first, second, third, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.setDevPushSwitch2(devId, first, second, third, l);
                }
            });
        }
    }

    /**
     * Forwards account, area and pushInfo to remoteApi.setDevPushSwitch. sendDevStringsRequest
     * uses remoteApi.setDevPushSwitch2 with the same argument shape.
     */
    @Override
    public void setDevPushSwitch(final String devId,final String account,final String area,final String pushInfo, ZYListener l) {
        if (isSessionValid()) {
            remoteApi.setDevPushSwitch(devId, account,area,pushInfo, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.setDevPushSwitch(devId, account,area,pushInfo, l);
                }
            });
        }
    }

    /**
     * Sends devId through remoteApi.deleteDevice2, with the session fallback.
     */
    private void sendDevRequest(final String devId, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.deleteDevice2(devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.deleteDevice2(devId, l);
                }
            });
        }
    }

    /**
     * All seven arguments are final so the login2 callback can resend them unchanged. status is
     * passed as a boolean rather than converted to text.
     */
    @Override
    public void addDevCustomTrigger(final String devId,
                                    final String account,
                                    final String area,
                                    final String pushInfo,
                                    final boolean status,
                                    final String param,
                                    final ZYListener.getStringInfo l) {
        if (isSessionValid()) {
            remoteApi.addCustomerTrigger(devId, account,area,pushInfo,status,param, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.addCustomerTrigger(devId, account,area,pushInfo,status,param, l);
                }
            });
        }
    }

    /**
     * Lists the custom triggers for devId on l.
     */
    @Override
    public void getDevCustomTriggerList(final String devId, final ZYListener.getCustomerTriggerList l) {
        if (isSessionValid()) {
            remoteApi.getCustomerTriggerList(devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getCustomerTriggerList(devId, l);
                }
            });
        }
    }

    /**
     * Takes the same values as addDevCustomTrigger plus triggerId. The reply is a plain code on
     * ZYListener rather than a string.
     */
    @Override
    public void modifyDevCustomTrigger(final String devId, final String triggerId, final String account, final String area, final String pushInfo, final boolean flag, final String param, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.modifyCustomerTrigger(devId, triggerId, account,area,pushInfo,flag,param,l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.modifyCustomerTrigger(devId, triggerId, account,area,pushInfo,flag,param,l);
                }
            });
        }
    }

    /**
     * Deletes through remoteApi.deleteCustomerTrigger, keyed only by devId.
     */
    @Override
    public void deleteDevCustomTrigger(final String devId, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.deleteCustomerTrigger(devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.deleteCustomerTrigger(devId, l);
                }
            });
        }
    }

    /**
     * Rejects a null tempAuthorityInfo with code 202 through callBackString, whose first argument
     * is null because there is no result string. A null l is tolerated in that case and the method
     * simply returns.
     */
    @Override
    public void shareTempUser(final String userId,final AuthorityTempEntity tempAuthorityInfo, final String infoId, final ZYListener.getStringInfo l) {
        if(tempAuthorityInfo == null) {
            if(l != null){
                l.callBackString(null, 202, errorMessages.errorMessageForCode(202));
            }
            return;
        }
        // Serialized once before the branch, so the direct call and the login2 retry send the same
        // string. The entity is not read again afterwards.
        final String authorityDescription = tempAuthorityInfo.getJsonStrAuthorityDescription();
        if (isSessionValid()) {
            remoteApi.shareTempUser(userId, authorityDescription,infoId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.shareTempUser(userId, authorityDescription,infoId, l);
                }
            });
        }
    }

    /**
     * Mirrors shareTempUser, but reports a null entity through callBackRetcode because this
     * listener carries only a code and text.
     */
    @Override
    public void modifyTempUser(final String userId, final AuthorityTempEntity authorityTempEntity, final String infoId, final ZYListener l) {
        if(authorityTempEntity == null) {
            if(l != null){
                l.callBackRetcode(202, errorMessages.errorMessageForCode(202));
            }
            return;
        }
        final String authorityDescription = authorityTempEntity.getJsonStrAuthorityDescription();
        if (isSessionValid()) {
            remoteApi.modifyTempUser(userId, authorityDescription, infoId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.modifyTempUser(userId, authorityDescription, infoId, l);
                }
            });
        }
    }

    /**
     * Removes the temporary user keyed by userId, with the login fallback.
     */
    @Override
    public void deleteTempUser(final String userId, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.deleteTempUser(userId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.deleteTempUser(userId, l);
                }
            });
        }
    }

    /**
     * Sends time, status and messageType to remoteApi.listMessages, in that order.
     */
    @Override
    public void getMessageListForLanguage(final long time,final String status,final String messageType, final ZYListener.getMsgList l) {
        if (isSessionValid()) {
            remoteApi.listMessages(time, status, messageType,l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.listMessages(time, status, messageType,l);
                }
            });
        }
    }

    /**
     * Fetches message types filtered by status, with the login fallback.
     */
    @Override
    public void getMessageTypeListForLanguage(final String status, final ZYListener.getMsgTypeList l) {
        if (isSessionValid()) {
            remoteApi.getMsgTypeList(status, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getMsgTypeList(status, l);
                }
            });
        }
    }

    /**
     * Forwards userId to remoteApi.resetDevice, with the login fallback.
     */
    @Override
    public void devResetDev(final String userId, final ZYListener l) {
        if (isSessionValid()) {
            remoteApi.resetDevice(userId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.resetDevice(userId, l);
                }
            });
        }
    }

    // 获取设备的动态秘钥
    @Override
    public void getEncryptSessionKey(final String userId, final ZYListener.getEncryptSessionKey l) {
        // Sent without a session check, like getDevCheckAeskeyValue and
        // getAppListWithCompanyCodeInfo.
        remoteApi.getEncryptSessionKey(userId, l);
    }

    // 获取设备校验AESKey的value值，用于校验AESKey是否真确
    @Override
    public void getDevCheckAeskeyValue(final String userId, final ZYListener.getStringInfo l){
        // Goes directly to remoteApi.getStringInfo, and l receives the string result.
        remoteApi.getStringInfo(userId, l);
    }

    public void getAppListWithCompanyCodeInfo(final String companyCode, final ZYListener.getAppInfoList l){
        // Lists apps for companyCode immediately, whatever the session state.
        remoteApi.getAppList(companyCode, l);
    }

    /**
     * Looks up the account linked to mac, with the session fallback.
     */
    public void getUnbindDevPermissionAccount(final String mac, final ZYListener.getUserBaseInfo l) {
        if (isSessionValid()) {
            remoteApi.getUnbindPermissionAccount(mac, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getUnbindPermissionAccount(mac, l);
                }
            });
        }
    }

    /**
     * Returns the MD5 of str's UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // A null str throws inside this try and is absorbed by the generic catch. The digest
            // was already reset, so the method then returns the hash of zero bytes.
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // digest() yields 16 bytes, and each byte becomes two output characters.
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();

        for(int i = 0; i < byteArray.length; ++i) {
            // 255 & byte maps the signed byte to 0 through 255. Values below 16 give a single hex
            // digit and get a leading zero: for example, 0x0A gives "a" and is written as "0a",
            // which keeps the output length fixed.
            if (Integer.toHexString(255 & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(255 & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(255 & byteArray[i]));
            }
        }

        return md5StrBuff.toString();
    }

    /**
     * 微信预下单阶段的签名算法
     */
    public static String signBeforeOrderWechatPay(TreeMap<String, String> param, boolean isNeedKey, String apiKey) {
        // Walks the TreeMap, so pairs come out in ascending key order without any extra sorting.
        Iterator it = param.entrySet().iterator();
        StringBuffer arg = new StringBuffer();

        while(it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            String key = (String)pairs.getKey();
            String val = (String)pairs.getValue();
            // Keeps a pair only when its value is non-empty and, unless isNeedKey is true, its key
            // is not "sign". For example, {a=1, b=, c=3, sign=x} with isNeedKey false gives
            // "a=1&c=3&".
            if ((isNeedKey || !"sign".equals(key)) && !TextUtils.isEmpty(val)) {
                arg.append(key + "=" + val + "&");
            }
        }

        // Drops the trailing "&" and appends the key, so the example becomes "a=1&c=3&key="
        // followed by apiKey. If no pair is kept, arg is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException, so at least one non-empty value is required.
        String signStr = arg.substring(0, arg.length() - 1) + "&key=" + apiKey;
        // The lowercase hex from getMD5Str is uppercased, giving 32 characters drawn from 0-9 and
        // A-F.
        return getMD5Str(signStr).toUpperCase();
    }

    // 创建设备组
    public void createDeviceGroup(final String name,final ZYListener.getStringInfo l) {
        // Creates a device group called name; the result arrives as a string on l.
        if (isSessionValid()) {
            remoteApi.createDeviceGroup(name, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.createDeviceGroup(name, l);
                }
            });
        }
    }

    // 删除设备组
    public void deleteDeviceGroup(final String groupId,final ZYListener l) {
        // Deletes the device group groupId, with the login fallback.
        if (isSessionValid()) {
            remoteApi.deleteDeviceGroup(groupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.deleteDeviceGroup(groupId, l);
                }
            });
        }
    }

    // 获取设备组列表
    public void getDeviceGroupList(final int page, final int perPageSize, final ZYListener.getGroupList l) {
        // Forwards page and perPageSize unchanged to remoteApi.getDeviceGroupList.
        if (isSessionValid()) {
            remoteApi.getDeviceGroupList(page, perPageSize, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getDeviceGroupList(page, perPageSize, l);
                }
            });
        }
    }

    // 获取设备组成员列表
    public void getDeviceGroupMemberList(final String groupId, final ZYListener.getGroupMemberOfDevList l) {
        // Fetches the devices in groupId through remoteApi.getGroupMemberOfDevList.
        if (isSessionValid()) {
            remoteApi.getGroupMemberOfDevList(groupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getGroupMemberOfDevList(groupId, l);
                }
            });
        }
    }

    // 邀请设备加入设备组
    public void inviteDevJoinDeviceGroup(final String groupId,final String macList, final ZYListener l){
        // macList is a single String passed through as it is; any separator format is left to
        // remoteApi.
        if (isSessionValid()) {
            remoteApi.inviteDevToGroup(groupId,macList, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.inviteDevToGroup(groupId,macList, l);
                }
            });
        }
    }

    // 从设备组中删除设备
    public void deleteDevFromDeviceGroup(final String groupId,final String macList, final ZYListener l){
        // Handles macList the same way as inviteDevJoinDeviceGroup, but calls
        // remoteApi.removeDevFromGroup.
        if (isSessionValid()) {
            remoteApi.removeDevFromGroup(groupId,macList, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.removeDevFromGroup(groupId,macList, l);
                }
            });
        }
    }

    // 创建用户组
    public void createUserGroup(final String name, final ZYListener.getStringInfo l) {
        // Creates a user group; the result comes back as a string on l.
        if (isSessionValid()) {
            remoteApi.createUserGroup(name, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.createUserGroup(name, l);
                }
            });
        }
    }

    // 删除用户组
    public void deleteUserGroup(final String userGroupId, final ZYListener l) {
        // Deletes userGroupId through remoteApi.deleteUserGroup.
        if (isSessionValid()) {
            remoteApi.deleteUserGroup(userGroupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.deleteUserGroup(userGroupId, l);
                }
            });
        }
    }

    // 获取用户组列表
    public void getUserGroupList(final int page, final int perPageSize, final ZYListener.getGroupList l) {
        // Paged user group list through remoteApi.listUserGroups, with page and perPageSize
        // unchecked.
        if (isSessionValid()) {
            remoteApi.listUserGroups(page, perPageSize, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.listUserGroups(page, perPageSize, l);
                }
            });
        }
    }

    // 获取用户组成员列表
    public void getUserGroupMemberList(final String userGroupId, final ZYListener.getGroupMemberOfUserList l) {
        // The members of userGroupId arrive on a getGroupMemberOfUserList listener.
        if (isSessionValid()) {
            remoteApi.getGroupMemberOfUserList(userGroupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.getGroupMemberOfUserList(userGroupId, l);
                }
            });
        }
    }

    // 退出用户组
    public void quitFromUserGroup(final String userGroupId, final ZYListener l){
        // Leaves userGroupId through remoteApi.quitUserGroup.
        if (isSessionValid()) {
            remoteApi.quitUserGroup(userGroupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.quitUserGroup(userGroupId, l);
                }
            });
        }
    }

    // 邀请用户加入用户组
    public void inviteUserJoinUserGroup(final String userGroupId, final String originUserId, final ZYListener l){
        // Forwards userGroupId and originUserId to remoteApi.inviteUserToGroup.
        if (isSessionValid()) {
            remoteApi.inviteUserToGroup(userGroupId, originUserId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.inviteUserToGroup(userGroupId, originUserId, l);
                }
            });
        }
    }

    // 将用户组中的用户移除
    public void deleteUserFromUserGroup(final String userGroupId, final String notUserId, final ZYListener l){
        // Forwards userGroupId and notUserId to remoteApi.removeUserFromGroup.
        if (isSessionValid()) {
            remoteApi.removeUserFromGroup(userGroupId, notUserId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.removeUserFromGroup(userGroupId, notUserId, l);
                }
            });
        }
    }

    // 转移用户组的组长
    public void transportLeaderInUserGroup(final String userGroupId, final String notUserId, final ZYListener l){
        // Uses the same argument pair as deleteUserFromUserGroup, sent to
        // remoteApi.transferGroupLeader.
        if (isSessionValid()) {
            remoteApi.transferGroupLeader(userGroupId, notUserId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.transferGroupLeader(userGroupId, notUserId, l);
                }
            });
        }
    }

    // 将设备组分配给用户组
    public void authorizeDevGroupToUserGroup(final String groupId, final boolean notSelfGroup, final String userGroupId, final ZYListener l){
        // Forwards notSelfGroup as a boolean together with both group ids.
        if (isSessionValid()) {
            remoteApi.authorizeDevGroup(groupId, notSelfGroup, userGroupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.authorizeDevGroup(groupId, notSelfGroup, userGroupId, l);
                }
            });
        }
    }

    // 取消将设备组分配给用户组
    public void unAuthorizeDevGroupToUserGroup(final String groupId, final boolean notSelfGroup, final String userGroupId, final ZYListener l){
        // Takes the same three arguments as authorizeDevGroupToUserGroup and sends them to
        // remoteApi.unAuthorizeDevGroupToUserGroup.
        if (isSessionValid()) {
            remoteApi.unAuthorizeDevGroupToUserGroup(groupId, notSelfGroup, userGroupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.unAuthorizeDevGroupToUserGroup(groupId, notSelfGroup, userGroupId, l);
                }
            });
        }
    }

    // 用户组绑定设备
    public void userGroupBindDev(final String groupId, final String infoId, final ZYListener l) {
        // Forwards groupId and infoId to remoteApi.bindDevToUserGroup.
        if (isSessionValid()) {
            remoteApi.bindDevToUserGroup(groupId, infoId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.bindDevToUserGroup(groupId, infoId, l);
                }
            });
        }
    }

    // 用户组解钉设备
    public void userGroupUnBindDev(final String groupId, final String infoId, final ZYListener l) {
        // Counterpart of userGroupBindDev, going through remoteApi.unBindDevFromUserGroup.
        if (isSessionValid()) {
            remoteApi.unBindDevFromUserGroup(groupId, infoId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.unBindDevFromUserGroup(groupId, infoId, l);
                }
            });
        }
    }

    /**
     * Forwards infoID and then groupId, in that order, to remoteApi.authorizeDevToUserGroup.
     */
    public void authorizeDevToUserGroup(final String infoID, final String groupId, final ZYListener l){
        if (isSessionValid()) {
            remoteApi.authorizeDevToUserGroup(infoID, groupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.authorizeDevToUserGroup(infoID, groupId, l);
                }
            });
        }
    }

    /**
     * Counterpart of authorizeDevToUserGroup, taking devId and userGroupId.
     */
    public void unAuthorizeDevToUserGroup(final String devId, final String userGroupId, final ZYListener l){
        if (isSessionValid()) {
            remoteApi.unAuthorizeDevToUserGroup(devId, userGroupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.unAuthorizeDevToUserGroup(devId, userGroupId, l);
                }
            });
        }
    }

    /**
     * Same shape as authorizeDevToUserGroup, sent to remoteApi.authorizeDevToInstallopUser.
     */
    public void authorizeDevToInstallopUser(final String infoID, final String groupId, final ZYListener l){
        if (isSessionValid()) {
            remoteApi.authorizeDevToInstallopUser(infoID, groupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.authorizeDevToInstallopUser(infoID, groupId, l);
                }
            });
        }
    }

    /**
     * Counterpart of authorizeDevToInstallopUser, sent to remoteApi.unAuthorizeDevToInstallopUser.
     */
    public void unAuthorizeDevToInstallopUser(final String devId, final String userGroupId, final ZYListener l){
        if (isSessionValid()) {
            remoteApi.unAuthorizeDevToInstallopUser(devId, userGroupId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int i, String info) {
                    remoteApi.unAuthorizeDevToInstallopUser(devId, userGroupId, l);
                }
            });
        }
    }

    /*************************************场景模块 begin**********************************************/

    /**
     * 获取场景列表
     */
    @Override
    public void getSceneList(final ZYListener.getSceneList l) {
        // The callback names its code ret here. Like every other retry, it ignores that code and
        // resends.
        if (isSessionValid()) {
            remoteApi.getSceneList(l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.getSceneList(l);
                }
            });
        }
    }

    /**
     * 获取单个场景的信息
     */
    @Override
    public void getSceneInfo(final String sceneId, final ZYListener.getSceneInfo l) {
        // Fetches one scene by sceneId, with the login fallback.
        if (isSessionValid()) {
            remoteApi.getSceneInfo(sceneId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.getSceneInfo(sceneId, l);
                }
            });
        }
    }

    /**
     * 添加场景
     * @param sceneType 見ZYSceneType中的定义
     */
    @Override
    public void addScene(final String userMark, final int sceneType, final String sceneName, final ZYListener.getStringInfo l) {
        // sceneType + "" sends the number as text, so 3 becomes "3". Unlike the ZYSceneType
        // overload, this one does no range check.
        if (isSessionValid()) {
            remoteApi.addScene(userMark, sceneType + "", sceneName, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.addScene(userMark, sceneType + "", sceneName,  l);
                }
            });
        }
    }

    /**
     * 添加场景
     * @param sceneType 見ZYSceneType中的定义的枚举
     */
    @Override
    public void addScene(final String userMark, final ZYSceneType sceneType, final String sceneName, final ZYListener.getStringInfo l) {
        // Rejects null or any type above 5 with code 202 and a prefixed message. l is called
        // without a null check here, so it must be non-null when the type is rejected. Values of 5
        // or less, including negative ones, pass.
        if (sceneType == null || sceneType.getType() > 5) {
            l.callBackString(null, 202, "场景类型值不正确，" + errorMessages.errorMessageForCode(202));
            return;
        } else {
            int sceneTypeValue = sceneType == null ? 0 : (int) sceneType.getType();
            // Delegates to the int overload, so the session handling lives in one place.
            addScene(userMark, sceneTypeValue, sceneName, l);
        }
    }

    /**
     * 修改场景
     */
    @Override
    public void modifyScene(final String sceneId, final String sceneName, final String sceneImageURL, final ZYListener l) {
        // Forwards the name and image URL for sceneId, with no check on either value.
        if (isSessionValid()) {
            remoteApi.modifyScene(sceneId, sceneName, sceneImageURL, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.modifyScene(sceneId, sceneName, sceneImageURL, l);
                }
            });
        }
    }



    /**
     * 删除场景
     */
    @Override
    public void deleteScene(final String sceneId, final ZYListener l) {
        // Deletes sceneId, with the login fallback.
        if (isSessionValid()) {
            remoteApi.deleteScene(sceneId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.deleteScene(sceneId, l);
                }
            });
        }
    }

    /*************************************场景模块 end**********************************************/

    /*************************************触发器模块 begin**********************************************/

    /**
     * 设备触发器-获取列表
     */
    @Override
    public void getDevLinkageList(final ZYListener.getLinkageList l) {
        if (isSessionValid()) {
            // Lists linkages on l, with the login fallback.
            remoteApi.getDevLinkageList(l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.getDevLinkageList(l);
                }
            });
        }
    }


    /**
     * 删除设备触发器
     */
    @Override
    public void deleteDevLinkage(final String linkageId, final ZYListener l) {
        // Deletes linkageId through remoteApi.deleteDevLinkage.
        if (isSessionValid()) {
            remoteApi.deleteDevLinkage(linkageId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.deleteDevLinkage(linkageId, l);
                }
            });
        }
    }

    /**
     * 修改设备触发器
     */
    @Override
    public void modifyDevLinkage(final String clientId, final String linkageId,
                                 final String name,
                                 final String triggerCondCode,
                                 final String triggerCondContent,
                                 final String actionWhere,
                                 final String actionTag,
                                 final String actionMark,
                                 final String applyDay,
                                 final String receiverId,
                                 final ZYListener l) {
        // All ten values plus l go through in the declared order, and the retry repeats exactly
        // the same argument list.
        if (isSessionValid()) {
            remoteApi.modifyDevLinkage(clientId,
                    linkageId,
                    name,
                    triggerCondCode,
                    triggerCondContent,
                    actionWhere,
                    actionTag,
                    actionMark,
                    applyDay,
                    receiverId,
                    l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.modifyDevLinkage(clientId,
                            linkageId,
                            name,
                            triggerCondCode,
                            triggerCondContent,
                            actionWhere,
                            actionTag,
                            actionMark,
                            applyDay,
                            receiverId,
                            l);
                }
            });
        }
    }

    /**
     * 添加设备触发器
     */
    @Override
    public void addDevLinkage(final String clientId, final String linkageId,
                              final String name,
                              final String triggerCondCode,
                              final String triggerCondContent,
                              final String actionWhere,
                              final String actionTag,
                              final String actionMark,
                              final String applyDay,
                              final ZYListener.getStringInfo l) {
        // Same as modifyDevLinkage without receiverId, and the result comes back as a string on l.
        if (isSessionValid()) {
            remoteApi.addDevLinkage(clientId,
                    linkageId,
                    name,
                    triggerCondCode,
                    triggerCondContent,
                    actionWhere,
                    actionTag,
                    actionMark,
                    applyDay,
                    l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.addDevLinkage(clientId,
                            linkageId,
                            name,
                            triggerCondCode,
                            triggerCondContent,
                            actionWhere,
                            actionTag,
                            actionMark,
                            applyDay,
                            l);
                }
            });
        }
    }

    /*************************************定时器模块 begin**********************************************/
    /**
     * 获取定时控制任务列表
     */
    @Override
    public void getDevControlTaskList(final String devId, final ZYListener.getControlTaskList l) {
        // Lists the control tasks for devId.
        if (isSessionValid()) {
            remoteApi.getControlTaskList(devId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.getControlTaskList(devId, l);
                }
            });
        }
    }

    /**
     * 修改定时控制任务
     */
    @Override
    public void modifyDevControlTask(final String devId, final String taskId,
                                     final String taskCode,
                                     final String scheduleContent,
                                     final int scheduleType,
                                     final String actionContent,
                                     final ZYListener l) {
        // Sent through remoteApi.modifyDevMultiControl, with scheduleType passed as an int rather
        // than converted to text.
        if (isSessionValid()) {
            remoteApi.modifyDevMultiControl( devId,
                    taskId,
                    taskCode,
                    scheduleContent,
                    scheduleType,
                    actionContent,
                    l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.modifyDevMultiControl(devId,
                            taskId,
                            taskCode,
                            scheduleContent,
                            scheduleType,
                            actionContent,
                            l);
                }
            });
        }
    }

    /**
     * 删除定时控制任务
     */
    @Override
    public void deleteDevControlTask(final String taskId, final ZYListener l) {
        // Deletes through remoteApi.deleteMultiControl, keyed by taskId alone.
        if (isSessionValid()) {
            remoteApi.deleteMultiControl(taskId, l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.deleteMultiControl(taskId,  l);
                }
            });
        }
    }

    /**
     * 添加定时控制任务
     */
    @Override
    public void addDevControlTask(final String clientId,
                                  final String taskCode,
                                  final String scheduleContent,
                                  final int scheduleType,
                                  final String actionContent,
                                  final String actionMark,
                                  final ZYListener.getStringInfo l) {
        // Sent through remoteApi.addDevMultiControl, keyed by clientId, with the result as a
        // string.
        if (isSessionValid()) {
            remoteApi.addDevMultiControl(clientId,
                    taskCode,
                    scheduleContent,
                    scheduleType,
                    actionContent,
                    actionMark,
                    l);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String info) {
                    remoteApi.addDevMultiControl(clientId,
                            taskCode,
                            scheduleContent,
                            scheduleType,
                            actionContent,
                            actionMark,
                            l);
                }
            });
        }
    }

    /*************************************定时器模块 end**********************************************/

    /**
     * 设备定时执行任务-获取列表
     */
    @Override
    public void getDevTimedTaskList(final String devId, final ZYListener.getTimedTaskList listener) {
        // Lists the timed tasks for devId on listener.
        if (isSessionValid()) {
            remoteApi.getTimedTasks(devId, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String strRetInfo) {
                    remoteApi.getTimedTasks(devId, listener);
                }
            });
        }
    }

    /**
     * 添加定时执行任务
     */
    @Override
    public void addDevTimedTask(String devId, long triggerTime,
                                    String name,
                                    String triggerCondCode,
                                    String applyCycle,
                                    String actionContent,
                                    String extInfo,
                                    final ZYListener.getStringInfo listener) {

        // a cycle that is not already comma separated gets a comma around every character
        if (applyCycle != null && applyCycle.length() != applyCycle.split(",").length * 2) {
            // Worked numbers: "1234567" splits into 1 part, and its length of 7 is neither 2 nor
            // 1, so it is rewritten. "1,2,3" has 3 parts and length 5 = 3*2-1, so it is kept.
            // "1,2,3," loses its trailing empty part in split, has 3 parts and length 6 = 3*2, so
            // it is kept too.
            if (applyCycle.length() != applyCycle.split(",").length * 2 - 1) {
                // replace("", ",") puts a comma before every character and one at the end, so
                // "1234567" becomes ",1,2,3,4,5,6,7,". The length test assumes one-character
                // entries, so "12,13" (2 parts, length 5) is rewritten as well, to ",1,2,1,3,". An
                // empty cycle becomes ",".
                applyCycle = applyCycle.replace(",", "").replace("", ",");
            }
        }
        // triggerTime + "" sends the long as decimal text, so 1000 becomes "1000".
        if (isSessionValid()) {
            remoteApi.addTimedTask(devId,
                    triggerTime + "",
                    name,
                    triggerCondCode,
                    applyCycle,
                    actionContent,
                    extInfo,
                    listener);
        } else {
            // applyCycle may have been reassigned above, so it is not effectively final. This copy
            // lets the anonymous class capture the rewritten value; the other parameters are never
            // reassigned and can be captured as they are.
            final String applyCycleF = applyCycle;
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String strRetInfo) {
                    remoteApi.addTimedTask(devId,
                            triggerTime + "",
                            name,
                            triggerCondCode,
                            applyCycleF,
                            actionContent,
                            extInfo,
                            listener);
                }
            });
        }
    }

    /**
     * 修改定时执行任务
     * @param triggerTime 例子：1510892308000
     */
    @Override
    public void modifyDevTimedTask(String devId, String taskId ,long triggerTime,
                                String name,
                                String triggerCondCode,
                                String applyCycle,
                                String actionContent,
                                String extInfo,
                                final ZYListener listener) {
        // a cycle that is not already comma separated gets a comma around every character
        if (applyCycle != null && applyCycle.length() != applyCycle.split(",").length * 2) {
            // Applies the same rewrite as addDevTimedTask, so add and modify both send the cycle
            // in the same format.
            if (applyCycle.length() != applyCycle.split(",").length * 2 - 1) {
                applyCycle = applyCycle.replace(",", "").replace("", ",");
            }
        }
        if (isSessionValid()) {
            remoteApi.modifyTimedTask(devId,
                    taskId,
                    triggerTime + "",
                    name,
                    triggerCondCode,
                    applyCycle,
                    actionContent,
                    extInfo,
                    listener);
        } else {
            // The copy is needed for capture, for the same reason as in addDevTimedTask.
            final String applyCycleF = applyCycle;
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String strRetInfo) {
                    remoteApi.modifyTimedTask(devId,
                            taskId,
                            triggerTime + "",
                            name,
                            triggerCondCode,
                            applyCycleF,
                            actionContent,
                            extInfo,
                            listener);
                }
            });
        }
    }

    /**
     * 删除定时执行任务
     * @param taskId 任务Id
     */
    @Override
    public void deleteDevTimedTask(String taskId, final ZYListener listener) {
        // Deletes taskId, which is effectively final and can therefore be captured by the retry.
        if (isSessionValid()) {
            remoteApi.deleteTimedTask(taskId, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String strRetInfo) {
                    remoteApi.deleteTimedTask(taskId, listener);
                }
            });
        }
    }

    /*************************************分组模块 begin**********************************************/
    /**
     * 获取标签列表
     */
    @Override
    public void getCategoryLevelTreeNodeNames(final int level, String clientId, String categoryId, String classify, final ZYListener.getCategoryLevelTreeNodeNameList listener) {
        // Forwards level, clientId, categoryId and classify unchanged to
        // remoteApi.listLevelTreeNodeNames.
        if (isSessionValid()) {
            remoteApi.listLevelTreeNodeNames(level, clientId, categoryId, classify, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.listLevelTreeNodeNames(level, clientId, categoryId, classify, listener);
                }
            });
        }
    }

    /**
     * 新建标签
     */
    @Override
    public void addCategoryLevelTreeNode(final CategoryLevelTreeNode categoryInfoObj, final ZYListener listener) {
        // Adds categoryInfoObj through remoteApi.addLevelTree. The object is captured by
        // reference, so the retry sends it as it stands at callback time.
        if (isSessionValid()) {
            remoteApi.addLevelTree(categoryInfoObj, listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.addLevelTree(categoryInfoObj, listener);
                }
            });
        }
    }

    /**
     * Sends the node through remoteApi.deleteLevelTree2, while deletCategoryLevelTreeNode uses
     * remoteApi.deleteLevelTree.
     */
    private void sendCategoryLevelTreeNode(final CategoryLevelTreeNode categoryInfoObj, final ZYListener listener) {
        if (isSessionValid()) {
            remoteApi.deleteLevelTree2(categoryInfoObj, listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.deleteLevelTree2(categoryInfoObj, listener);
                }
            });
        }
    }

    /**
     * 删除标签
     */
    @Override
    public void deletCategoryLevelTreeNode(final CategoryLevelTreeNode categoryInfoObj, final ZYListener listener) {
        // Deletes the node through remoteApi.deleteLevelTree, with the login fallback.
        if (isSessionValid()) {
            remoteApi.deleteLevelTree(categoryInfoObj, listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.deleteLevelTree(categoryInfoObj, listener);
                }
            });
        }
    }

    /**
     * 标签重命名
     */
    @Override
    public void setCategoryLevelTreeNodeName(final int level, final CategoryLevelTreeNode newCategoryInfoObj, String classify, final ZYListener listener) {
        // Passes level, the new node object and classify to remoteApi.setLevelTree.
        if (isSessionValid()) {
            remoteApi.setLevelTree(level, newCategoryInfoObj, classify, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.setLevelTree(level, newCategoryInfoObj, classify, listener);
                }
            });
        }
    }

    /**
     * Sends level, the node and a separate name string through remoteApi.setLevelTree2.
     */
    private void sendCategoryLevelTreeNodeName(final int level, final CategoryLevelTreeNode categoryInfoObj, final String name, final ZYListener listener) {
        if (isSessionValid()) {
            remoteApi.setLevelTree2(level, categoryInfoObj, name, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.setLevelTree2(level, categoryInfoObj, name, listener);
                }
            });
        }
    }

    /**
     * 修改标签树
     */
    @Override
    public void setCategoryLevelTreeCorresponding(String treeChildrensJson, String nodeId, String treeVersion, String classify, final ZYListener listener) {
        // Forwards treeChildrensJson as text without parsing it, along with nodeId, treeVersion
        // and classify unchanged.
        if (isSessionValid()) {
            remoteApi.setLevelCorresponding(treeChildrensJson, nodeId, treeVersion, classify, listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.setLevelCorresponding(treeChildrensJson, nodeId, treeVersion, classify, listener);
                }
            });
        }
    }

    /**
     * 获取标签树
     */
    @Override
    public void getCategoryLevelTreeCorresponding(final ZYListener.getCategoryLevelTree listener) {
        // Fetches the whole tree on listener, with the login fallback.
        if (isSessionValid()) {
            remoteApi.getCategoryLevelTree(listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.getCategoryLevelTree(listener);
                }
            });
        }
    }

    /**
     * 删除标签树
     */
    @Override
    public void deleteCategoryLevelTreeCorresponding(final ZYListener listener) {
        // Deletes the tree through remoteApi.deleteLevelCorresponding, which takes no identifying
        // argument.
        if (isSessionValid()) {
            remoteApi.deleteLevelCorresponding(listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.deleteLevelCorresponding(listener);
                }
            });
        }
    }

    /**
     * 根据标签获取设备列表
     */
    private void getCategoryLevelTreeNodeRange(final int level, final CategoryLevelTreeNode categoryInfoObj, final int fromIndex, final int size, final ZYListener.getDevList listener) {
        // Forwards fromIndex and size unchecked, together with level and the node, to
        // remoteApi.listDevicesByLevelNode.
        if (isSessionValid()) {
            remoteApi.listDevicesByLevelNode(level, categoryInfoObj, fromIndex, size, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.listDevicesByLevelNode(level, categoryInfoObj, fromIndex, size, listener);
                }
            });
        }
    }

    @Override
    public void getDevAttrListForNoGlobal(String devId, final ZYListener.getDevInfo listener) {
        // Calls remoteApi.getDevAttrs, whereas getDevAttrList calls remoteApi.getDevInfo.
        if (isSessionValid()) {
            remoteApi.getDevAttrs(devId, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.getDevAttrs(devId, listener);
                }
            });
        }
    }

    @Override
    public void setDevCategoryLevelRelation(String mac, int level, CategoryLevelTreeNode categoryInfoObj, final ZYListener listener) {
        // Links the device mac to the node at level through remoteApi.setDevLevelRelation.
        if (isSessionValid()) {
            remoteApi.setDevLevelRelation(mac, level, categoryInfoObj, listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.setDevLevelRelation(mac, level, categoryInfoObj, listener);
                }
            });
        }
    }

    /**
     * Takes the same arguments as setDevCategoryLevelRelation and sends them through
     * remoteApi.setDevLevelRelation2.
     */
    private void sendDevCategoryLevelNode(String mac, int level, CategoryLevelTreeNode categoryInfoObj, final ZYListener listener) {
        if (isSessionValid()) {
            remoteApi.setDevLevelRelation2(mac, level, categoryInfoObj, listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.setDevLevelRelation2(mac, level, categoryInfoObj, listener);
                }
            });
        }
    }

    @Override
    public void setDevCategoryLevelNodeType(String mac, int type, final ZYListener listener) {
        // Sets the node type for mac through remoteApi.setDevNodeType, passing type as an int.
        if (isSessionValid()) {
            remoteApi.setDevNodeType(mac, type, listener);
        } else{
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.setDevNodeType(mac, type, listener);
                }
            });
        }
    }


    /*************************************分组模块 end**********************************************/

    /*************************************多设备控制模块 begin**********************************************/

    /**
     * 开始多设备控制
     */
    @Override
    public void startMultiDevControl(final String controlInfo, final ZYListener.startMultiDevControlTaskResultList listener) {
        // Forwards controlInfo as a string without parsing it. Results arrive on a
        // startMultiDevControlTaskResultList listener.
        if (isSessionValid()) {
            remoteApi.startMultiDevControl(controlInfo, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int ret, String errMessage) {
                    remoteApi.startMultiDevControl(controlInfo, listener);
                }
            });
        }
    }

    /*************************************多设备控制模块 end**********************************************/

}
