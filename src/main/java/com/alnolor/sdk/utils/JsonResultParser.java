/*
 * Turns server response strings into ParseResult objects. Each public parse method builds a
 * JSONObject, copies retcode into retCode and fills errorMessage through buildErrorMessage. Most
 * of them then map the body into SDK entities, lists or maps in payload, and only when retCode is
 * 200. Any Exception inside a parse method is caught and logged, and the method still returns its
 * ParseResult, so callers check retCode and payload instead of catching errors. Message text comes
 * from errorMessageForCode, which reads string resources when the static appContext is set and
 * otherwise picks Chinese or English text by chineseLocale. Device parsers share parseDeviceAttrs
 * and unescapeJson, and DNS responses pass through parseDnsResponse, then parseHttpDnsEntry, then
 * parseHttpDnsInfo.
 */
package com.alnolor.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.alnolor.sdk.R;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.AuthorityTempEntity;
import com.alnolor.sdk.entity.CategoryLevelTree;
import com.alnolor.sdk.entity.ChargeDevPurchase;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ChargeInfoSMS;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.entity.DevAttrOperation;
import com.alnolor.sdk.entity.DevCustomerTrigger;
import com.alnolor.sdk.entity.DevTrigger;
import com.alnolor.sdk.entity.DevTypeDetailEntity;
import com.alnolor.sdk.entity.DeviceAttr;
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
import com.alnolor.sdk.entity.SceneTaskBase;
import com.alnolor.sdk.entity.UserBaseInfoEntity;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.ZYITAppInfoEntity;
import com.alnolor.sdk.entity.ZYTempUser;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.entity.ZYUserTokenFacebook;
import com.alnolor.sdk.entity.ZYUserTokenWechat;
import com.alnolor.sdk.fota.FotaCodec;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json解析类
 */
public final class JsonResultParser {

    /**
     * Shared instance handed out by getInstance. It stays null until the first call creates it.
     */
    private static JsonResultParser instance;
    /**
     * log tag
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Static context read by errorMessageForCode and defaultErrorMessage. When it is non-null,
     * every message comes from the app's string resources. When it is null, the inline Chinese or
     * English strings are used instead. initContext stores the application context here, and since
     * the field is public and static, any caller can also set it directly.
     */
    public static Context appContext;
    /**
     * Chooses the Chinese over the English inline text whenever appContext is null.
     * buildErrorMessage also uses it directly, without looking at appContext, for the prefix of
     * network-failure messages. It starts false, and initContext sets it from the locale's
     * language code.
     */
    public boolean chineseLocale;

    /**
     * Constructor
     */
    private JsonResultParser() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static JsonResultParser getInstance() {
        // The instance is created on the first call, and the same object is returned on every
        // later call.
        if (null == instance) {
            instance = new JsonResultParser();
        }
        return instance;
    }

    /**
     * Parses any JSON response without looking at its shape: payload is the whole JSONObject
     * whatever the retcode, so callers read the fields they need themselves. A body without
     * retcode gives retCode 0 through optInt, and errorMessage then comes from buildErrorMessage,
     * which reads its own default of -1 for the same missing key.
     */
    public final ParseResult parseJsonObject(String resultJsonStr) {
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            ret.retCode = json.optInt("retcode");
            // Because optInt("retcode") defaults to 0 while buildErrorMessage defaults to -1, the
            // two fields can disagree. For example, a body of just retcodeNet 500 gives retCode 0
            // and the message Network exception ! httpCode=500 in English.
            ret.errorMessage = buildErrorMessage(json);
            ret.payload = json;
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
            // not json: the response may be a bare retcode
            ret.retCode = ValueParser.toInt(resultJsonStr, 0);
            // On this path payload stays null, unlike the JSON path above where it always holds
            // the parsed object. A caller can therefore test payload to see which path was taken.
            ret.errorMessage = this.errorMessageForCode(ret.retCode);
        }
        return ret;
    }

    /**
     * Reads the result array of a 200 response as a flat list of strings, one per element, in
     * response order. payload is set only after the whole loop finishes. A missing result array, a
     * non-200 code or an exception on any element therefore leaves payload null rather than
     * holding a partial list.
     */
    public final ParseResult parseUserIdList(String resultJsonStr) {
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                json.optString("userId");
                JSONArray jarray = json.optJSONArray("result");
                if (jarray != null) {
                    List<String> userIds = new ArrayList<String>();
                    for (int i = 0; i < jarray.length(); i++) {
                        String userIdInGroup = jarray.getString(i);
                        userIds.add(userIdInGroup);
                    }
                    ret.payload = userIds;
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析获取groups
     *
     * @param isP2P               is peer-to-peer
     * @param resultJsonStructStr jsonStr
     * @return ret
     */
    public final ParseResult parseGroups(boolean isP2P, String resultJsonStructStr) {
        // Builds one GroupInfoEntity per object in the groups array of a 200 response. The isP2P
        // flag comes from the caller, not the JSON.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(resultJsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                List<GroupInfoEntity> groupInfoEntities = new ArrayList<GroupInfoEntity>();
                // payload points to the list before it is filled. A 200 response without a groups
                // array therefore still yields an empty list, and an exception part way through
                // leaves the groups read so far in payload.
                ret.payload = groupInfoEntities;
                JSONArray jarray = json.optJSONArray("groups");
                if (jarray != null && jarray.length() > 0) {
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jgroup = jarray.optJSONObject(i);
                        // Elements that are not JSON objects are skipped silently, and the loop
                        // continues with the next element.
                        if (jgroup != null) {
                            String gId = jgroup.optString("groupId");
                            String gName = jgroup.optString("groupName");
                            // creatorIdentity becomes 0 when the key is missing, and the string
                            // fields become empty strings through optString.
                            int creatorIdentity = jgroup.optInt("creatorIdentity");
                            String creatorId = jgroup.optString("creatorId");
                            String leaderId = jgroup.optString("leaderId");
                            // The same isP2P value is given to every group in this response.
                            // leaderId is set through its setter after construction, not through
                            // the constructor.
                            GroupInfoEntity groupInfo = new GroupInfoEntity(gId, gName, creatorIdentity, creatorId, isP2P);
                            // jsonDetail receives the element's full JSON text, including any
                            // fields that are not copied through the constructor or setters.
                            groupInfo.jsonDetail = jgroup.toString();
                            groupInfo.setLeaderId(leaderId);
                            groupInfoEntities.add(groupInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析devtype
     */
    public final ParseResult parseDevType(String jsonStr) {
        // Builds a DevTypeDetailEntity from result.attrsList and result.explainList. Attributes
        // are keyed by name in a HashMap shared with the entity, so later steps that fill the map
        // also change the entity.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                DevTypeDetailEntity devType = new DevTypeDetailEntity();
                HashMap<String, DevTypeDetailEntity.DevAttrDetail> attrs = new HashMap<String, DevTypeDetailEntity.DevAttrDetail>();
                // The map is attached to the entity before it is filled, so the entity sees every
                // attribute added in both loops below.
                devType.attrs = attrs;
                JSONObject jresult = json.optJSONObject("result");
                // If result is missing or not an object, jresult is null and this call throws. The
                // catch then leaves payload null while retCode still reads 200.
                JSONArray jattrs = jresult.optJSONArray("attrsList");
                if (jattrs != null) {
                    int size = jattrs.length();
                    for (int i = 0; i < size; i++) {
                        // An element that is not an object makes the next optString call throw,
                        // which abandons the whole device type rather than just that element.
                        JSONObject jattr = jattrs.optJSONObject(i);
                        String name = jattr.optString("name");
                        // devTypeId is overwritten by every element. For example, with three
                        // attributes the entity keeps the devTypeId of the third one.
                        devType.devTypeId = jattr.optInt("devTypeId");
                        if (name != null) {
                            // An attribute whose name appears twice in attrsList replaces the
                            // earlier DevAttrDetail, because put uses the name as key.
                            DevTypeDetailEntity.DevAttrDetail attr = new DevTypeDetailEntity.DevAttrDetail(jattr);
                            attrs.put(name, attr);
                        }
                    }
                }
                // Second pass over explainList: an explanation is applied only to an attribute
                // that already exists from attrsList. Explanations for names not present in
                // attrsList are dropped without a log.
                JSONArray jattrExplains = jresult.optJSONArray("explainList");
                if (jattrExplains != null) {
                    int size = jattrExplains.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jattrExplain = jattrExplains.optJSONObject(i);
                        String name = jattrExplain.optString("name");
                        if (name != null && attrs.containsKey(name)) {
                            attrs.get(name).parseWithJsonExplainInfo(jattrExplain);
                        }
                    }
                }
                // payload is assigned only after both loops succeed, so any failure in either list
                // leaves it null.
                ret.payload = devType;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(JsonResultParser.this.tag, "parse DevType: " + e.toString());
        }
        return ret;
    }

    /**
     * 解析applist
     */
    public final ParseResult parseAppList(String encryptKey, String jsonStr) {
        // Parses the app list of a 200 response and decrypts each app secret with encryptKey
        // before returning the list.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                List<ZYITAppInfoEntity> appList = new ArrayList<ZYITAppInfoEntity>();
                JSONArray jresult = json.optJSONArray("result");
                // A missing result array gives size 0, so a 200 response without it yields an
                // empty list rather than a null payload.
                int size = jresult != null ? jresult.length() : 0;
                for (int i = 0; i < size; i++) {
                    JSONObject japp = jresult.optJSONObject(i);
                    ZYITAppInfoEntity app = new ZYITAppInfoEntity(japp);
                    // The app is added before its secret is replaced. This still works because the
                    // list holds the same object that setAppSecret changes.
                    appList.add(app);
                    if (app.getAppSecret() != null) {
                        // decryptAes returns its input on any failure, so a secret that cannot be
                        // decrypted is kept as received. A null encryptKey leads to the same
                        // result, because the length check throws inside decryptAes's try block.
                        String decrypt = decryptAes(app.getAppSecret(), encryptKey);
                        app.setAppSecret(decrypt);
                    }
                }
                ret.payload = appList;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(JsonResultParser.this.tag, "parse AppList: " + e.toString());
        }
        return ret;
    }

    /**
     * Decrypts with AES, using at most the first 16 chars of the key; returns the input on failure.
     */
    private static String decryptAes(String src, String miyueken) {
        // Starts as the input, so every failure below, from decoding to decryption, returns src
        // unchanged.
        String ret = src;
        try {
            // The received text is first turned into cipher bytes by FotaCodec.decode. An
            // exception there also falls through to returning src.
            byte[] encrypted1 = FotaCodec.decode(src);
            String aessKey = miyueken;
            // Keys of 16 characters or more are cut to their first 16, so a 20-character key keeps
            // characters 0 to 15. Shorter keys are used whole, and a byte length AES rejects makes
            // cipher.init throw, which returns src.
            if (miyueken.length() >= 16) {
                aessKey = miyueken.substring(0, 16);
            }
            byte[] raw = aessKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // The transformation names only the algorithm, so the provider's default mode and
            // padding for AES apply to the decryption.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(encrypted1);
            // The plain bytes are turned into text with the platform default charset.
            ret = new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Maps the top-level fields of a 200 response into one CategoryLevelTree. levelCount defaults
     * to 0, and each missing userId or levelN field becomes an empty string through optString.
     * jsonDetail keeps the whole body text. A non-200 code or an exception leaves payload null.
     */
    public final ParseResult parseCategoryTree(String jsonStr) {
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                int levelCount = json.optInt("levelCount", 0);
                String userId = json.optString("userId");
                String level1 = json.optString("level1");
                String level2 = json.optString("level2");
                String level3 = json.optString("level3");
                String level4 = json.optString("level4");

                CategoryLevelTree tree = new CategoryLevelTree();
                tree.setLevelCount(levelCount);
                tree.setUserId(userId);
                tree.setLevel1(level1);
                tree.setLevel2(level2);
                tree.setLevel3(level3);
                tree.setLevel4(level4);
                tree.jsonDetail = json.toString();
                ret.payload = tree;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析群组用户成员列表
     */
    public final ParseResult parseGroupUsers(String jsonStr) {
        // Builds one GroupMemberUserEntity per object in the members array of a 200 response,
        // keeping response order.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                List<GroupMemberUserEntity> fathers = new ArrayList<GroupMemberUserEntity>();
                // payload points to the list before filling, so a 200 response without members
                // yields an empty list. An exception mid-loop keeps the members already added.
                ret.payload = fathers;
                JSONArray jsoArray = json.optJSONArray("members");
                if (jsoArray != null && jsoArray.length() > 0) {
                    for (int i = 0; i < jsoArray.length(); i++) {
                        JSONObject jsoTemp = jsoArray.optJSONObject(i);
                        // Non-object elements are skipped. The five string fields become empty
                        // strings when their keys are missing.
                        if (jsoTemp != null) {
                            String userId = jsoTemp.optString("userId");
                            String phoneNum = jsoTemp.optString("phoneNum");
                            String email = jsoTemp.optString("email");
                            String nickname = jsoTemp.optString("nickname");
                            String headProtrait = jsoTemp.optString("headProtrait");
                            GroupMemberUserEntity searchChild = new GroupMemberUserEntity(userId, phoneNum, email, nickname, headProtrait);
                            searchChild.jsonDetail = jsoTemp.toString();
                            fathers.add(searchChild);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析群组设备成员列表
     */
    public final ParseResult parseGroupDevs(String jsonStr) {
        // Builds one GroupMemberDevEntity per object in the members array of a 200 response. It
        // follows the same early-payload pattern as parseGroupUsers.
        ParseResult ret = new ParseResult();
        try {

            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                List<GroupMemberDevEntity> fathers = new ArrayList<GroupMemberDevEntity>();
                // Assigned before the loop, so an empty or missing members array still gives an
                // empty list rather than null.
                ret.payload = fathers;
                JSONArray jsoArray = json.optJSONArray("members");
                if (jsoArray != null && jsoArray.length() > 0) {
                    for (int i = 0; i < jsoArray.length(); i++) {
                        JSONObject jsoTemp = jsoArray.optJSONObject(i);
                        if (jsoTemp != null) {
                            String keyhash = jsoTemp.optString("keyhash");
                            int devTypeId = jsoTemp.optInt("devTypeId");
                            // devname is read first, and the devName key is the fallback. For
                            // example, a member with only devName lamp gives lamp. With neither
                            // key the name is an empty string.
                            String devname = jsoTemp.optString("devname", jsoTemp.optString("devName"));
                            // online defaults to false, and registTime and expireTime default to 0
                            // when their keys are missing or not numeric.
                            boolean online = jsoTemp.optBoolean("online");
                            long registTime = jsoTemp.optLong("registTime");
                            long expireTime = jsoTemp.optLong("expireTime");
                            GroupMemberDevEntity searchChild = new GroupMemberDevEntity(keyhash, devTypeId, devname, online, registTime, expireTime);
                            searchChild.jsonDetail = jsoTemp.toString();
                            fathers.add(searchChild);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }


    /**
     * 解析Token
     */
    public final ParseResult parseToken(String jsonStructStr) {
        // Builds a ZYUserToken from the top level of the response. Unlike the WeChat and Facebook
        // variants, it builds one only for 200.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                ZYUserToken userToken = new ZYUserToken();
                // jsonDetail holds the whole response, retcode included, not just the token
                // fields.
                userToken.jsonDetail = json.toString();
                String token = json.optString("token");
                String refreshToken = json.optString("refreshToken");
                String userId = json.optString("userId");
                // lastLoginTime is read as a long, so a missing value gives 0. parseUserInfo reads
                // the same key as a string instead.
                long lastLoginTime = json.optLong("lastLoginTime");
                String lastLoginWay = json.optString("lastLoginWay");
                String lastLoginPhoneType = json.optString("lastLoginPhoneType");
                userToken.setUserId(userId);
                userToken.setToken(token);
                userToken.setRefreshToken(refreshToken);
                userToken.setLastLoginTime(lastLoginTime);
                userToken.setLastLoginWay(lastLoginWay);
                userToken.setLastLoginPhoneType(lastLoginPhoneType);
                ret.payload = userToken;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }

        return ret;
    }

    /**
     * 解析微信 Token
     */
    public final ParseResult parseWechatToken(String jsonStructStr) {
        // Builds a ZYUserTokenWechat from the top level of the response, for code 200 and also for
        // 311.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            // 311 carries the message that the WeChat account is not bound to an account. The
            // token object is still built in that case, so the caller receives the WeChat tokens
            // and open id alongside the non-200 retCode and its message.
            if (ret.retCode == 200 || ret.retCode == 311) {
                ZYUserTokenWechat userToken = new ZYUserTokenWechat();
                userToken.jsonDetail = json.toString();
                String token = json.optString("token");
                String userId = json.optString("userId");
                String wechatRefreshToken = json.optString("wechatRefreshToken");
                String wechatToken = json.optString("wechatToken");
                String wechatOauthOpenId = json.optString("wechatOauthOpenId");
                // An explicit 0 default matches optLong's own default, so a missing lastLoginTime
                // reads as 0 here just as in parseToken.
                long lastLoginTime = json.optLong("lastLoginTime", 0L);
                String lastLoginWay = json.optString("lastLoginWay");
                String lastLoginPhoneType = json.optString("lastLoginPhoneType");

                userToken.setUserId(userId);
                userToken.setToken(token);
                userToken.setWechatRefreshToken(wechatRefreshToken);
                userToken.setWechatToken(wechatToken);
                userToken.setWechatOauthOpenId(wechatOauthOpenId);
                userToken.setLastLoginTime(lastLoginTime);
                userToken.setLastLoginWay(lastLoginWay);
                userToken.setLastLoginPhoneType(lastLoginPhoneType);
                ret.payload = userToken;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }

        return ret;
    }

    /**
     * 解析facebook Token
     */
    public final ParseResult parseFacebookToken(String oriFacebookToken, String jsonStructStr) {
        // Builds a ZYUserTokenFacebook for 200 and 311, with the same code rule as
        // parseWechatToken. The Facebook token can fall back to the value the caller already
        // holds.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200 || ret.retCode == 311) {
                ZYUserTokenFacebook userToken = new ZYUserTokenFacebook();
                userToken.jsonDetail = json.toString();
                String token = json.optString("token");
                // The key read is faceToken. When the response lacks it, the caller's
                // oriFacebookToken is kept. For example, a caller passing abc with a body that has
                // no faceToken gets facebookToken abc.
                String facebookToken = json.optString("faceToken", oriFacebookToken);
                String userId = json.optString("userId");
                // The user id is read from facebookOauthUserId and stored through
                // setFacebookOauthUserId.
                String faceOauthUserId = json.optString("facebookOauthUserId");
                long lastLoginTime = json.optLong("lastLoginTime", 0L);
                String lastLoginWay = json.optString("lastLoginWay");
                String lastLoginPhoneType = json.optString("lastLoginPhoneType");
                userToken.setUserId(userId);
                userToken.setToken(token);
                userToken.setFacebookToken(facebookToken);
                userToken.setFacebookOauthUserId(faceOauthUserId);
                userToken.setLastLoginTime(lastLoginTime);
                userToken.setLastLoginWay(lastLoginWay);
                userToken.setLastLoginPhoneType(lastLoginPhoneType);
                ret.payload = userToken;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }

        return ret;
    }

    /**
     * 解析指定字段
     */
    public final ParseResult parseJsonField(String field, String jsonStructStr) {
        // Returns one named field as text whatever the retcode, so a non-200 response still gets a
        // payload. A missing field gives an empty string, and a nested object or array gives its
        // JSON text through optString.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            String value = json.optString(field);
            ret.payload = value;
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析为原始json
     */
    public final ParseResult parseRawJson(String jsonStructStr) {
        // Works like parseJsonObject for valid JSON: payload is the whole object regardless of
        // retcode. A string that is not a JSON object is only logged here, so retCode stays 0,
        // errorMessage stays null and payload stays null.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            ret.payload = json;
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }


    /**
     * 解析user信息
     */
    public final ParseResult parseUserInfo(String jsonStr) {
        // Copies the profile fields of a 200 response into a ZYUser, with jsonDetail holding the
        // whole body.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                ZYUser user = new ZYUser();
                user.jsonDetail = json.toString();
                String userId = json.optString("userId");
                String phoneNum = json.optString("phoneNum");
                String email = json.optString("email");

                String nickName = json.optString("nickname");
                // The four notification switches default to false when their keys are missing or
                // not booleans.
                boolean isPush = json.optBoolean("pushSwitch");
                boolean isMsg = json.optBoolean("msgSwitch");
                boolean isEmail = json.optBoolean("emailSwitch");
                boolean isWechat = json.optBoolean("wechatSwitch");
                String headProtrait = json.optString("headProtrait");
                String personalInfo = json.optString("personalInfo");

                json.optString("facebookOauthUserid");
                String wechatOauthOpenid = json.optString("wechatOauthOpenid");
                String wechatPublicOpenid = json.optString("wechatPublicOpenid");
                String noDisturbTime = json.optString("noDisturbTime");
                String channelId = json.optString("channelId");
                String ring = json.optString("ring");
                String language = json.optString("language");
                // smsRemain, fontSize and phonePush are kept as strings even when the server sends
                // numbers, because optString turns any value into text.
                String smsRemain = json.optString("smsRemain");
                String fontSize = json.optString("fontSize");
                String phonePush = json.optString("phonePush");
                // lastLoginTime is a string here, whereas parseToken and the social token parsers
                // read the same key as a long.
                String lastLoginTime = json.optString("lastLoginTime");
                String lastLoginWay = json.optString("lastLoginWay");
                String lastLoginPhoneType = json.optString("lastLoginPhoneType");

                user.setUserId(userId);
                user.setPhoneNum(phoneNum);
                user.setEmail(email);
                user.setPushSwitch(isPush);
                user.setEmailSwitch(isEmail);
                user.setWechatSwitch(isWechat);
                user.setMsgSwitch(isMsg);
                user.setPhonePush(phonePush);
                user.setChannelId(channelId);
                user.setLastLoginPhoneType(lastLoginPhoneType);
                user.setLastLoginTime(lastLoginTime);
                user.setLastLoginWay(lastLoginWay);
                user.setLanguage(language);
                user.setWechatOauthOpenid(wechatOauthOpenid);
                user.setWechatPublicOpenid(wechatPublicOpenid);
                user.setFontSize(fontSize);
                user.setPersonalInfo(personalInfo);

                user.setHeadProtrait(headProtrait);
                user.setNoDisturbTime(noDisturbTime);
                user.setRing(ring);
                user.setNickname(nickName);
                user.setSmsRemain(smsRemain);
                ret.payload = user;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析user基本信息
     */
    public final ParseResult parseUserBaseInfo(String jsonStr) {
        // Builds a UserBaseInfoEntity from six top-level fields of a 200 response.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                // Arguments follow the constructor's order: userId, identity, phoneNum, email,
                // nickname, headProtrait. identity defaults to 0 and the strings default to empty
                // when their keys are missing.
                UserBaseInfoEntity usetBaseInfo = new UserBaseInfoEntity(json.optString("userId"), json.optInt("identity"),
                        json.optString("phoneNum"), json.optString("email"),
                        json.optString("nickname"), json.optString("headProtrait"));
                ret.payload = usetBaseInfo;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析设备list
     */
    public final ParseResult parseDeviceList(String jsonStr) {
        // Builds one DeviceInfoEntity per distinct keyhash from the result array. Rows that share
        // a keyhash are merged through addAuthority, so one device seen through several
        // authorities comes back as one entity carrying all of them.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jresult = json.optJSONArray("result");
                if (jresult != null) {
                    List<DeviceInfoEntity> devs = new ArrayList<DeviceInfoEntity>();
                    // existsDevs maps each keyhash to the entity currently kept for it, and its
                    // values become the whole output. The returned list therefore has one entry
                    // per keyhash in HashMap iteration order, not in response order.
                    HashMap<String, DeviceInfoEntity> existsDevs = new HashMap<String, DeviceInfoEntity>();
                    for (int i = 0; i < jresult.length(); i++) {
                        JSONObject jdev = jresult.optJSONObject(i);
                        if (jdev != null) {
                            DeviceInfoEntity dev = new DeviceInfoEntity();
                            dev.jsonDetail = jdev.toString();
                            // keyhash falls back to _id. For example, a row with only _id k1 gets
                            // k1. A row with neither key gets the empty string, and all such rows
                            // merge under that one key.
                            String keyhash = jdev.optString("keyhash", jdev.optString("_id"));
                            int level = jdev.optInt("level");
                            boolean isPush = jdev.optBoolean("pushSwitch");
                            boolean isEmail = jdev.optBoolean("emailSwitch");
                            boolean isWechat = jdev.optBoolean("wechatSwitch");
                            String authority = jdev.optString("authority");
                            int devTypeId = jdev.optInt("devTypeId");
                            // The snake_case keys mount_level and node_type are read first, and
                            // the camelCase keys are the fallbacks. With neither key present the
                            // value is 0.
                            int mountLevel = jdev.optInt("mount_level", jdev.optInt("mountLevel"));
                            int nodeType = jdev.optInt("node_type", jdev.optInt("nodeType"));
                            String level1 = jdev.optString("level1");
                            String level2 = jdev.optString("level2");
                            String level3 = jdev.optString("level3");
                            String level4 = jdev.optString("level4");

                            dev.setNodeType(nodeType);
                            dev.setMountLevel(mountLevel);
                            dev.setLevel1(level1);
                            dev.setLevel2(level2);
                            dev.setLevel3(level3);
                            dev.setLevel4(level4);

                            dev.setKeyhash(keyhash);
                            dev.setDevTypeId(devTypeId);
                            dev.setPushSwitch(isPush);
                            dev.setEmailSwitch(isEmail);
                            dev.setWechatSwitch(isWechat);
                            dev.setLevel(level);
                            // The authority text is unescaped before it reaches the entity. The
                            // getAuthority call below reads back whatever the entity made of that
                            // text.
                            dev.setAuthority(unescapeJson(authority));
                            if (keyhash == null) {
                                Log.w(this.tag, "keyhash is null, dev=" + dev);
                                continue;
                            }
                            AuthorityEntity mothAthority = dev.getAuthority();
                            if (mothAthority != null) {
                                // Group ids come from the row itself, not from the authority text,
                                // and devGroupId falls back to deviceGroupId. When getAuthority
                                // returns null, no ids are attached and addAuthority below
                                // receives null.
                                mothAthority.devGroupId = jdev.optString("devGroupId", jdev.optString("deviceGroupId"));
                                mothAthority.userGroupId = jdev.optString("userGroupId");
                            }
                            // For a keyhash already seen, the earlier entity's addAuthority
                            // decides with this row's authority and level. For example, row A then
                            // row B for k1: if A accepts B's authority, B takes over A's collected
                            // list and replaces A in the map, so the kept entity has B's other
                            // fields.
                            if (existsDevs.containsKey(keyhash)) {
                                DeviceInfoEntity exitsDev = existsDevs.get(keyhash);
                                if (exitsDev.addAuthority(mothAthority, level) == true) {
                                    dev.setAuthoritys(exitsDev.getAuthoritys());//copy auths
                                } else {
                                    // When the earlier entity rejects the authority, this row is
                                    // dropped completely, and the entity already in the map stays
                                    // as it was.
                                    continue;//ignore
                                }
                            } else {
                                // The first row for a keyhash starts its own authority list with
                                // its own authority and level.
                                dev.addAuthority(mothAthority, level);
                            }
                            existsDevs.put(keyhash, dev);
                        }
                    }
                    // A present but empty result array gives an empty list payload. A missing
                    // array leaves payload null.
                    if (existsDevs.size() > 0) {
                        devs.addAll(existsDevs.values());
                    }
                    ret.payload = devs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures here are logged at error level with a stack trace. payload stays null
            // unless the failure comes after it was set.
            Log.e(JsonResultParser.this.tag, "parseDevList.exp::" + e.toString());
        }
        return ret;
    }

    /**
     * 解析share user list
     */
    public final ParseResult parseAuthorityShare(String jsonStr) {
        // Builds the list of users a device is shared with from the share array. Rows for the same
        // user are merged the way parseDeviceList merges rows for the same device.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jresult = json.optJSONArray("share");
                if (jresult != null) {
                    List<ZYAuthUser> shareUsers = new ArrayList<ZYAuthUser>();
                    // Keyed by user id, so the returned list holds one user per id, in HashMap
                    // iteration order rather than response order.
                    HashMap<String, ZYAuthUser> existsUsers = new HashMap<String, ZYAuthUser>();
                    for (int i = 0; i < jresult.length(); i++) {
                        JSONObject juser = jresult.optJSONObject(i);
                        if (juser != null) {
                            // authUserId is preferred, and an empty or missing value falls back to
                            // userId. For example, a row with only userId u7 gets u7.
                            String userId = juser.optString("authUserId");
                            if (userId == null || userId.length() == 0) {
                                userId = juser.optString("userId");
                            }
                            ZYAuthUser user = new ZYAuthUser();

                            String nickName = juser.optString("nickname");
                            String remark = juser.optString("remark");
                            String phoneNum = juser.optString("phoneNum");
                            String email = juser.optString("email");
                            String header = juser.optString("headProtrait");
                            String authority = juser.optString("authority");
                            int level = juser.optInt("level");

                            user.setAuthUserId(userId);
                            user.setRemark(remark);
                            user.setEmail(email);
                            user.setPhoneNum(phoneNum);
                            user.setHeadProtrait(header);
                            user.setNickname(nickName);
                            user.setLevel(level);
                            user.setAuthority(unescapeJson(authority));
                            user.setLevel(level);
                            // jsonDetail is the last row's text for each kept user, since a merged
                            // row replaces the stored user.
                            user.jsonDetail = juser.toString();
                            if (userId == null) {
                                Log.w(this.tag, "userId is null, user=" + user);
                                continue;
                            }
                            AuthorityEntity mothAthority = user.getAuthority();
                            if (mothAthority != null) {
                                // Group ids are attached from the row, with devGroupId falling
                                // back to deviceGroupId, before the authority is offered for
                                // merging.
                                mothAthority.devGroupId = juser.optString("devGroupId", juser.optString("deviceGroupId"));
                                mothAthority.userGroupId = juser.optString("userGroupId");
                            }
                            // For a user id already seen, true from addAuthority on the stored
                            // user makes this row take over the collected authorities and replace
                            // it. False drops this row and keeps the stored user unchanged.
                            if (existsUsers.containsKey(userId)) {
                                ZYAuthUser exitsuser = existsUsers.get(userId);
                                if (exitsuser.addAuthority(mothAthority, level) == true) {
                                    user.setAuthoritys(exitsuser.getAuthoritys());//copy auths
                                } else {
                                    continue;//ignore
                                }
                            } else {
                                user.addAuthority(mothAthority, level);
                            }
                            existsUsers.put(userId, user);
                        }
                    }
                    // A present but empty share array yields an empty list, while a missing one
                    // leaves payload null.
                    if (existsUsers.size() > 0) {
                        shareUsers.addAll(existsUsers.values());
                    }
                    ret.payload = shareUsers;
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析share auth user
     */
    public final ParseResult parseAuthUser(String oriAuthority, String oriRemark, String jsonStr) {
        // Builds one ZYAuthUser from a 200 response, filling gaps with the remark and authority
        // the caller already has.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            // The user is built only when the body also has a nickname field, so a 200 response
            // without user data leaves payload null while retCode still reads 200.
            if (ret.retCode == 200 && json.has("nickname")) {
                ZYAuthUser authUser = new ZYAuthUser();
                authUser.jsonDetail = json.toString();
                String userId = json.optString("authUserId");
                // An empty or missing authUserId falls back to userId, the same rule
                // parseAuthorityShare uses for each row.
                if (userId == null || userId.length() == 0) {
                    userId = json.optString("userId");
                }

                String nickName = json.optString("nickname");
                String phoneNum = json.optString("phoneNum");
                String email = json.optString("email");
                String header = json.optString("headProtrait");
                // remark and authority fall back to the caller's values when absent, and level
                // defaults to 2. For example, a body with only nickname a and oriRemark r gives
                // remark r and level 2.
                String remark = json.optString("remark", oriRemark);
                String authority = json.optString("authority", oriAuthority);
                int level = json.optInt("level", 2);

                authUser.setAuthUserId(userId);
                authUser.setEmail(email);
                authUser.setPhoneNum(phoneNum);
                authUser.setHeadProtrait(header);
                authUser.setNickname(nickName);
                authUser.setRemark(remark);
                authUser.setLevel(level);
                authUser.setAuthority(unescapeJson(authority));

                ret.payload = authUser;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }


    /**
     * Turns escaped authority text back into plain JSON text. Null comes back as null. An
     * exception during URL decoding is logged and the original input is returned, dropping even
     * the quote replacement.
     */
    private static String unescapeJson(String authority) {
        if (authority == null) {
            return authority;
        }
        try {
            // Every backslash followed by a quote becomes a bare quote, so text escaped once
            // inside a JSON string reads as JSON again.
            String auts = authority.replace("\\\"", "\"");
            // URL decoding happens only when both the upper-case %7B and %22 escapes are present.
            // For example, %7B%22a%22%3A1%7D decodes to {"a":1}, while lower-case escapes or text
            // with only one marker stay encoded. URLDecoder also turns every plus sign into a
            // space.
            if (auts.contains("%7B") && auts.contains("%22")) {
                auts = URLDecoder.decode(auts, "UTF-8");
            }
            return auts;
        } catch (Exception e) {
            Log.e("ZYITIOT", "checkAauthorityJsonStr(" + authority + "), error:" + e);
            e.printStackTrace();
        }
        return authority;
    }

    /**
     * Builds the device log list of a 200 response, one DeviceLogEntity per object element in
     * response order.
     */
    public final ParseResult parseDeviceLogs(String jsonStr) {
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                List<DeviceLogEntity> logs = new ArrayList<DeviceLogEntity>();
                // payload points to the list before filling, so a 200 response with no usable
                // array still gives an empty list.
                ret.payload = logs;
                String arrayName = "logArray";
                // The array is taken from logArray when that key exists, otherwise from result. If
                // logArray exists but is not an array, optJSONArray gives null and the list stays
                // empty; result is not tried.
                if (!json.has(arrayName)) {
                    arrayName = "result";
                }
                JSONArray jlogs = json.optJSONArray(arrayName);
                if (jlogs != null && jlogs.length() > 0) {
                    for (int i = 0; i < jlogs.length(); i++) {
                        JSONObject jlog = jlogs.optJSONObject(i);
                        if (jlog != null) {
                            DeviceLogEntity log = new DeviceLogEntity();
                            log.jsonDetail = jlog.toString();
                            String content = jlog.optString("content");
                            String type = jlog.optString("type");
                            // timestamp defaults to 0 when missing or not numeric.
                            long timestamp = jlog.optLong("timestamp");
                            // media is preferred for the capture field, and capture is the
                            // fallback. With neither key the value is an empty string.
                            String capture = jlog.optString("media", jlog.optString("capture"));
                            String attrName = jlog.optString("attrName");
                            String attrValue = jlog.optString("attrValue");

                            log.setAttrName(attrName);
                            log.setAttrValue(attrValue);

                            log.setTimestamp(timestamp);
                            log.setContent(content);
                            log.setType(type);
                            log.setCapture(capture);
                            logs.add(log);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析得到dev info
     */
    public final ParseResult parseDeviceInfo(String jsonStr) {
        // Parses one device with its attributes from a 200 response, wherever the device object
        // sits in the body.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONObject jresult = json.optJSONObject("result");
                // The device may be wrapped in result or sent at the top level. If result is
                // missing or not an object, the whole body, retcode included, is read as the
                // device.
                if (jresult == null || !json.has("result")) {
                    jresult = json;
                }
                DeviceInfoEntity devinfo = new DeviceInfoEntity();
                // When the top level is used, jsonDetail holds the caller's original string. When
                // the device sits in result, it holds that object's text.
                devinfo.jsonDetail = (jresult != json) ? jresult.toString() : jsonStr;
                String keyhash = jresult.optString("keyhash");
                // Attributes and the terminal type are filled before keyhash is set.
                // parseDeviceAttrs always replaces the entity's attrs map with a new one.
                parseDeviceAttrs(jresult, devinfo);
                devinfo.setKeyhash(keyhash);
                ret.payload = devinfo;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析得到devices with attrs
     */
    public final ParseResult parseDevicesWithAttrs(String jsonStr) {
        // Works like parseDeviceList but also parses each row's attributes, and has no _id
        // fallback for keyhash. Rows sharing a keyhash are merged by authority.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jresult = json.optJSONArray("result");
                if (jresult != null) {
                    List<DeviceInfoEntity> devs = new ArrayList<DeviceInfoEntity>();
                    HashMap<String, DeviceInfoEntity> existsDevs = new HashMap<String, DeviceInfoEntity>();
                    for (int i = 0; i < jresult.length(); i++) {
                        JSONObject jdev = jresult.optJSONObject(i);
                        if (jdev != null) {
                            DeviceInfoEntity dev = new DeviceInfoEntity();
                            dev.jsonDetail = jdev.toString();
                            // keyhash is read only from keyhash, so rows without it all share the
                            // empty-string key and merge together.
                            String keyhash = jdev.optString("keyhash");
                            int level = jdev.optInt("level");
                            boolean isPush = jdev.optBoolean("pushSwitch");
                            boolean isEmail = jdev.optBoolean("emailSwitch");
                            boolean isWechat = jdev.optBoolean("wechatSwitch");
                            String authority = jdev.optString("authority");
                            int devTypeId = jdev.optInt("devTypeId");

                            int mountLevel = jdev.optInt("mount_level", jdev.optInt("mountLevel"));
                            int nodeType = jdev.optInt("node_type", jdev.optInt("nodeType"));
                            String level1 = jdev.optString("level1");
                            String level2 = jdev.optString("level2");
                            String level3 = jdev.optString("level3");
                            String level4 = jdev.optString("level4");

                            dev.setNodeType(nodeType);
                            dev.setMountLevel(mountLevel);
                            dev.setLevel1(level1);
                            dev.setLevel2(level2);
                            dev.setLevel3(level3);
                            dev.setLevel4(level4);

                            dev.setKeyhash(keyhash);
                            dev.setDevTypeId(devTypeId);
                            dev.setPushSwitch(isPush);
                            dev.setEmailSwitch(isEmail);
                            dev.setWechatSwitch(isWechat);
                            dev.setLevel(level);
                            dev.setAuthority(unescapeJson(authority));
                            // Attributes are parsed per row before merging. When a later row
                            // replaces an earlier one for the same keyhash, only the later row's
                            // attributes and terminal type survive.
                            parseDeviceAttrs(jdev, dev);
                            if (keyhash == null) {
                                Log.w(this.tag, "keyhash is null, dev=" + dev);
                                continue;
                            }
                            AuthorityEntity mothAthority = dev.getAuthority();
                            if (mothAthority != null) {
                                mothAthority.devGroupId = jdev.optString("devGroupId", jdev.optString("deviceGroupId"));
                                mothAthority.userGroupId = jdev.optString("userGroupId");
                            }
                            // On a repeated keyhash, the stored entity's addAuthority decides.
                            // True makes this row take over the collected authority list and
                            // replace the stored entity. False leaves the map unchanged, which
                            // drops this row.
                            if (existsDevs.containsKey(keyhash)) {
                                DeviceInfoEntity exitsDev = existsDevs.get(keyhash);
                                boolean add = exitsDev.addAuthority(mothAthority, level);
                                if (add) {
                                    dev.setAuthoritys(exitsDev.getAuthoritys());//copy auths
                                    existsDevs.put(keyhash, dev);
                                }
                            } else {
                                dev.addAuthority(mothAthority, level);
                                existsDevs.put(keyhash, dev);
                            }
                        }
                    }
                    // The list is built from the map's values, so order follows the HashMap and
                    // not the response. An empty result array yields an empty list.
                    if (existsDevs.size() > 0) {
                        devs.addAll(existsDevs.values());
                    }
                    ret.payload = devs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(JsonResultParser.this.tag, "parseGetDevListWithAttrs.exp:" + e.toString());
        }
        return ret;
    }

    /**
     * parse deviceEntity attrs
     */
    private static DeviceInfoEntity parseDeviceAttrs(JSONObject json, DeviceInfoEntity deviceInfo) {
        // A null source leaves the entity unchanged, including any attrs it already holds.
        if (json == null) {
            return deviceInfo;
        }
        // A fresh map always replaces the entity's attributes at the end. Attributes set on this
        // entity before the call are therefore discarded, even when the JSON has none.
        HashMap<String, DeviceAttr> attrMap = new HashMap<String, DeviceAttr>();
        // Device attributes come from the attrs object when it exists, otherwise from attrArray.
        // Global attributes below land in the same map, so a global attribute with the same name
        // overwrites a device attribute.
        if (json.has("attrs")) {
            JSONObject jattrs = json.optJSONObject("attrs");
            if (jattrs != null && jattrs.length() > 0) {
                Iterator<String> it = jattrs.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key == null) {
                        continue;
                    }
                    try {
                        Object jvalue = jattrs.get(key);
                        if (jvalue == null) {
                            continue;
                        }
                        // Non-object values in attrs are not stored as attributes. The one key
                        // acted on is terminal_type@zot, which sets the terminal type from an
                        // Integer directly, or from the value's text through ValueParser.toInt
                        // with 0 as the fallback.
                        if (!(jvalue instanceof JSONObject)) {
                            if ("terminal_type@zot".equals(key)) {
                                if (jvalue instanceof Integer) {
                                    deviceInfo.setTerminalType((Integer) jvalue);
                                } else {
                                    deviceInfo.setTerminalType(ValueParser.toInt(String.valueOf(jvalue), 0));
                                }
                            }
                            continue;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jattr = jattrs.optJSONObject(key);
                    // Each object attribute reads value, empty when missing, and time, falling
                    // back to timestamp and then 0. For example, value on with timestamp 5 gives
                    // value on and timestamp 5.
                    String value = jattr.optString("value", "");
                    long timestamp = jattr.optLong("time", jattr.optLong("timestamp", 0L));
                    DeviceAttr attr = new DeviceAttr();
                    attr.setTimestamp(timestamp);
                    attr.setName(key);
                    attr.setValue(value);
                    attrMap.put(attr.getName(), attr);
                }
            }
        } else if (json.has("attrArray")) {
            JSONArray jattrs = json.optJSONArray("attrArray");
            if (jattrs != null) {
                for (int i = 0; i < jattrs.length(); i++) {
                    JSONObject jattr = jattrs.optJSONObject(i);
                    // An element holding terminal_type@zot only sets the terminal type and adds no
                    // attribute. An element that is not an object makes has throw, which ends the
                    // caller's parse in its catch.
                    if (jattr.has("terminal_type@zot")) {
                        deviceInfo.setTerminalType(jattr.optInt("terminal_type@zot"));
                        continue;
                    }
                    // Array entries take their name from attrName. Entries without one all share
                    // the empty name, so only the last of them stays in the map.
                    String name = jattr.optString("attrName", "");
                    String value = jattr.optString("value", "");
                    long timestamp = jattr.optLong("timestamp", 0L);
                    DeviceAttr attr = new DeviceAttr();
                    attr.setTimestamp(timestamp);
                    attr.setName(name);
                    attr.setValue(value);
                    attrMap.put(attr.getName(), attr);
                }
            }
        }
        // Global attributes come from the globalAttrs object when present, otherwise from
        // globalAttrArray. They are read whether or not device attributes were found.
        if (json.has("globalAttrs")) {
            JSONObject jGlobalAttrs = json.optJSONObject("globalAttrs");
            if (jGlobalAttrs != null && jGlobalAttrs.length() > 0) {
                Iterator<String> it = jGlobalAttrs.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key == null) {
                        continue;
                    }
                    String value = null;
                    long timestamp = 0;
                    try {
                        Object jvalue = jGlobalAttrs.get(key);
                        if (jvalue == null) {
                            continue;
                        }
                        // Unlike the attrs object, plain values are kept here: their text becomes
                        // the value, with timestamp 0. terminal_type@zot sets the terminal type
                        // and is also stored as an attribute with a null value, because no
                        // continue follows.
                        if (!(jvalue instanceof JSONObject)) {
                            if ("terminal_type@zot".equals(key)) {
                                if (jvalue instanceof Integer) {
                                    deviceInfo.setTerminalType((Integer) jvalue);
                                } else {
                                    deviceInfo.setTerminalType(ValueParser.toInt(String.valueOf(jvalue), 0));
                                }
                            } else if (jvalue != null) {
                                value = String.valueOf(jvalue);
                            }
                        } else {
                            JSONObject jattr = jGlobalAttrs.optJSONObject(key);
                            // Object values read value, empty when missing, and time, 0 when
                            // missing. There is no timestamp fallback on this path.
                            value = jattr.optString("value", "");
                            timestamp = jattr.optLong("time", 0L);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Every key reaching this point produces an attribute, even when the value
                    // could not be read and stays null.
                    DeviceAttr attr = new DeviceAttr();
                    attr.setTimestamp(timestamp);
                    attr.setName(key);
                    attr.setValue(value);
                    attrMap.put(attr.getName(), attr);
                }

            }
        } else if (json.has("globalAttrArray")) {
            JSONArray jGlobalAttrs = json.optJSONArray("globalAttrArray");
            if (jGlobalAttrs != null) {
                for (int i = 0; i < jGlobalAttrs.length(); i++) {
                    // Entries are named by attrName, and value defaults to empty. A non-object
                    // element makes optString throw and aborts the caller's parse.
                    JSONObject jattr = jGlobalAttrs.optJSONObject(i);
                    DeviceAttr attr = new DeviceAttr();
                    attr.setName(jattr.optString("attrName"));
                    attr.setValue(jattr.optString("value", ""));
                    // This is the only path that marks attributes with isGlobalAttr(true). Global
                    // attributes from the globalAttrs object are not marked.
                    attr.isGlobalAttr(true);
                    attrMap.put(attr.getName(), attr);
                }
            }
        }
        deviceInfo.setAttrs(attrMap);
        return deviceInfo;
    }

    /**
     * 解析短信收费信息
     */
    public final ParseResult parseSmsChargeInfo(String oriChargeId, String jsonStr) {
        // Builds one ChargeInfoSMS from a 200 response that carries a price field. Any other
        // response leaves payload null.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200 && json.has("price")) {
                ChargeInfoSMS info = new ChargeInfoSMS();
                info.jsonDetail = json.toString();
                // chargeId falls back to the id the caller passed in, so a response without it
                // still yields a usable charge id.
                String chargeId = json.optString("chargeId", oriChargeId);
                // The SMS count is read from the bars key, and price is read as an int, 0 when
                // missing.
                int smsCount = json.optInt("bars");
                int price = json.optInt("price");
                String discountInfo = json.optString("discountInfo", "");
                info.setChargeId(chargeId);
                info.setSmsCount(smsCount);
                info.setPrice(price);
                info.setDiscountInfo(discountInfo);
                ret.payload = info;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析设备收费信息
     */
    public final ParseResult parseChargeInfo(String oriChargeId, String jsonStr) {
        // Builds one ChargeInfoDev from a 200 response with a price field, using the caller's
        // charge id as fallback.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200 && json.has("price")) {
                ChargeInfoDev info = new ChargeInfoDev();
                info.jsonDetail = json.toString();
                String chargeId = json.optString("chargeId", oriChargeId);
                int chargeMark = json.optInt("chargeMark");
                // The active time is read from period here, while parseChargeDevs reads the same
                // setter's value from activeTime.
                int activeTime = json.optInt("period");
                int price = json.optInt("price");
                int saveTime = json.optInt("saveTime");
                // discountInfo defaults to an empty string, and saveTime and chargeMark default to
                // 0.
                String discountInfo = json.optString("discountInfo", "");
                info.setChargeId(chargeId);
                info.setChargeMark(chargeMark);
                info.setActiveTime(activeTime);
                info.setPrice(price);
                info.setSaveTime(saveTime);
                info.setDiscountInfo(discountInfo);
                ret.payload = info;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析临时分享用户list
     */
    public final ParseResult parseTempShares(String jsonStr) {
        // Lists the temporary shares of a 200 response in response order. Unlike
        // parseAuthorityShare, nothing is merged or deduplicated.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jresult = json.optJSONArray("tempShare");
                if (jresult != null) {
                    List<ZYTempUser> tempUsers = new ArrayList<ZYTempUser>();
                    for (int i = 0; i < jresult.length(); i++) {
                        JSONObject juser = jresult.optJSONObject(i);
                        if (juser != null) {
                            ZYTempUser user = new ZYTempUser();
                            user.jsonDetail = juser.toString();
                            String tempId = juser.optString("tempShareId");
                            String remark = juser.optString("remark");
                            String capacity = juser.optString("authority");
                            user.setTempShareId(tempId);
                            user.setRemark(remark);
                            // The authority text is unescaped and wrapped in a new
                            // AuthorityTempEntity, so each temporary share holds its own authority
                            // object.
                            user.setAuthority(new AuthorityTempEntity(unescapeJson(capacity)));
                            user.jsonDetail = juser.toString();
                            tempUsers.add(user);
                        }
                    }
                    // A missing tempShare array leaves payload null, while an empty one gives an
                    // empty list.
                    ret.payload = tempUsers;
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 获取错误码对应的提示。
     */
    public final String errorMessageForCode(int retcode) {
        // Starts from the generic failure text, which any code without a case returns unchanged.
        // For example, 999 gives the same message as a failed parse.
        String ret = defaultErrorMessage();
        // Each case follows one shape: a string resource when appContext is set, else the Chinese
        // or English text chosen by chineseLocale. Fall-through makes pairs share a message: 201
        // with 204, 255 with 304, 254 with 303, 253 with 302 and 252 with 300.
        switch (retcode) {
            // Success also has a message, so errorMessage is filled with a success text on every
            // 200 response that goes through buildErrorMessage.
            case 200:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_200);
                } else {
                    ret = chineseLocale ? "成功" : "success";
                }
                break;
            case 201:
            case 204:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_201);
                } else {
                    ret = chineseLocale ? "服务器错误" : "server error";
                }
                break;
            case 202:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_202);
                } else {
                    ret = chineseLocale ? "参数错误" : "parameter error";
                }
                break;
            case 203:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_203);
                } else {
                    ret = chineseLocale ? "token无效或过期" : "token is invalid";
                }
                break;
            case 255:
            case 304:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_255);
                } else {
                    ret = chineseLocale ? "可能已在其他设备登录，自动登录失败！" : "refreshToken is invalid";
                }
                break;
            case 254:
            case 303:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_254);
                } else {
                    ret = chineseLocale ? "用户密码错误" : "user password error";
                }
                break;
            case 253:
            case 302:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_253);
                } else {
                    ret = chineseLocale ? "用户不存在" : "user doesn't exist";
                }
                break;
            case 252:
            case 300:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_252);
                } else {
                    ret = chineseLocale ? "用户已存在 " : "the account already exists";
                }
                break;
            case 256:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_256);
                } else {
                    ret = chineseLocale ? "账号已被注册(包括微信授权和facebook授权)" : "has been registered(maybe contain wechat and facebook)";
                }
                break;
            case 301:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_301);
                } else {
                    ret = chineseLocale ? "验证码错误" : "verifycode invalid";
                }
                break;
            case 305:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_305);
                } else {
                    ret = chineseLocale ? "旧密码错误" : "login password error";
                }
                break;
            case 306:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_306);
                } else {
                    ret = chineseLocale ? "剩余短信条数不足" : "send sms count is zero";
                }
                break;
            case 307:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_307);
                } else {
                    ret = chineseLocale ? "账号和原来的一致" : "account is the same as before";
                }
                break;
            case 308:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_308);
                } else {
                    ret = chineseLocale ? "该手机号已被注册" : "the mobile phone number has been registered";
                }
                break;
            case 309:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_309);
                } else {
                    ret = chineseLocale ? "该邮箱已被注册" : "the email has been registered";
                }
                break;
            case 310:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_310);
                } else {
                    ret = chineseLocale ? "微信授权code错误 " : "wechat auth code is invalid";
                }
                break;
            // 311 is also the code for which the WeChat and Facebook token parsers still build a
            // token payload.
            case 311:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_311);
                } else {
                    ret = chineseLocale ? "微信授权用户未绑定账号" : "the wechat account does not bind an ExampleCloud account";
                }
                break;
            case 312:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_312);
                } else {
                    ret = chineseLocale ? "该账号已经授权给其他微信账号" : "the ExampleCloud account has been authorized to other wechat account";
                }
                break;
            case 313:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_313);
                } else {
                    ret = chineseLocale ? "微信授权refreshToken错误" : "wechat refreshToken is invalid";
                }
                break;
            case 315:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_315);
                } else {
                    ret = chineseLocale ? "微信账号已经授权给其他账号" : "the wechat account has been authorized to other ExampleCloud account";
                }
                break;
            case 316:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_316);
                } else {
                    ret = chineseLocale ? "facebook连接失败" : "can't connect facebook";
                }
                break;
            case 317:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_317);
                } else {
                    ret = chineseLocale ? "facebook token 错误" : "facebook token is invalid";
                }
                break;
            case 318:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_318);
                } else {
                    ret = chineseLocale ? "facebook授权用户未绑定账号" : "the facebook account does not bind an ExampleCloud account";
                }
                break;
            case 319:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_319);
                } else {
                    ret = chineseLocale ? "Facebook账号已经授权给其他账号" : "the facebook account has been authorized to other ExampleCloud account";
                }
                break;
            case 320:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_320);
                } else {
                    ret = chineseLocale ? "ExampleCloud账号已经授权给其他Facebook账号" : "the ExampleCloud account has been authorized to other facebook account";
                }
                break;
            case 321:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_321);
                } else {
                    ret = chineseLocale ? "账号格式不正确，请重新输入" : "account format is invalid, pls retry input.";
                }
                break;
            case 322:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_322);
                } else {
                    ret = chineseLocale ? "appId或appSecret错误" : "appId or appSecret is invalid ";
                }
                break;
            case 323:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_323);
                } else {
                    ret = chineseLocale ? "向第三方平台认证错误" : "auth failure";
                }
                break;
            case 324:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_324);
                } else {
                    ret = chineseLocale ? "尚未定义层级树，层级对应关系不存在" : "user level node relationships tree doesn't exist";
                }
                break;
            case 325:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_325);
                } else {
                    ret = chineseLocale ? "用户层级关系逻辑错误（请检查传入的上下层级）" : "node relationships error";
                }
                break;
            case 326:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_326);
                } else {
                    ret = chineseLocale ? "用户层级树的某个节点已存在" : "node had exist ";
                }
                break;
            case 327:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_327);
                } else {
                    ret = chineseLocale ? "用户层级树的某个节点不存在" : "node doesn't exist";
                }
                break;
            case 328:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_328);
                } else {
                    ret = chineseLocale ? "用户层级树节点的上级不存在" : "higher level node doesn't exist";
                }
                break;
            case 330:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_330);
                } else {
                    ret = chineseLocale ? "用户不是超级用户" : "is not super user";
                }
                break;
            case 331:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_331);
                } else {
                    ret = chineseLocale ? "用户群组不存在" : "user group doesn't exist";
                }
                break;
            case 332:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_332);
                } else {
                    ret = chineseLocale ? "用户不是安维用户" : "is not Installer";
                }
                break;
            case 333:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_333);
                } else {
                    ret = chineseLocale ? "用户不在用户群组中" : "the user is not in the user group";
                }
                break;
            case 334:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_334);
                } else {
                    ret = chineseLocale ? "用户不是设备群组创建者" : "is not the creator of the device group";
                }
                break;
            case 335:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_335);
                } else {
                    ret = chineseLocale ? "用户不是用户群组组长" : "is not the admin of the group";
                }
                break;
            case 336:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_336);
                } else {
                    ret = chineseLocale ? "用户不是安维用户授权者" : "is not Installer authorized";
                }
                break;
            case 337:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_337);
                } else {
                    ret = chineseLocale ? "用户不是用户群组创建者" : "is not the creator of the user group";
                }
                break;
            case 338:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_338);
                } else {
                    ret = chineseLocale ? "用户是用户群组组长" : "is admin of the group";
                }
                break;
            case 339:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_339);
                } else {
                    ret = chineseLocale ? "用户已在用户群组中" : "the user is already in the user group";
                }
                break;
            case 340:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_340);
                } else {
                    ret = chineseLocale ? "用户群组为空" : "no members of the user group";
                }
                break;
            case 350:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_350);
                } else {
                    ret = chineseLocale ? "设备已被绑定" : "the device had been bound";
                }
                break;
            case 351:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_351);
                } else {
                    ret = chineseLocale ? "授权用户不存在" : "the authorized user doesn't exist ";
                }
                break;
            case 352:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_352);
                } else {
                    ret = chineseLocale ? "不能授权给自己 " : "can't authorize to yourself";
                }
                break;
            case 353:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_353);
                } else {
                    ret = chineseLocale ? "用户未绑定过该设备" : "you do not have the device";
                }
                break;
            case 354:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_354);
                } else {
                    ret = chineseLocale ? "用户不是设备的一级用户" : "you are not the device administrator";
                }
                break;
            case 355:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_355);
                } else {
                    ret = chineseLocale ? "授权用户绑定过该设备" : "authorized user had the device";
                }
                break;
            case 356:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_356);
                } else {
                    ret = chineseLocale ? "授权用户数达到上限" : "authorized user count limit";
                }
                break;
            case 357:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_357);
                } else {
                    ret = chineseLocale ? "用户不是该设备的二级用户" : "not authorized user";
                }
                break;
            case 358:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_358);
                } else {
                    ret = chineseLocale ? "用户权限不正确" : "authorized user permission is invalid";
                }
                break;
            case 359:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_359);
                } else {
                    ret = chineseLocale ? "临时用户分享不存在" : "temporary authorized user doesn't exist";
                }
                break;
            case 360:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_360);
                } else {
                    ret = chineseLocale ? "临时用户的控制权限无效" : "temporary authorized user permission is invalid";
                }
                break;
            case 361:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_361);
                } else {
                    ret = chineseLocale ? "用户(或群组)和设备(或群组)已绑定" : "the user/group is bound to the device/group";
                }
                break;
            case 363:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_363);
                } else {
                    ret = chineseLocale ? "用户(或群组)和设备(或群组)未绑定" : "the user/group is not bound to the device/group";
                }
                break;
            case 400:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_400);
                } else {
                    ret = chineseLocale ? "设备不存在" : "device doesn't exist";
                }
                break;
            case 401:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_401);
                } else {
                    ret = chineseLocale ? "设备信息不正确（请检查keyhash、devTypeId、tenantId值）" : "device information is incorrect (pls check the keyhash, devTypeId, tenantId values)";
                }
                break;
            case 402:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_402);
                } else {
                    ret = chineseLocale ? "已存在该类型的设备" : "device of this type already exists";
                }
                break;
            case 403:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_403);
                } else {
                    ret = chineseLocale ? "设备操控时间过期" : "device operation time expired";
                }
                break;
            case 405:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_405);
                } else {
                    ret = chineseLocale ? "设备类型不存在" : "device type doesn't exist";
                }
                break;
            case 407:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_407);
                } else {
                    ret = chineseLocale ? "该设备属性是全局属性" : "this is global attribute";
                }
                break;
            case 408:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_408);
                } else {
                    ret = chineseLocale ? "该设备属性不存在" : "this attribute doesn't exist";
                }
                break;
            case 409:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_409);
                } else {
                    ret = chineseLocale ? "已存在该属性" : "this attribute had exist";
                }
                break;
            case 410:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_410);
                } else {
                    ret = chineseLocale ? "设备无属性定义" : "this attribute definition doesn't exist";
                }
                break;
            case 411:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_411);
                } else {
                    ret = chineseLocale ? "Event发送失败" : "send event failure";
                }
                break;
            case 412:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_412);
                } else {
                    ret = chineseLocale ? "属性值类型不正确（int或string）" : "attribute value type invalid(pls use int or string)";
                }
                break;
            case 413:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_413);
                } else {
                    ret = chineseLocale ? "设备属性无值" : "value is empty";
                }
                break;
            case 415:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_415);
                } else {
                    ret = chineseLocale ? "设备群组不存在" : "device group doesn't exist";
                }
                break;
            case 416:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_416);
                } else {
                    ret = chineseLocale ? "设备不在设备群组中" : "the device is not in the device group";
                }
                break;
            case 417:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_417);
                } else {
                    ret = chineseLocale ? "设备已在设备群组中" : "the device is already in the device group";
                }
                break;
            case 418:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_418);
                } else {
                    ret = chineseLocale ? "设备群组为空" : "no members of the device group";
                }
                break;
            case 450:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_450);
                } else {
                    ret = chineseLocale ? "该购买套餐不存在" : "purchased not found";
                }
                break;
            case 451:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_451);
                } else {
                    ret = chineseLocale ? "该收费套餐不存在" : "charge doesn't exist";
                }
                break;
            case 460:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_460);
                } else {
                    ret = chineseLocale ? "套餐购买失败" : "failure to purchase";
                }
                break;
            case 501:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_501);
                } else {
                    ret = chineseLocale ? "属性触发器已存在" : "trigger had exist";
                }
                break;
            case 502:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_502);
                } else {
                    ret = chineseLocale ? "自定义的属性触发器不存在" : "customer doesn't exist";
                }
                break;
            case 505:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_505);
                } else {
                    ret = chineseLocale ? "服务器异常!" : "server error!";
                }
                break;
            case 550:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_550);
                } else {
                    ret = chineseLocale ? "设备联动不存在" : "linkage task doesn't exist";
                }
                break;
            case 551:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_551);
                } else {
                    ret = chineseLocale ? "用户不是联动任务的创建者" : "is not the creator of the linkage task";
                }
                break;
            case 552:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_552);
                } else {
                    ret = chineseLocale ? "定时任务不存在" : "timer task doesn't exist";
                }
                break;
            case 553:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_553);
                } else {
                    ret = chineseLocale ? "场景不存在" : "scene doesn't exist";
                }
                break;
            case 554:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_554);
                } else {
                    ret = chineseLocale ? "用户不是场景创建者 " : "is not the creator of the scene";
                }
                break;
            case 555:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_555);
                } else {
                    ret = chineseLocale ? "该场景不是群控类型" : "the scene is not group control type";
                }
                break;
            case 556:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_556);
                } else {
                    ret = chineseLocale ? "该设备控制任务不存在" : "control task doesn't exist";
                }
                break;
            case 601:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_601);
                } else {
                    ret = chineseLocale ? "获取二维码失败" : "Failed to get QR code";
                }
                break;
            // 1471 is also forced by parseDnsResponse when the response's err field mentions
            // invalid hexadecimal.
            case 1471:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_1471);
                } else {
                    ret = chineseLocale ? "DNSKey无效" : "DNSKey is invalid";
                }
                break;
            case 9999:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode_9999);
                } else {
                    ret = chineseLocale ? "无法转移设备给自己" : "unable to transfer device to myself";
                }
                break;
            // -2 and -1 both give the network-exception text, and -1 reuses the -2 resource rather
            // than one of its own.
            case -2:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode__2);
                } else {
                    ret = chineseLocale ? "网络异常!" : "network exception!";
                }
                break;
            case -1:
                if (appContext != null) {
                    ret = appContext.getString(R.string.newton_retcode__2);
                } else {
                    ret = chineseLocale ? "网络异常!" : "network exception!";
                }
                break;
            // Any other code, including 0 from a response without retcode, keeps the generic
            // failure text set at the top.
            default:
                break;
        }
        return ret;
    }

    /**
     * The generic failure text: the newton_parse_failure resource when appContext is set,
     * otherwise the inline Chinese or English string chosen by chineseLocale.
     */
    private String defaultErrorMessage() {
        if (appContext != null) {
            return appContext.getString(R.string.newton_parse_failure);
        } else {
            return chineseLocale ? "失败，请重试！" : "failure,pls retry!";
        }
    }

    private static Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the application context in the static field shared by every instance, then sets
     * chineseLocale when the locale's language code contains zh or cn. For example, zh gives true
     * and en gives false. A null context changes nothing. If reading the locale throws, appContext
     * is already set and chineseLocale keeps its previous value.
     */
    private void initContext(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            appContext = ctx.getApplicationContext();
            String lan = ctx.getResources().getConfiguration().locale.getLanguage();
            if (lan != null) {
                if (lan.indexOf("zh") >= 0 || lan.indexOf("cn") >= 0) {
                    chineseLocale = true;
                } else {
                    chineseLocale = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between a network message and a server-code message. A missing or negative retcode
     * counts as a network failure: a non-negative retcodeNet is shown as httpCode=N, otherwise the
     * exp text is appended. For example, retcodeNet 502 gives Network exception ! httpCode=502 in
     * English. Other codes go to errorMessageForCode.
     */
    private String buildErrorMessage(JSONObject json) {
        try {
            int retcode = json.optInt("retcode", -1);
            if (retcode < 0) {//network exp
                retcode = json.optInt("retcodeNet", -1);
                String errDesc = retcode < 0 ? json.optString("exp") : ("httpCode=" + retcode);
                // This prefix uses chineseLocale only and never the string resources, even when
                // appContext is set.
                return (chineseLocale ? "网络请求时异常！ " : "Network exception ! ") + errDesc;
            } else {
                return errorMessageForCode(retcode);
            }
        } catch (Exception e) {
            Log.w(tag, "" + e.toString());
        }
        // Reached only when something above throws.
        return defaultErrorMessage();
    }

    /**
     * 解析设备收费list
     */
    public final ParseResult parseChargeDevs(String jsonStr) {
        // Lists the device charge plans of a 200 response. Elements without chargeId are skipped.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jchargeDevs = json.optJSONArray("result");
                if (jchargeDevs != null) {
                    List<ChargeInfoDev> chargeDevs = new ArrayList<ChargeInfoDev>();

                    for (int i = 0; i < jchargeDevs.length(); i++) {
                        // getJSONObject throws on a non-object element, which abandons the whole
                        // list, while an object without chargeId is only skipped.
                        JSONObject jchargeDev = jchargeDevs.getJSONObject(i);
                        if (jchargeDev != null && jchargeDev.has("chargeId")) {
                            ChargeInfoDev chargeDev = new ChargeInfoDev();
                            chargeDev.jsonDetail = jchargeDev.toString();
                            String chargeId = jchargeDev.optString("chargeId", "");
                            int devTypeId = jchargeDev.optInt("devTypeId");
                            int chargeMark = jchargeDev.optInt("chargeMark");
                            // Here the active time comes from activeTime, unlike parseChargeInfo,
                            // which reads period.
                            int activeTime = jchargeDev.optInt("activeTime");
                            int price = jchargeDev.optInt("price");
                            int saveTime = jchargeDev.optInt("saveTime");
                            String discountInfo = jchargeDev.optString("discountInfo", "");
                            chargeDev.setChargeId(chargeId);
                            chargeDev.setDevTypeId(devTypeId);
                            chargeDev.setChargeMark(chargeMark);
                            chargeDev.setActiveTime(activeTime);
                            chargeDev.setPrice(price);
                            chargeDev.setSaveTime(saveTime);
                            chargeDev.setDiscountInfo(discountInfo);
                            chargeDevs.add(chargeDev);
                        }
                    }
                    // Set only after the loop, so a failure on any element leaves payload null.
                    ret.payload = chargeDevs;
                }

            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析短信收费list
     */
    public final ParseResult parseChargeSms(String jsonStr) {
        // Lists the SMS charge plans of a 200 response with the same rules as parseChargeDevs: a
        // non-object element aborts, and an entry without chargeId is skipped.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jchargeSmss = json.optJSONArray("result");
                if (jchargeSmss != null) {
                    List<ChargeInfoSMS> chargeSmss = new ArrayList<ChargeInfoSMS>();

                    for (int i = 0; i < jchargeSmss.length(); i++) {
                        JSONObject jchargeSms = jchargeSmss.getJSONObject(i);
                        if (jchargeSms != null && jchargeSms.has("chargeId")) {
                            ChargeInfoSMS chargeSms = new ChargeInfoSMS();
                            chargeSms.jsonDetail = jchargeSms.toString();
                            String chargeId = jchargeSms.optString("chargeId", "");
                            // As in parseSmsChargeInfo, the SMS count comes from the bars key.
                            int smsCount = jchargeSms.optInt("bars");
                            int price = jchargeSms.optInt("price");
                            String discountInfo = jchargeSms.optString("discountInfo", "");
                            chargeSms.setChargeId(chargeId);
                            chargeSms.setSmsCount(smsCount);
                            chargeSms.setPrice(price);
                            chargeSms.setDiscountInfo(discountInfo);
                            chargeSmss.add(chargeSms);
                        }
                    }
                    ret.payload = chargeSmss;
                }

            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析用户套餐购买数据
     */
    public final ParseResult parsePurchases(String jsonStr) {
        // Collects the user's purchases of a 200 response into a map keyed by chargeMark, and that
        // map itself is the payload.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jPurchases = json.optJSONArray("result");
                if (jPurchases != null) {
                    // One purchase is kept per chargeMark: a later entry with the same mark
                    // replaces the earlier one, and entries without chargeMark all share key 0.
                    HashMap<Integer, ChargeDevPurchase> allPurchases = new HashMap<Integer, ChargeDevPurchase>();

                    for (int i = 0; i < jPurchases.length(); i++) {
                        // A non-object element makes getJSONObject throw and abandons the whole
                        // map.
                        JSONObject jPurchase = jPurchases.getJSONObject(i);
                        int chargeMark = jPurchase.optInt("chargeMark");
                        String keyhash = jPurchase.optString("keyhash");
                        ChargeDevPurchase chargePurchase = new ChargeDevPurchase();
                        chargePurchase.jsonDetail = jPurchase.toString();
                        chargePurchase.setKeyhash(keyhash);
                        chargePurchase.setChargeMark(chargeMark);
                        long expireTime = jPurchase.optLong("expireTime");
                        chargePurchase.setExpireTime(expireTime);
                        String email = jPurchase.optString("email");
                        chargePurchase.setEmail(email);
                        String details = jPurchase.optString("detail");
                        chargePurchase.setDetails(details);
                        chargePurchase.getDetails();
                        allPurchases.put(chargeMark, chargePurchase);
                    }
                    ret.payload = allPurchases;
                }

            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析设备属性收费订单
     */
    public final ParseResult parseChargeOrder(String jsonStr) {
        // Copies the order fields of a 200 response into a ChargeOrderInfo. The keys are read in
        // snake_case exactly as the server sends them.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                ChargeOrderInfo chargeOrderInfo = new ChargeOrderInfo();
                chargeOrderInfo.jsonDetail = json.toString();
                String return_code = json.optString("return_code");
                String result_code = json.optString("result_code");
                String prepay_id = json.optString("prepay_id");
                String nonce_str = json.optString("nonce_str");
                // trade_type defaults to APP when absent, and the other string fields default to
                // empty.
                String trade_type = json.optString("trade_type", "APP");
                long timestamp = json.optLong("timestamp");
                String sign = json.optString("sign");
                String mch_id = json.optString("mch_id");
                String appid = json.optString("appid");
                chargeOrderInfo.setAppid(appid);
                chargeOrderInfo.setMchId(mch_id);
                chargeOrderInfo.setNonceStr(nonce_str);
                chargeOrderInfo.setPrepayId(prepay_id);
                chargeOrderInfo.setResultCode(result_code);
                chargeOrderInfo.setReturnCode(return_code);
                chargeOrderInfo.setSign(sign);
                chargeOrderInfo.setTimestamp(timestamp);
                chargeOrderInfo.setTradeType(trade_type);
                ret.payload = chargeOrderInfo;
            }

        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析消息中心，消息类型
     */
    public final ParseResult parseMessageTypes(String jsonStr) {
        // Lists message types from msgTypeList of a 200 response. Entries without type_id are
        // skipped, and a non-object element aborts the list.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jTypes = json.optJSONArray("msgTypeList");
                if (jTypes != null) {
                    List<MessageType> msgTypes = new ArrayList<MessageType>();

                    for (int i = 0; i < jTypes.length(); i++) {
                        JSONObject jType = jTypes.getJSONObject(i);
                        if (jType != null && jType.has("type_id")) {
                            MessageType msgType = new MessageType();
                            msgType.jsonDetail = jType.toString();
                            // type_id defaults to 0 and type_name to an empty string.
                            int typeId = jType.optInt("type_id", 0);
                            String typeName = jType.optString("type_name", "");
                            msgType.setId(typeId);
                            msgType.setName(typeName);
                            msgTypes.add(msgType);
                        }
                    }
                    ret.payload = msgTypes;
                }

            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析消息中心的消息及删除记录
     */
    public final ParseResult parseMessageCenter(String jsonStr) {
        // Reads the message center: messages and deletion records come back together in one map
        // payload.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                // The map gets msgList and deleteList only when the matching array exists, so a
                // 200 response with neither yields an empty map.
                HashMap<String, Object> messages = new HashMap<String, Object>();

                JSONArray jMessags = json.optJSONArray("msgList");
                if (jMessags != null) {
                    List<MessageCenterMsg> msgs = new ArrayList<MessageCenterMsg>();
                    for (int i = 0; i < jMessags.length(); i++) {
                        JSONObject jMsg = jMessags.getJSONObject(i);
                        // Messages without newstime are skipped, and a non-object element makes
                        // getJSONObject throw, which discards the whole map.
                        if (jMsg != null && jMsg.has("newstime")) {
                            MessageCenterMsg msg = new MessageCenterMsg();
                            msg.jsonDetail = jMsg.toString();
                            String title = jMsg.optString("title", "");
                            String content = jMsg.optString("content", "");
                            long newstime = jMsg.optLong("newstime", 0L);
                            long start_time = jMsg.optLong("start_time", 0L);
                            long expire_time = jMsg.optLong("expire_time", 0L);
                            int mtypeId = jMsg.optInt("message_type_id", 0);

                            msg.setTitle(title);
                            msg.setContent(content);
                            msg.setNewstime(newstime);
                            msg.setStartTime(start_time);
                            msg.setExpireTime(expire_time);
                            msg.setMessageTypeId(mtypeId);
                            msgs.add(msg);
                        }
                    }
                    messages.put("msgList", msgs);

                }
                JSONArray jMsgDeletes = json.optJSONArray("deleteList");
                if (jMsgDeletes != null) {
                    List<MessageCenterMsgDelete> msgdeletes = new ArrayList<MessageCenterMsgDelete>();
                    for (int i = 0; i < jMsgDeletes.length(); i++) {
                        JSONObject jMsgDelete = jMsgDeletes.getJSONObject(i);
                        // Deletion records also need newstime. isdelete and message_type_id
                        // default to 0.
                        if (jMsgDelete != null && jMsgDelete.has("newstime")) {
                            MessageCenterMsgDelete msgdelete = new MessageCenterMsgDelete();
                            msgdelete.jsonDetail = jMsgDelete.toString();
                            long newstime = jMsgDelete.optLong("newstime", 0L);
                            int mtypeId = jMsgDelete.optInt("message_type_id", 0);
                            int typeDel = jMsgDelete.optInt("isdelete", 0);

                            msgdelete.setNewstime(newstime);
                            msgdelete.setMessageTypeId(mtypeId);
                            msgdelete.setIsDelete(typeDel);
                            msgdeletes.add(msgdelete);
                        }
                    }
                    messages.put("deleteList", msgdeletes);
                }

                ret.payload = messages;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }


    /**
     * 解析场景信息
     */
    public final ParseResult parseScenes(String jsonStr) {
        // Builds one DeviceSceneInfo with its tasks from a 200 response. The scene-level type
        // decides which task class every entry becomes.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                DeviceSceneInfo scene = new DeviceSceneInfo();
                scene.jsonDetail = json.toString();
                String sceneId = json.optString("sceneId");
                String sceneName = json.optString("sceneName");
                long timestamp = json.optLong("timestamp", 0L);
                String remark = json.optString("remark");
                int sceneType = json.optInt("sceneType", 0);//empty is timedTask;
                scene.setSceneId(sceneId);
                scene.setType(sceneType);
                scene.setName(sceneName);
                scene.setTimestamp(timestamp);
                scene.setRemark(remark);

                JSONArray jTasks = json.optJSONArray("result");
                if (jTasks != null) {
                    List<SceneTaskBase> tasks = new ArrayList<SceneTaskBase>();

                    for (int i = 0; i < jTasks.length(); i++) {
                        JSONObject jTask = jTasks.optJSONObject(i);
                        if (jTask != null) {
                            // keyhash, attrName and remark are shared by all three task kinds, so
                            // they are read before the type is checked.
                            String keyhash = jTask.optString("keyhash");
                            String attrName = jTask.optString("attrName");
                            String taskRemark = jTask.optString("remark");
                            // A missing sceneType reads as 0, so entries become timed tasks. Type
                            // 1 gives linkages and type 2 gives control tasks. Any other type
                            // parses no tasks but still passes an empty list to addTasks.
                            if (sceneType == 0) {//timedTask
                                DeviceTimedTask task = new DeviceTimedTask();
                                task.jsonDetail = jTask.toString();
                                String timedTaskId = jTask.optString("timedTaskId");
                                String time = jTask.optString("time");
                                String repeat = jTask.optString("repeat");
                                String attrValue = jTask.optString("attrValue");
                                task.setTimedTaskId(timedTaskId);
                                task.setTime(time);
                                task.setRepeat(repeat);
                                task.setKeyhash(keyhash);
                                task.setAttrName(attrName);
                                task.setAttrValue(attrValue);
                                task.setRemark(taskRemark);
                                // Each task takes the scene's id from the top level, not a sceneId
                                // from the task object.
                                task.setSceneId(sceneId);

                                tasks.add(task);
                            } else if (sceneType == 1) {//linkage
                                DeviceLinkage linkage = new DeviceLinkage();
                                linkage.jsonDetail = jTask.toString();
                                String linkageId = jTask.optString("linkageId");
                                String timeLimit = jTask.optString("timeLimit");
                                String condition = jTask.optString("condition");
                                String keyhash2 = jTask.optString("keyhash2");
                                String attrName2 = jTask.optString("attrName2");
                                String attrValue2 = jTask.optString("attrValue2");
                                linkage.setLinkageId(linkageId);
                                linkage.setTimelimit(timeLimit);
                                linkage.setCondition(condition);
                                linkage.setKeyhash(keyhash);
                                linkage.setAttrName(attrName);
                                linkage.setKeyhash2(keyhash2);
                                linkage.setAttrName2(attrName2);
                                linkage.setAttrValue2(attrValue2);
                                linkage.setRemark(taskRemark);
                                linkage.setSceneId(sceneId);

                                tasks.add(linkage);
                            } else if (sceneType == 2) {//多控多
                                DeviceControlTask controlTask = new DeviceControlTask();
                                controlTask.jsonDetail = jTask.toString();

                                String multiControlId = jTask.optString("multiControlId");
                                String attrValue = jTask.optString("attrValue");
                                // interval defaults to 0 when missing or not numeric.
                                int taks_interval = jTask.optInt("interval");

                                controlTask.setControlTaskId(multiControlId);
                                controlTask.setKeyhash(keyhash);
                                controlTask.setAttrName(attrName);
                                controlTask.setAttrValue(attrValue);
                                controlTask.setRemark(taskRemark);
                                controlTask.setSceneId(sceneId);
                                controlTask.setInterval(taks_interval);
                                tasks.add(controlTask);
                            }
                        }
                    }
                    // addTasks is called only when result is an array. Otherwise the scene is
                    // returned without any addTasks call.
                    scene.addTasks(tasks);
                }
                ret.payload = scene;
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析场景列表
     */
    public final ParseResult parseSceneList(String jsonStr) {
        // Lists scene headers only: id, name, type, remark and timestamp. Tasks inside each scene
        // are not parsed here.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {

                JSONArray jTasks = json.optJSONArray("result");
                if (jTasks != null) {
                    List<DeviceSceneInfo> tasks = new ArrayList<DeviceSceneInfo>();
                    for (int i = 0; i < jTasks.length(); i++) {
                        JSONObject jScene = jTasks.optJSONObject(i);
                        if (jScene != null) {

                            DeviceSceneInfo scene = new DeviceSceneInfo();
                            scene.jsonDetail = jScene.toString();
                            String sceneId = jScene.optString("sceneId");
                            String sceneName = jScene.optString("sceneName");
                            long timestamp = jScene.optLong("timestamp");
                            String remark = jScene.optString("remark");
                            // A missing sceneType reads as 0 and a missing timestamp as 0.
                            int sceneType = jScene.optInt("sceneType");//if type of empty,is timedTask;
                            scene.setSceneId(sceneId);
                            scene.setName(sceneName);
                            scene.setType(sceneType);
                            scene.setRemark(remark);
                            scene.setTimestamp(timestamp);
                            tasks.add(scene);
                        }
                    }
                    // A missing result array leaves payload null, while an empty one gives an
                    // empty list.
                    ret.payload = tasks;
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析控制任务结果列表
     */
    public final ParseResult parseControlTaskRets(String jsonStr) {
        // Lists per-device results of a control task, each with its own retcode and a message text
        // for it.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {

                JSONArray jTasks = json.optJSONArray("result");
                if (jTasks != null) {
                    List<DeviceControlTaskRetOB> tasks = new ArrayList<DeviceControlTaskRetOB>();
                    for (int i = 0; i < jTasks.length(); i++) {
                        JSONObject jTask = jTasks.optJSONObject(i);
                        if (jTask != null) {
                            DeviceControlTaskRetOB task = new DeviceControlTaskRetOB();
                            String keyhash = jTask.optString("keyhash");
                            // Each entry's own retcode is turned into text by errorMessageForCode.
                            // For example, an entry with retcode 400 gets the device-doesn't-exist
                            // message, and an entry without retcode gets the generic failure text.
                            int dret = task.retcode = jTask.optInt("retcode");
                            task.keyhash = keyhash;
                            task.description = errorMessageForCode(dret);
                            task.jsonDetail = jTask.toString();
                            tasks.add(task);
                        }
                    }
                    ret.payload = tasks;
                }
            }
        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * json转换成Dev监听器
     */
    public final ParseResult parseDevCustomerTriggers(String oriKeyhash, String jsonStructStr) {
        // Lists custom triggers of one device. The device is given by the caller, not read from
        // the response.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jarray = json.optJSONArray("result");
                if (jarray != null) {
                    List<DevCustomerTrigger> devTriggers = new ArrayList<DevCustomerTrigger>();
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.optJSONObject(i);
                        if (jobj != null) {
                            DevCustomerTrigger trigger = new DevCustomerTrigger();
                            trigger.jsonDetail = jobj.toString();
                            String triggerId = jobj.optString("triggerId");
                            String condition = jobj.optString("condition");
                            String attrName = jobj.optString("attrName");
                            // status defaults to false when missing.
                            boolean status = jobj.optBoolean("status");
                            String remark = jobj.optString("remark");
                            String timeLimit = jobj.optString("timeLimit");
                            trigger.setTriggerId(triggerId);
                            trigger.setAttrName(attrName);
                            trigger.setCondition(condition);
                            trigger.setStatus(status);
                            trigger.setRemark(remark);
                            trigger.setTimelimit(timeLimit);
                            // Every trigger gets oriKeyhash, so the caller must pass the device
                            // the request was made for.
                            trigger.setKeyhash(oriKeyhash);
                            devTriggers.add(trigger);
                        }
                    }
                    ret.payload = devTriggers;
                }
            }

        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * json转换成Trigger
     */
    public final ParseResult parseTriggers(String jsonStructStr) {
        // Lists device-type triggers from the result array of a 200 response, in response order.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jarray = json.optJSONArray("result");
                if (jarray != null) {
                    List<DevTrigger> triggers = new ArrayList<DevTrigger>();
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.optJSONObject(i);
                        if (jobj != null) {
                            DevTrigger trigger = new DevTrigger();
                            trigger.jsonDetail = jobj.toString();
                            String triggerId = jobj.optString("triggerId");
                            // devTypeId is read as a string here, while the device and charge
                            // parsers read it as an int.
                            String devTypeId = jobj.optString("devTypeId");
                            String attrName = jobj.optString("attrName");
                            boolean isPush = jobj.optBoolean("isPush");
                            boolean isSave = jobj.optBoolean("isSave");
                            boolean isCapture = jobj.optBoolean("isCapture");
                            // saveTime defaults to 0, and the three flags default to false.
                            int saveTime = jobj.optInt("saveTime");
                            String type = jobj.optString("type");
                            String relatedUserType = jobj.optString("relatedUserType");
                            trigger.setTriggerId(triggerId);
                            trigger.setDevTypeId(devTypeId);
                            trigger.setAttrName(attrName);
                            trigger.setPush(isPush);
                            trigger.setSave(isSave);
                            trigger.setCapture(isCapture);
                            trigger.setSaveTime(saveTime);
                            trigger.setType(type);
                            trigger.setRelatedUserType(relatedUserType);
                            triggers.add(trigger);
                        }
                    }
                    ret.payload = triggers;
                }
            }

        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * json转换成属性操作列表
     */
    public final ParseResult parseOperations(String jsonStructStr) {
        // Lists attribute operations from the result array of a 200 response. Each entry keeps its
        // full JSON in jsonDetail.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jarray = json.optJSONArray("result");
                if (jarray != null) {
                    List<DevAttrOperation> triggers = new ArrayList<DevAttrOperation>();
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.optJSONObject(i);
                        if (jobj != null) {
                            String operId = jobj.optString("operId");
                            String operation = jobj.optString("operation");
                            String attrName = jobj.optString("attrName");
                            String attrValue = jobj.optString("attrValue");
                            DevAttrOperation operate = new DevAttrOperation();
                            operate.jsonDetail = jobj.toString();
                            operate.setOperId(operId);
                            operate.setAttrName(attrName);
                            operate.setAttrValue(attrValue);
                            operate.setOperation(operation);
                            triggers.add(operate);
                        }
                    }
                    ret.payload = triggers;
                }
            }

        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * json转换成定时任务列表
     */
    public final ParseResult parseTimedTasks(String oriKeyhash, String jsonStructStr) {
        // Lists one device's timed tasks. The keyhash comes from the caller, and sceneId comes
        // from each entry.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStructStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jarray = json.optJSONArray("result");
                if (jarray != null) {
                    List<DeviceTimedTask> tasks = new ArrayList<DeviceTimedTask>();
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.optJSONObject(i);
                        if (jobj != null) {
                            String attrName = jobj.optString("attrName");
                            String remark = jobj.optString("remark");
                            DeviceTimedTask task = new DeviceTimedTask();
                            task.jsonDetail = jobj.toString();
                            String timedTaskId = jobj.optString("timedTaskId");
                            String time = jobj.optString("time");
                            String repeat = jobj.optString("repeat");
                            String attrValue = jobj.optString("attrValue");
                            String sceneId = jobj.optString("sceneId");
                            task.setTimedTaskId(timedTaskId);
                            task.setTime(time);
                            task.setRepeat(repeat);
                            // Every task gets oriKeyhash, regardless of any keyhash field inside
                            // the entry.
                            task.setKeyhash(oriKeyhash);
                            task.setAttrName(attrName);
                            task.setAttrValue(attrValue);
                            task.setRemark(remark);
                            task.setSceneId(sceneId);
                            tasks.add(task);
                        }
                    }
                    ret.payload = tasks;
                }
            }

        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 获取场景控制任务
     */
    public final ParseResult parseControlTasks(String oriSceneId, String jsonStr) {
        // Lists a scene's control tasks, filling in the scene id from the caller when an entry
        // lacks one.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jarray = json.optJSONArray("result");
                if (jarray != null) {
                    List<DeviceControlTask> tasks = new ArrayList<DeviceControlTask>();
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.optJSONObject(i);
                        if (jobj != null) {
                            DeviceControlTask task = new DeviceControlTask();
                            task.jsonDetail = jobj.toString();
                            String multiControlId = jobj.optString("multiControlId");
                            String keyhash = jobj.optString("keyhash");
                            String attrName = jobj.optString("attrName");
                            String attrValue = jobj.optString("attrValue");
                            String sceneId = jobj.optString("sceneId");
                            int interval = jobj.optInt("interval");
                            // An empty or missing sceneId takes oriSceneId when that is non-null.
                            // For example, an entry without sceneId and oriSceneId s1 gives s1. If
                            // both are absent, the empty string stays.
                            if ((sceneId == null || sceneId.length() == 0) && oriSceneId != null) {
                                sceneId = oriSceneId;
                            }
                            String remark = jobj.optString("remark");
                            task.setControlTaskId(multiControlId);
                            task.setKeyhash(keyhash);
                            task.setAttrName(attrName);
                            task.setAttrValue(attrValue);
                            task.setRemark(remark);
                            task.setSceneId(sceneId);
                            task.setInterval(interval);
                            tasks.add(task);
                        }
                    }
                    ret.payload = tasks;
                }
            }

        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 获取设备联动列表
     */
    public final ParseResult parseLinkages(String jsonStr) {
        // Lists device linkages from the result array of a 200 response. Each linkage's sceneId
        // comes from its own entry.
        ParseResult ret = new ParseResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret.retCode = json.optInt("retcode");
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                JSONArray jlinkages = json.optJSONArray("result");
                if (jlinkages != null) {
                    List<DeviceLinkage> linkages = new ArrayList<DeviceLinkage>();
                    for (int i = 0; i < jlinkages.length(); i++) {
                        JSONObject jobj = jlinkages.optJSONObject(i);
                        if (jobj != null) {
                            DeviceLinkage linkage = new DeviceLinkage();
                            linkage.jsonDetail = jobj.toString();
                            String linkageId = jobj.optString("linkageId");
                            String timeLimit = jobj.optString("timeLimit");
                            String keyhash = jobj.optString("keyhash");
                            String attrName = jobj.optString("attrName");
                            String condition = jobj.optString("condition");
                            String keyhash2 = jobj.optString("keyhash2");
                            String attrName2 = jobj.optString("attrName2");
                            String attrValue2 = jobj.optString("attrValue2");
                            String sceneId = jobj.optString("sceneId");
                            String remark = jobj.optString("remark");
                            linkage.setLinkageId(linkageId);
                            linkage.setTimelimit(timeLimit);
                            linkage.setCondition(condition);
                            linkage.setKeyhash(keyhash);
                            linkage.setAttrName(attrName);
                            linkage.setKeyhash2(keyhash2);
                            linkage.setAttrName2(attrName2);
                            linkage.setAttrValue2(attrValue2);
                            linkage.setRemark(remark);
                            linkage.setSceneId(sceneId);
                            linkages.add(linkage);
                        }
                    }
                    ret.payload = linkages;
                }
            }

        } catch (Exception e) {
            Log.w(JsonResultParser.this.tag, "" + e.toString());
        }
        return ret;
    }

    /**
     * 解析httpdns
     */
    public final ParseResult parseDnsResponse(String oriAppid, boolean isHttp, String jsonStr) {
        // Parses an HTTP DNS response in one of several shapes into a list of HttpDNSInfo, one per
        // version object found.
        ParseResult ret = new ParseResult();
        String jsonStructStr = jsonStr;
        try {
            // Quick rejection before parsing: a null string, or one lacking either brace, returns
            // with retCode 0, errorMessage null and no payload.
            if (jsonStructStr == null || !jsonStructStr.contains("{") || !jsonStructStr.contains("}")) {
                Log.w(JsonResultParser.this.tag, "dns parse.exp(invalid jsonStr)=" + jsonStructStr);
                return ret;
            }
            JSONObject json = new JSONObject(jsonStr);
            boolean isNewVers = false;
            // Three shapes are recognised. A code field marks the newer format. result together
            // with retcode also counts as newer. Otherwise retcode is read plainly and the body
            // itself is the data.
            if (json.has("code")) {
                int code = json.optInt("code");
                ret.retCode = code;
                isNewVers = true;
            } else if (json.has("result") && json.has("retcode")) {
                int code = json.optInt("retcode");
                ret.retCode = code;
                isNewVers = true;
            } else {
                ret.retCode = json.optInt("retcode");
            }
            String exp = json.optString("err", "");
            // An err text mentioning invalid hexadecimal is mapped to 1471 in both retCode and the
            // JSON, so buildErrorMessage reports the DNSKey-invalid message. optInt reads the
            // numeric string stored there.
            if (exp.contains("invalid hexadecimal")) {
                ret.retCode = 1471;
                json.put("retcode", "1471");
            }
            ret.errorMessage = buildErrorMessage(json);
            if (ret.retCode == 200) {
                // A 200 body with at most one key, such as one holding only retcode, carries no
                // DNS data and returns with payload null.
                if (json.length() <= 1) {
                    return ret;
                }
                JSONObject data = json;
                JSONArray array = null;
                // In the newer formats the data sits under data or result. result may be a string
                // that is parsed again, as an array when its first non-blank character is an
                // opening bracket, or as one object otherwise. It may also already be an object or
                // array. A body with neither key returns without payload.
                if (isNewVers) {
                    if (json.has("data")) {
                        // If data is not an object, data becomes null, and the payload ends up as
                        // an empty list.
                        data = json.optJSONObject("data");
                    } else if (json.has("result")) {
                        Object result = json.opt("result");
                        if (result instanceof String) {
                            if (((String) result).trim().indexOf("[") == 0) {
                                array = new JSONArray((String) result);
                            } else {
                                data = new JSONObject((String) result);
                            }
                        } else if (result instanceof JSONObject) {
                            data = json.optJSONObject("result");
                        } else if (result instanceof JSONArray) {
                            array = json.optJSONArray("result");
                        }
                    } else {
                        return ret;
                    }
                }
                // For a single data object, the caller's appid is the fallback only when isHttp is
                // false. Array entries never get a fallback and depend on their own appId field.
                String inAppId = isHttp ? null : oriAppid;
                List<HttpDNSInfo> httpdnss = new ArrayList<HttpDNSInfo>();
                if (array != null) {
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jdata = array.getJSONObject(i);
                        // Each array element is parsed as its own entry. A non-object element
                        // makes getJSONObject throw and discards the whole list.
                        parseHttpDnsEntry(null, httpdnss, jdata);
                    }
                } else if (data != null) {
                    parseHttpDnsEntry(inAppId, httpdnss, data);
                }
                // payload is a list even when nothing was parsed, for example from an empty array.
                ret.payload = httpdnss;
            }
        } catch (Exception e) {
            // If the failure happens before buildErrorMessage has run, the exception text becomes
            // the error message.
            if (ret.errorMessage == null) {
                ret.errorMessage = e.toString();
            }
            Log.w(JsonResultParser.this.tag, "dns parse.err=" + e.toString());
        }
        return ret;
    }

    /**
     * Builds one HttpDNSInfo for a version key. refreshTime defaults to 0. Each servers element
     * becomes a ServerInfo, or a ServerInfoRNUpdate when it has appUpdateAddr. Servers without a
     * usable host are left out. setServers is called only when servers is a non-empty array, so
     * otherwise the servers stay unset.
     */
    private HttpDNSInfo parseHttpDnsInfo(String version, JSONObject jhttpdns, String oriAppId) throws JSONException {
        HttpDNSInfo httpdns = new HttpDNSInfo();
        long refreshT = jhttpdns.optLong("refreshTime");
        httpdns.setRefreshTime(refreshT);
        httpdns.setVersion(version);
        JSONArray jarray = jhttpdns.optJSONArray("servers");
        if (jarray != null && jarray.length() > 0) {
            int len = jarray.length();
            List<HttpDNSInfo.ServerInfo> servers = new ArrayList<HttpDNSInfo.ServerInfo>();
            HttpDNSInfo.ServerInfo server;
            for (int i = 0; i < len; i++) {
                // A non-object server element makes getJSONObject throw, which discards this
                // version and the rest of the response.
                JSONObject jserver = jarray.getJSONObject(i);
                if (!jserver.has("appUpdateAddr")) {
                    // ServerInfo is an inner class of HttpDNSInfo, so each server is created
                    // through this httpdns instance.
                    server = httpdns.new ServerInfo();
                } else {
                    server = httpdns.new ServerInfoRNUpdate();
                }
                server.jsonDetail = jserver.toString();
                // Id is tried before id, and tenantId defaults to 0.
                int id = jserver.optInt("Id", jserver.optInt("id"));
                int tenantId = jserver.optInt("tenantId");
                // The xot key feeds setXot. zotDomain is preferred over zotHost, and fotaAddr is
                // stored as given.
                String zot = jserver.optString("xot");
                String zotHost = jserver.optString("zotDomain", jserver.optString("zotHost"));
                String fota = jserver.optString("fotaAddr");

                server.setId(id);
                server.setTenantId(tenantId);
                server.setXot(zot);
                server.setZotDomain(zotHost);
                server.setFotaAddr(fota);
                if (server instanceof HttpDNSInfo.ServerInfoRNUpdate) {
                    HttpDNSInfo.ServerInfoRNUpdate serverUpdate = (HttpDNSInfo.ServerInfoRNUpdate) server;

                    String appUpdateAddr = jserver.optString("appUpdateAddr");
                    serverUpdate.setAppUpdateAddr(appUpdateAddr);
                }

                // Every server gets the appId resolved by parseHttpDnsEntry, which is null when
                // neither the entry nor the caller supplied one.
                server.setAppId(oriAppId);
                Object zotIpObj = null;
                // zotIp wins over zotIps when both exist. A string is stored as is, an array is
                // joined, and any other type leaves the ip unset.
                if (jserver.has("zotIp")) {
                    zotIpObj = jserver.opt("zotIp");
                } else if (jserver.has("zotIps")) {
                    zotIpObj = jserver.opt("zotIps");
                }
                if (zotIpObj != null) {
                    if (zotIpObj instanceof String) {
                        server.setZotIp((String) zotIpObj);
                    } else if (zotIpObj instanceof JSONArray) {
                        // join the ip list with ';'
                        JSONArray zotIps = (JSONArray) zotIpObj;
                        int ipsize = zotIps.length();
                        String zotip = ipsize <= 0 ? "" : zotIps.optString(0);
                        try {
                            if (ipsize > 1) {
                                for (int j = 1; j < ipsize; j++) {
                                    String ip = zotIps.optString(j);
                                    zotip += ";" + ip;
                                }
                            }
                            server.setZotIp(zotip);
                        } catch (Exception e) {
                            Log.w(JsonResultParser.this.tag, "parse zotIps exp:" + e);
                        }
                    }
                }
                // The host is the first non-empty value of zot domain, xot and zot ip, in that
                // order. For example, an empty domain, an empty xot and ip a;b gives a;b, which
                // the next step trims to a.
                String FIFTH_INTERFACE = server.getZotDomain() != null && server.getZotDomain().length() > 0 ? server.getZotDomain()
                        : (server.getXot() != null && server.getXot().length() > 0 ? server.getXot() : server.getZotIp());
                if (FIFTH_INTERFACE != null) {
                    // Only the part before the first semicolon is kept, so a joined ip list gives
                    // its first address as the host.
                    if (FIFTH_INTERFACE.contains(";")) {
                        String replaceZotPortalIp = FIFTH_INTERFACE.split(";")[0];
                        FIFTH_INTERFACE = replaceZotPortalIp;
                    }
                    // only servers with a usable host are kept; missing host fields are filled with it
                    if (FIFTH_INTERFACE.contains(".")) {
                        // Each host field without a dot is overwritten with the chosen host. For
                        // example, an empty xot next to domain h.example becomes h.example.
                        if (server.getXot() == null || !server.getXot().contains(".")) {
                            server.setXot(FIFTH_INTERFACE);
                        }
                        if (server.getZotDomain() == null || !server.getZotDomain().contains(".")) {
                            server.setZotDomain(FIFTH_INTERFACE);
                        }
                        if (server.getZotIp() == null || !server.getZotIp().contains(".")) {
                            server.setZotIp(FIFTH_INTERFACE);
                        }
                        // Display names come from serverName, or from name when serverName is
                        // absent. A value that is not a JSONObject makes the cast throw; the
                        // exception is printed and this server gets no names.
                        Object serNames = jserver.opt("serverName");
                        JSONObject jServerNames = null;
                        try {
                            if (serNames != null) {
                                jServerNames = (JSONObject) serNames;
                            }
                            if (jServerNames == null) {
                                if (jserver.has("name")) {
                                    serNames = jserver.opt("name");
                                    if (serNames != null) {
                                        jServerNames = (JSONObject) serNames;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (jServerNames != null && jServerNames.length() > 0) {
                            // Names are copied as strings into a new map with the same keys as the
                            // JSON object.
                            HashMap<String, String> serverNames = new HashMap<String, String>();
                            Iterator<String> keys = jServerNames.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String val = jServerNames.optString(key);
                                serverNames.put(key, val);
                            }
                            server.setServerNames(serverNames);
                        }
                        // Servers are added only inside the dot check, so a server whose chosen
                        // host has no dot is dropped silently.
                        servers.add(server);
                    }
                }
            }
            httpdns.setServers(servers);
        }
        return httpdns;
    }

    /**
     * Scans one data object: every key whose value is a JSON object is treated as a version and
     * passed to parseHttpDnsInfo. Other values, such as appId or retcode, are skipped. appId from
     * the object is used for all its servers, falling back to oriAppId. Versions are appended to
     * httpdnss in the object's key order.
     */
    private void parseHttpDnsEntry(String oriAppId, List<HttpDNSInfo> httpdnss, JSONObject jdata) throws JSONException {
        Iterator<String> keys = jdata.keys();
        if (jdata == null) {
            return;
        }
        String appId = jdata.optString("appId", oriAppId);
        while (keys.hasNext()) {
            String key = keys.next();
            if ("retcode".equals(key)) {
                continue;
            }
            Object valObj = jdata.opt(key);//vers
            if (valObj != null && valObj instanceof JSONObject) {
                JSONObject jhttpdns = jdata.optJSONObject(key);
                if (jhttpdns != null) {
                    // A key without a v in either case gets v in front, and 0.0.0 becomes a bare
                    // v. For example, 1.2 becomes v1.2 and V3 stays V3.
                    if (!key.toLowerCase().contains("v")) {
                        if ("0.0.0".equals(key)) {
                            key = "v";
                        } else {
                            key = "v" + key;
                        }
                    }
                    HttpDNSInfo dns = parseHttpDnsInfo(key, jhttpdns, appId);
                    httpdnss.add(dns);
                }
            }
        }
    }

    /**
     * Holder returned by every parse method. retCode starts at 0, and errorMessage and payload
     * start as null until a parser fills them. payload's type depends on the parser: a List, a
     * HashMap, an entity, a String or a JSONObject, so callers cast it to what that parser sets.
     * Being an inner class, each instance belongs to a JsonResultParser.
     */
    public final class ParseResult {
        public String errorMessage;
        public int retCode;
        public Object payload;

        @Override
        public final String toString() {
            // Prints only retcode and payload, without errorMessage. For example, a result with
            // nothing parsed prints retcode=200 null.
            return "retcode=" + retCode + " " + payload;
        }
    }
}
