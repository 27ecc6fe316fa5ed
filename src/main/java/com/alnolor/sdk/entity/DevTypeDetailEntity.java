/*
 * Holds a device type's attribute metadata, built from JSON with org.json opt getters, so a
 * missing key reads as 0, false or an empty string. A DevAttrDetail is built from one attribute
 * object: it copies the flat fields and builds a DevAttrTrigger when "trigger" is an object. When
 * "explainInfo" is present it calls parseWithJsonExplainInfo. That method fills a
 * DevAttrExplainInfo with push flags and an explain detail. Each entry of that detail is typed by
 * isIntVs as an int range or a string map, and several entries are grouped in an
 * ItemExplainAttrValueOfStrsContact. The toString methods print nested objects through their own
 * toString.
 */
package com.alnolor.sdk.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备类型详情
 */

public class DevTypeDetailEntity {
    //设备类型id
    public int devTypeId;
    /**
     * Attribute details keyed by a string; nothing in this class fills the map.
     */
    public HashMap<String,DevAttrDetail> attrs;

    /**
     * 触发
     */
    public static class DevAttrTrigger {
        /**
         * 是否上报
         */
        public int save = 0;

        /**
         * 关联用户类型
         */
        public int relatedUserType = 1;

        /**
         * 触发类型
         */
        public int type = 0;
        /**
         * 是否截图
         */
        public boolean isCapture = false;
        /**
         * 推送
         */
        public boolean push;

        /**
         * Used when a DevAttrDetail prints its trigger field.
         */
        @Override
        public String toString() {
            return "DevAttrTrigger{" +
                    "save=" + save +
                    ", relatedUserType=" + relatedUserType +
                    ", type=" + type +
                    ", isCapture=" + isCapture +
                    ", push=" + push +
                    '}';
        }
    }

    /**
     * 推送平台
     */
    public static class ExplainPushPlatform {
        //手机端推送
        public boolean phonePush;
        //手机端推送收费
        public boolean phoneCharge;
        //短信推送
        public boolean smsPush;
        //短信推送收费
        public boolean smsCharge;
        //邮箱推送
        public boolean emailPush;
        //微信公众号推送
        public boolean wechatPublicPush;
        //站内信推送
        public boolean msgPush;

        /**
         * Used when DevAttrExplainInfo prints its pushPlatform field.
         */
        @Override
        public String toString() {
            return "ExplainPushPlatform{" +
                    "phonePush=" + phonePush +
                    ", phoneCharge=" + phoneCharge +
                    ", smsPush=" + smsPush +
                    ", smsCharge=" + smsCharge +
                    ", emailPush=" + emailPush +
                    ", wechatPublicPush=" + wechatPublicPush +
                    ", msgPush=" + msgPush +
                    '}';
        }
    }

    /**
     * 属性示列和触发说明包括解释说明
     */
    public static class DevAttrExplainInfo {
        //concats为拼接标志，值为1、2。为1，说明使用;拼接，如三色灯属性说明；2，使用\n拼接。为空时默认为1
        public int concats;
        //属性说明、请参考
        public String remark;
        //格式说明、请参考
        public String formatDesc;
        //触发且推送说明、请参考
        public String triggerRemark;
        //qos说明、请参考
        public String qosRemark;
        //推送平台
        public ExplainPushPlatform pushPlatform;
        //说明项，当拼接标志为2时，用于显示说明项(参数说明，参数范围)说明部分
        public ItemExplainAttrValue explainDetail;


        /**
         * Prints pushPlatform and explainDetail through their own toString, or null when they are
         * unset.
         */
        @Override
        public String toString() {
            return "DevAttrExplainInfo{" +
                    "concats=" + concats +
                    ", remark='" + remark + '\'' +
                    ", formatDesc='" + formatDesc + '\'' +
                    ", triggerRemark='" + triggerRemark + '\'' +
                    ", pushPlatform=" + pushPlatform +
                    ", qosRemark='" + qosRemark + '\'' +
                    ", explainDetail=" + explainDetail +
                    '}';
        }
    }

    /**
     * 属性细节
     */

    public static class DevAttrDetail {
        //id
        public String id;
        //设备属性名称
        public String name;
        //数据类型 1:Bool 2：String 3；二进制数据 4：Int 5：Long(未使用) 6：Real (实型) 7：JSONObject(未使用)
        public int type = 2;
        //所属类型id
        public int devTypeId;
        //qos
        public int qos;
        //权限（控制权限：0x04，读权限： 0x30，写权限：0x01）
        public int authority;
        //私有类型：0：正式私有属性，可以提供给第三方发布
        public int diyType;
        //是否可以联动
        public boolean isLinkage = false;
        //是否用于发送到端点数据上
        public boolean toEndpoint = false;
        //是否可触发
        public boolean isTrigger = false;
        //数据触发
        public DevAttrTrigger trigger;
        //http push
        public String httpPush;
        //cbs push
        public boolean cbsPush;

        //是否用于统计实时数据
        public boolean isStatis = false;
        //是否全局落库
        public boolean isGlobal = false;

        //属性示列和触发说明包括解释说明
        public DevAttrExplainInfo explainInfo;

        /**
         * Raw source object kept as given; parseWithJsonExplainInfo may add an "explainInfo" entry
         * to it.
         */
        public JSONObject jsonObject;

        /**
         * A null argument returns at once, leaving every field at its declared default, for
         * example type 2 and trigger null.
         */
        public DevAttrDetail(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            this.jsonObject = jsonObject;
            this.name = jsonObject.optString("name");
            this.id = jsonObject.optString("id");
            // optInt gives 0 for a missing key, so a parsed object without "type" ends with type
            // 0, not the default 2.
            this.type = jsonObject.optInt("type");
            this.devTypeId = jsonObject.optInt("devTypeId");
            this.qos = jsonObject.optInt("qos");
            this.authority = jsonObject.optInt("authority");
            this.diyType = jsonObject.optInt("diyType");
            this.isLinkage = jsonObject.optBoolean("isLinkage");
            this.toEndpoint = jsonObject.optBoolean("toEndpoint");
            this.isTrigger = jsonObject.optBoolean("isTrigger");
            this.cbsPush = jsonObject.optBoolean("cbsPush");
            this.httpPush = jsonObject.optString("httpPush");

            this.isStatis = jsonObject.optBoolean("isStatis");
            this.isGlobal = jsonObject.optBoolean("isGlobal");

            // trigger stays null unless "trigger" holds a JSON object; a string or number there is
            // ignored.
            JSONObject triggerObj = jsonObject.optJSONObject("trigger");
            if (triggerObj != null) {
                DevAttrTrigger trigger = new DevAttrTrigger();
                trigger.isCapture = triggerObj.optBoolean("isCapture");
                trigger.push = triggerObj.optBoolean("push");
                // A missing key reads as 0 here, replacing the DevAttrTrigger default of 1.
                trigger.relatedUserType = triggerObj.optInt("relatedUserType");
                trigger.save = triggerObj.optInt("save");
                trigger.type = triggerObj.optInt("type");

                this.trigger = trigger;
            }

            // Passes the whole attribute object; the method then reads the nested "explainInfo"
            // itself.
            if (jsonObject.has("explainInfo")) {
                parseWithJsonExplainInfo(jsonObject);
            }
        }

        /**
         * 是否是vs类型
         */
        public boolean isIntVs(JSONObject jsonObject) {
            // Example: {"values":{"min":0,"step":1}} is true, {"values":{"min":0,"max":10}} is
            // false because step is missing, and no "values" object is false.
            if (jsonObject == null) {
                return false;
            }
            //values对象包括min max step等
            JSONObject valuesObjs = jsonObject.optJSONObject("values");
            if (valuesObjs != null) {
                if ((valuesObjs.has("min") || valuesObjs.has("max")) && valuesObjs.has("step")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Builds a new DevAttrExplainInfo, stores it in explainInfo, replacing any earlier one,
         * and returns it; a null argument returns null and leaves explainInfo unchanged.
         */
        public DevAttrExplainInfo parseWithJsonExplainInfo(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            // If "explainInfo" holds something other than an object, parsing goes on over an empty
            // object, so every text field becomes an empty string.
            if (jsonObject.has("explainInfo")) {
                jsonObject = jsonObject.optJSONObject("explainInfo");
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                }
            } else if (this.jsonObject != null) {
                try {
                    this.jsonObject.put("explainInfo", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DevAttrExplainInfo baseInfo = new DevAttrExplainInfo();
            // Assigned before its fields are filled, so the returned object and the explainInfo
            // field are the same instance.
            explainInfo = baseInfo;

            // A missing "concats" is read as 0 by optInt.
            baseInfo.concats = jsonObject.optInt("concats");
            baseInfo.formatDesc = jsonObject.optString("formatDesc");
            baseInfo.triggerRemark = jsonObject.optString("triggerRemark");
            baseInfo.qosRemark = jsonObject.optString("qosRemark");
            baseInfo.remark = jsonObject.optString("remark");

            JSONObject pushObj = jsonObject.optJSONObject("pushPlatform");
            // This object is attached only when "pushPlatform" is an object; otherwise
            // baseInfo.pushPlatform stays null.
            ExplainPushPlatform pushPlatform = new ExplainPushPlatform();
            if (pushObj != null) {
                // Only an int value of 1 turns a flag on; 0 or a missing key leaves it false.
                pushPlatform.phonePush = pushObj.optInt("phonePush") == 1;
                pushPlatform.phoneCharge = pushObj.optInt("phoneCharge") == 1;
                pushPlatform.smsPush = pushObj.optInt("smsPush") == 1;
                pushPlatform.smsCharge = pushObj.optInt("smsCharge") == 1;
                pushPlatform.emailPush = pushObj.optInt("emailPush") == 1;
                pushPlatform.wechatPublicPush = pushObj.optInt("wechatPublicPush") == 1;
                pushPlatform.msgPush = pushObj.optInt("msgPush") == 1;
                baseInfo.pushPlatform = pushPlatform;
            }

            // An absent or empty "explains" array leaves explainDetail null.
            JSONArray explains = jsonObject.optJSONArray("explains");
            if (explains != null) {
                int length = explains.length();
                if (length > 0) {
                    ItemExplainAttrValueOfStrsContact itemExplainAttrValueOfStrsContact = null;
                    ItemExplainAttrValue ret = null;

                    // With two or more entries, the result is a contact wrapper holding every
                    // entry in order; with exactly one, that entry is the result itself.
                    if (length > 1) {
                        itemExplainAttrValueOfStrsContact = new ItemExplainAttrValueOfStrsContact();
                        ret = itemExplainAttrValueOfStrsContact;
                        itemExplainAttrValueOfStrsContact.explains = new ArrayList<>();
                    }

                    for (int i = 0; i < length; i++) {
                        // A non-object entry gives null here; isIntVs then returns false, and a
                        // null input returns the new ItemExplainAttrValueOfStr unchanged, so an
                        // empty string item is added.
                        JSONObject itemExplain = explains.optJSONObject(i);
                        ItemExplainAttrValue obj = null;
                        //有min或max且有step时为ItemExplainAttrValueOfInt，否则为ItemExplainAttrValueOfStr

                        if (isIntVs(itemExplain)) {
                            obj = new ItemExplainAttrValueOfInt().initWithJson(itemExplain);
                        } else {
                            obj = new ItemExplainAttrValueOfStr().initWithJson(itemExplain);
                        }
                        // Example: two entries, one with min, max and step and one with a values
                        // map, give a wrapper listing an ItemExplainAttrValueOfInt and then an
                        // ItemExplainAttrValueOfStr.
                        if (length > 1) {
                            itemExplainAttrValueOfStrsContact.explains.add(obj);
                        } else {
                            ret = obj;
                        }
                    }
                    baseInfo.explainDetail = ret;
                }
            }
            return explainInfo;
        }


        @Override
        public String toString() {
            return "DevAttrDetail{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", type=" + type +
                    ", devTypeId=" + devTypeId +
                    ", qos=" + qos +
                    ", authority=" + authority +
                    ", diyType=" + diyType +
                    ", isLinkage=" + isLinkage +
                    ", toEndpoint=" + toEndpoint +
                    ", isTrigger=" + isTrigger +
                    ", trigger=" + trigger +
                    ", httpPush='" + httpPush + '\'' +
                    ", cbsPush=" + cbsPush +
                    ", isStatis=" + isStatis +
                    ", isGlobal=" + isGlobal +
                    ", explainInfo=" + explainInfo +
                    '}';
        }
    }


    /**
     * Empty common base, so explainDetail can hold an int range, a string map or a wrapper list.
     */
    public static abstract class ItemExplainAttrValue {
    }

    public static class ItemExplainAttrValueOfInt extends ItemExplainAttrValue {
        public String key;
        public int min;
        public int max;
        public int step;

        /**
         * Returns this for chaining; key becomes an empty string if missing, and min, max and step
         * stay 0 when "values" is not an object.
         */
        public ItemExplainAttrValueOfInt initWithJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return this;
            }

            JSONObject values = jsonObject.optJSONObject("values");
            this.key = jsonObject.optString("key");

            if (values != null) {
                // Each bound missing from "values" reads as 0, so {"min":1,"step":1} gives max 0.
                this.min = values.optInt("min");
                this.max = values.optInt("max");
                this.step = values.optInt("step");
            }

            return this;
        }

        @Override
        public String toString() {
            return "ItemExplainOfInt{" +
                    "key='" + key + '\'' +
                    ", min=" + min +
                    ", max=" + max +
                    ", step=" + step +
                    '}';
        }
    }


    public static class ItemExplainAttrValueOfStr extends ItemExplainAttrValue {
        public String key;
        /**
         * Stays null when the entry has no "values" object.
         */
        public HashMap<String, String> values;

        /**
         * Returns this; a null argument leaves key and values null.
         */
        public ItemExplainAttrValueOfStr initWithJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return this;
            }

            JSONObject values = jsonObject.optJSONObject("values");
            this.key = jsonObject.optString("key");
            if (values != null) {
                this.values = new HashMap<>();
                Iterator<String> iterator = values.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Every value is stored as a string, for example {"0":"off","1":1} gives the
                    // map 0→off, 1→"1".
                    this.values.put(key, values.optString(key));
                }
            }
            return this;
        }

        @Override
        public String toString() {
            return "ItemExplainOfStr{" +
                    "key='" + key + '\'' +
                    ", values=" + values +
                    '}';
        }
    }

    public static class ItemExplainAttrValueOfStrsContact extends ItemExplainAttrValue {

        /**
         * Filled in the order of the JSON explains array.
         */
        public List<ItemExplainAttrValue> explains;

        /**
         * Case-insensitive: "LAN" or "lan" returns "Lan"; any other key or null returns null.
         */
        public String getOperatorLan(String key) {
            if (key == null) {
                return null;
            }

            key = key.toLowerCase();
            if ("lan".equals(key)) {
                return "Lan";
            }
            return null;
        }

        /**
         * Case-insensitive match on "userid", so "userId" and "USERID" are true; null is false.
         */
        public boolean isUserId(String key) {
            if (key == null) {
                return false;
            }

            key = key.toLowerCase();
            if ("userid".equals(key)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "ItemExplainOfStrsContact{" +
                    "explains=" + explains +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "DevTypeDetailEntity{" +
                "attrs=" + attrs +
                ", devTypeId=" + devTypeId +
                '}';
    }
}
