/*
 * Declares the account operations of the SDK: sign-in by password or WeChat code,
 * verification-code flows, account and password changes, push settings, user details, sharing
 * devices with other users, and paid charge plans for devices and SMS. Every method returns void
 * and reports its outcome through the listener argument, and the ZYListener subtype of that
 * argument fixes the shape of the result.
 */
package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ZYUser;

import java.util.HashMap;

public interface ZYAccountAPIDao {
    /**
     * The push type, OS push token and extraInfo are passed along with the credentials; the same
     * three arguments also appear in regist, setUserInfo and the WeChat sign-in methods.
     */
    void login(String account, String password, ZYUser.PhonePushEnum phonePushEnum, String osToken, String extraInfo, ZYListener.getUserToken listener);

    /**
     * Takes a verifyCode, unlike wechatGetBindAccountVerify, which has the same other arguments
     * and reports a bind-verify result instead.
     */
    void wechatBindAccount(String wechatCode, String account, String password, String verifyCode, ZYUser.PhonePushEnum phonePushEnum, String osToken, String extraInfo, ZYListener.getStringInfo listener);

    void wechatOauthLogin(String wechatCode, ZYUser.PhonePushEnum phonePushEnum, String osToken, String extraInfo, ZYListener.getUserTokenWechat listener);

    void wechatRemoveOauth(ZYListener listener);

    void wechatRemovePublic(ZYListener listener);

    void wechatGetBindAccountVerify(String wechatCode, String account, String password, ZYUser.PhonePushEnum phonePushEnum, String osToken, String extraInfo, ZYListener.getThirdBindVerifyResult listener);

    /**
     * getForgetPwdVerify and getModifyAccountVerify take a language argument with the account,
     * while the matching forgetPwdAndSetNew and modifyAccount take a verifyCode instead.
     */
    void getForgetPwdVerify(String account, String language, ZYListener.getVerifyCodeResult listener);

    void forgetPwdAndSetNew(String account, String verifyCode, String newPassword, ZYListener listener);

    void getModifyAccountVerify(String newAccount, String language, ZYListener.getModifyAccountVerifyResult listener);

    void modifyAccount(String newAccount, String verifyCode, String password, ZYListener listener);

    void getRegistVerify(String account, String language, ZYListener listener);

    void regist(String account, String password, String verifyCode, ZYUser.PhonePushEnum phonePushEnum, String osToken, String extraInfo, ZYListener.getUserToken listener);

    void modifyOSPush(String osToken, String osType, ZYListener listener);

    void modifyPassword(String oldPassword, String newPassword, ZYListener listener);

    void deleteUser(String password, ZYListener listener);

    void getUserInfo(ZYListener.getUserInfo listener);

    void setDevPushEmail(String devId, String email, ZYListener listener);

    void moveDevToUser(String devId, String toPhone, String verifyCode, ZYListener listener);

    void getUserList(String devId, ZYListener.getUserList listener);

    void authorizeUser(String toPhone, String devId, AuthorityEntity authority, String verifyCode, ZYListener.authToUser listener);

    void modifyAuthUser(String toPhone, String devId, AuthorityEntity authority, String verifyCode, ZYListener listener);

    void unAuthorizeUser(String toPhone, String verifyCode, ZYListener listener);

    /**
     * This overload takes every user field as its own argument, with sex as an int; the overload
     * below takes a free-form map of fields.
     */
    void setUserInfo(String userId, String parentId, String avatar, String nickName, ZYUser.PhonePushEnum phonePushEnum, String osToken, String extraInfo, String phone, String email, String address, int sex, String birth, ZYListener listener);

    void setUserInfo(HashMap<String, Object> map, ZYListener listener);

    void getDevChargeInfos(ZYListener.getChargeInfoList listener);

    void getSMSChargeInfos(ZYListener.getChargeInfoSMSList listener);

    void getDevChargePayPrice(String deviceId, ZYListener.getPriceForChargeInfo listener);

    void getSMSChargePayPrice(String deviceId, ZYListener.getPriceForChargeInfoSMS listener);

    /**
     * buyDevCharge and buySMSCharge report an order through orderToBuyCharge; the No variants take
     * an order or charge id and report only a plain ZYListener result.
     */
    void buyDevCharge(String deviceId, String chargeInfoId, ZYListener.orderToBuyCharge listener);

    void buyDevChargeNo(String deviceId, String payDevOrder, ZYListener listener);

    void buySMSCharge(String deviceId, String chargeInfoSMSId, ZYListener.orderToBuyCharge listener);

    void buySMSChargeNo(String deviceId, String chargeInfoSMSId, ZYListener listener);

    void getDevChargePurchasedInfoMap(String deviceId, ZYListener.getPurchasedChargeInfoMap listener);

    /**
     * Removes charges by type, given as ChargeInfoDev.ChargeTypeEnum, rather than by a charge id.
     */
    void deleteDevCharge(String deviceId, ChargeInfoDev.ChargeTypeEnum chargeInfoDevType, ZYListener listener);
}
