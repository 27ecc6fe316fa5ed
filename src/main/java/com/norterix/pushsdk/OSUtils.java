/*
 * Identifies which vendor Android build the device runs by querying system properties through the
 * getprop shell command, and caches the answer in one static field. getSystemProperty runs one
 * getprop query per property. findRomType, used by getRomType, first looks for vendor property
 * keys in ROMCheckType order, then falls back to scoring vendor keywords across the full property
 * listing. getRomType0 walks a fixed chain of single property checks instead. Both detection paths
 * write the same cache, so once either has stored a result, getRomType and getRomType0 return it
 * without querying again.
 */
package com.norterix.pushsdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class OSUtils {

    /**
     * Runs getprop with the property name as its argument in a child process and returns only the
     * first line of its output. Returns null when starting or reading the process throws, and also
     * when the process writes nothing, since readLine gives null at end of stream; a blank output
     * line yields an empty string instead. Callers test with TextUtils.isEmpty, which treats both
     * cases alike. The finally block destroys the process on every path.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("Test", "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("Test", "Exception while closing InputStream", e);
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }

    /**
     * Builds a multi-line report of a fixed set of boot, build and vendor properties, with a
     * header line followed by one key=value line each, logs it at warning level and returns the
     * same text. Each key starts its own getprop process, and a failed read shows as key=null
     * through string concatenation.
     */
    public static String getSystemPropertySomes() {
        String key[] = {"sys.boot.reason", "sys.boot.reason.last", "ro.packagename.calendar", "ro.packagename.contacts", "ro.com.google.clientidbase", "ro.build.version.emui", "ro.system.build.fingerprint", "ro.huawei.build.version.incremental", "persist.radio.procsetdata", "ro.miui.ui.version.name", "ro.build.version.opporom", "ro.vivo.os.name", "ro.vivo.os.build.display.id"};
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n获取手机系统相关配置：");
        for (int i = 0; i < key.length; i++) {
            String k = key[i];
            stringBuilder.append("\n" + k + "=" + getSystemProperty(k));
        }
        Log.w("OSUtils", stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * toString returns the short label, so logging or concatenating a constant prints e.g. MIUI
     * rather than XiaoMi_MIUI.
     */
    public enum ROM_TYPE {
        XiaoMi_MIUI("MIUI"), // 小米
        MeiZu_FLYME("flyme"), // 魅族
        HuaWei_EMUI("EMUI"), // 华为
        OPPO_ColorOS("ColorOS"), // OPPO
        ViVO_FuntouchOS("FuntouchOS"), // ViVo
        OTHER("other"), // 其他
        Other_Baidu("baidu"), // 百度
        Other_Google("google") // 谷歌
        ;

        private String type;

        ROM_TYPE(String type) {
            this.type = type;
        }

        public String type() {
            return this.type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * Detection result shared by getRomType, findRomType and getRomType0; null until one of them
     * returns, and never cleared afterwards.
     */
    private static ROM_TYPE os;

    /**
     * Runs findRomType without debug logging only while nothing is cached; every return path of
     * findRomType assigns os, so later calls skip property queries entirely.
     */
    public static ROM_TYPE getRomType() {
        if (os != null) {
            return os;
        }
        return os = findRomType(false);
    }

    /**
     * Detection rules per family: propKeys are property names whose non-blank value identifies the
     * family outright, and osKeys are substrings counted in the lowercased full property listing,
     * so they must stay lowercase to match. Declaration order is the order findRomType tries
     * propKeys in. Other and Other_baidu have no keys, so findRomType can never pick them.
     */
    private enum ROMCheckType {
        xiaomi(ROM_TYPE.XiaoMi_MIUI, new String[]{"miui", "xiaomei"}, new String[]{
                "ro.miui.ui.version.code", "ro.miui.ui.version.name", "ro.miui.internal.storage"
        }),
        meizu(ROM_TYPE.MeiZu_FLYME, new String[]{"meizu", "flyme"}, new String[]{
                "persist.sys.use.flyme.icon", "ro.meizu.setupwizard.flyme", "ro.flyme.published"
        }),
        huawei(ROM_TYPE.HuaWei_EMUI, new String[]{"huawei", "harmoneyos", "emui"}, new String[]{
                "ro.build.version.emui", "ro.build.hw_emui_api_level", "ro.confg.hw_systemversion"
        }),
        oppo(ROM_TYPE.OPPO_ColorOS, new String[]{"oppo", "coloros"}, new String[]{
                "ro.build.version.opporom"
        }),
        vivo(ROM_TYPE.ViVO_FuntouchOS, new String[]{"vivo", "funtouchos"}, new String[]{
                "ro.vivo.os.name"
        }),
        Other(ROM_TYPE.OTHER, new String[]{}, new String[]{}),
        Other_baidu(ROM_TYPE.Other_Baidu, new String[]{}, new String[]{}),
        Other_google(ROM_TYPE.Other_Google, new String[]{"google",}, new String[]{});

        private ROM_TYPE type;
        private String[] osKeys;
        private String[] propKeys;

        ROMCheckType(ROM_TYPE type, String[] osKeys, String[] propKeys) {
            this.type = type;
            this.osKeys = osKeys;
            this.propKeys = propKeys;
        }

        public String type() {
            return type.type();
        }

        public String[] propsKey() {
            return propKeys;
        }

        public String[] getOsKeys() {
            return osKeys;
        }
    }

    /**
     * Works in two phases. Phase one queries each propKeys entry in declaration order and returns
     * the first family whose property has a non-blank value. Phase two runs only if none did: it
     * lists every property and, for each lowercased line, adds one to a family's running total per
     * osKey that line contains. The top family wins only if its total exceeds 3; a lower score or
     * any exception yields OTHER. debug only enables per-match logging.
     */
    public static ROM_TYPE findRomType(boolean debug) {
        try {
            ROM_TYPE tmp = ROM_TYPE.OTHER;
            // 先看有没获取到对应特征prop值
            ROMCheckType[] checkTypes = ROMCheckType.values();
            HashMap<ROMCheckType, Integer> checkTypeCount = new HashMap<>();
            for (ROMCheckType type : checkTypes) {
                checkTypeCount.put(type, 0);
                String[] props = type.propsKey();
                if (props.length > 0) {
                    for (String prop : props) {
                        String value = getSystemProperty(prop);
                        // Whitespace-only values count as absent, so a property set to blanks does
                        // not decide the family.
                        if (!TextUtils.isEmpty(value) && value.trim().length() > 0) {
                            Log.w("OSUtils", "return " + type.type + " , getprop: " + prop + "=" + value);
                            return os = type.type;
                        }
                    }
                }
            }
            // 未获得prop值的话，先命令获取所有 prop列表，再拿特征Key去匹配
            java.lang.Process p = Runtime.getRuntime().exec("getprop  ");
            // exec splits the command above on whitespace, so the trailing spaces leave getprop
            // with no argument, which makes it print every property, one per line.
            InputStream inputStream = p.getInputStream();
            // Reads the output in chunks of up to 8096 bytes, decoding each with the platform
            // default charset, until read reports end of stream.
            byte[] bytes = new byte[8096];
            int len;
            StringBuilder result = new StringBuilder();
            try {
                while ((len = inputStream.read(bytes)) > 0) {
                    result.append(new String(bytes, 0, len));
                }
            } finally {
                inputStream.close();
                p.destroy();
            }
            String[] lines = result.toString().split("\n");

            // maxSame and tempType follow the highest running total and its family; they change
            // only on a strictly higher count, so a family that merely ties later does not replace
            // the leader.
            int maxSame = 0;
            ROMCheckType tempType = null;
            for (String alllines : lines) {
                String line = null;
                if (alllines != null) {
                    line = alllines.toLowerCase();
                }
                if (!TextUtils.isEmpty(line)) {
                    for (ROMCheckType type : checkTypes) {
                        String[] keys = type.getOsKeys();
                        // Totals carry across lines through checkTypeCount and are written back
                        // below only for families that have osKeys.
                        int currCnt = checkTypeCount.get(type);
                        if (keys.length > 0) {
                            for (String k : keys) {
                                // A line scores once per keyword it contains, so a line holding
                                // both huawei and emui adds 2 to the huawei total.
                                if (line.contains(k)) {
                                    ++currCnt;
                                    if (debug) {
                                        Log.d("OSUtils", (currCnt) + " :find " + k + " , info:" + alllines);
                                    }
                                    if (currCnt > maxSame) {
                                        maxSame = currCnt;
                                        tempType = type;
                                    }
                                }
                            }
                            checkTypeCount.put(type, currCnt);
                        }
                    }

                }
            }
            // Needs at least 4 keyword hits: with totals of 4 for vivo and 2 for oppo, vivo is
            // returned; if the best total is 3, execution falls through to OTHER.
            if (tempType != null && maxSame > 3) {
                tmp = tempType.type;
                Log.d("OSUtils", " find osKeys info count=" + maxSame + ", return " + tempType.type + "  " + checkTypeCount);
                return os = tmp;
            }

        } catch (Exception e) {
            // Failures such as getprop not starting are printed, and detection ends with OTHER.
            e.printStackTrace();
        }
        return os = ROM_TYPE.OTHER;
    }

    /**
     * Property names read by getRomType0; the MIUI, EMUI, Flyme, OPPO and vivo ones also appear in
     * ROMCheckType propKeys, while ro.build.display.id is read only here.
     */
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";
    private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";
    private static final String KEY_FLYME_ID_FALG_KEY = "ro.build.display.id";
    private static final String KEY_FLYME_ID_FALG_VALUE_KEYWORD = "Flyme";
    private static final String KEY_FLYME_ICON_FALG = "persist.sys.use.flyme.icon";
    private static final String KEY_FLYME_SETUP_FALG = "ro.meizu.setupwizard.flyme";
    private static final String KEY_FLYME_PUBLISH_FALG = "ro.flyme.published";
    private static final String KEY_OPPO_COLOROS_Version_FALG = "ro.build.version.opporom";
    private static final String KEY_ViVo_COLOROS_Version_FALG = "ro.vivo.os.name";


    /**
     * Checks single properties in a fixed chain: three EMUI keys, then MIUI, then three Flyme
     * keys, then the OPPO and vivo keys, and last whether ro.build.display.id contains Flyme,
     * case-sensitively. The first non-empty value decides the family; if none matches, or an
     * exception is thrown, the result is OTHER. It shares the os cache with getRomType, so it
     * returns whatever an earlier call of either path stored.
     */
    public static ROM_TYPE getRomType0() {
        if (os != null) {
            return os;
        }
        ROM_TYPE tmp = ROM_TYPE.OTHER;
        try {
            String key = KEY_EMUI_VERSION_CODE;
            String value = getSystemProperty(key);
            // Each nested level runs only when the previous property came back null or empty;
            // leaving a level early means that key had a value, and the log-and-return after that
            // family's closing braces handles it.
            if (TextUtils.isEmpty(value)) {
                key = KEY_EMUI_API_LEVEL;
                value = getSystemProperty(key);
                if (TextUtils.isEmpty(value)) {
                    key = KEY_EMUI_CONFIG_HW_SYS_VERSION;
                    value = getSystemProperty(key);
                    if (TextUtils.isEmpty(value)) {
                        key = KEY_MIUI_VERSION_CODE;
                        value = getSystemProperty(key);
                        if (TextUtils.isEmpty(value)) {
                            key = KEY_MIUI_VERSION_NAME;
                            value = getSystemProperty(key);
                            if (TextUtils.isEmpty(value)) {
                                key = KEY_MIUI_VERSION_NAME;
                                value = getSystemProperty(key);
                                if (TextUtils.isEmpty(value)) {
                                    key = KEY_FLYME_ICON_FALG;
                                    value = getSystemProperty(key);
                                    if (TextUtils.isEmpty(value)) {
                                        key = KEY_FLYME_SETUP_FALG;
                                        value = getSystemProperty(key);
                                        if (TextUtils.isEmpty(value)) {
                                            key = KEY_FLYME_PUBLISH_FALG;
                                            value = getSystemProperty(key);
                                            if (TextUtils.isEmpty(value)) {
                                                String opproomValue = getSystemProperty(KEY_OPPO_COLOROS_Version_FALG);
                                                if (!TextUtils.isEmpty(opproomValue)) {
                                                    Log.e("OSUtils", "OPPO:Color OS, ro.build.version.opporom=" + opproomValue);
                                                    return os = ROM_TYPE.OPPO_ColorOS;
                                                }
                                                String viVoValue = getSystemProperty(KEY_ViVo_COLOROS_Version_FALG);
                                                if (!TextUtils.isEmpty(viVoValue)) {
                                                    Log.e("OSUtils", "ViVo:Funtouch OS, ro.vivo.os.name=" + viVoValue);
                                                    return os = ROM_TYPE.ViVO_FuntouchOS;
                                                }
                                                String displayId = getSystemProperty(KEY_FLYME_ID_FALG_KEY);
                                                if (!TextUtils.isEmpty(displayId)) {
                                                    String meizuFlymeOSFlag = getSystemProperty(KEY_FLYME_ID_FALG_KEY);
                                                    if (!TextUtils.isEmpty(meizuFlymeOSFlag) && meizuFlymeOSFlag.contains(KEY_FLYME_ID_FALG_VALUE_KEYWORD)) {
                                                        Log.e("OSUtils", "--FLYME,Flyme=" + displayId);
                                                        return os = ROM_TYPE.MeiZu_FLYME;
                                                    }
                                                }
                                                // Nothing in the chain matched, so the default OTHER
                                                // is cached.
                                                return os = tmp;
                                            }
                                        }
                                    }
                                    // Reached when one of the three Flyme flag properties was
                                    // non-empty.
                                    Log.e("OSUtils", "FLYME," + key + "=" + value);
                                    return os = ROM_TYPE.MeiZu_FLYME;
                                }
                            }
                            key = KEY_MIUI_VERSION_NAME;
                        }
                        // Reached when a MIUI property was non-empty; key names which one.
                        Log.e("OSUtils", "MIUI," + key + "=" + value);
                        return os = ROM_TYPE.XiaoMi_MIUI;
                    }
                }
            }
            // Reached when one of the three EMUI properties was non-empty.
            Log.e("OSUtils", "EMUI," + key + "=" + value);
            return os = ROM_TYPE.HuaWei_EMUI;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return os = tmp;
    }
}
