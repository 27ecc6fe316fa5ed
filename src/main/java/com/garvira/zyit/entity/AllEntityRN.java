/*
 * Static helpers that convert between ints and big-endian byte arrays and that build React Native
 * bridge maps and arrays from JSON text, HTTP DNS info lists and Android Bundles. The int/byte
 * helpers are pure arithmetic. The JSON and Bundle converters recurse into nested objects, each
 * call making its own fresh map. The JSON and DNS converters catch exceptions, print them and
 * return whatever was built so far. The Bundle converter lets unsupported values throw.
 */
package com.garvira.zyit.entity;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.alnolor.sdk.entity.HttpDNSInfo;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllEntityRN {

    /**
     * 将一个byte[] 换成一个 int
     */
    public static int byteToInt2(byte[] b) {

        // Each pass shifts the total left by one byte and ORs in the next byte as unsigned, so the
        // first byte ends highest. For example {0x01, 0x02} gives 0x0102 = 258. An empty array
        // gives 0, and beyond four bytes the leading bytes are shifted out.
        int iOutcome = 0;
        byte bLoop;

        for (int i = 0; i < b.length; i++) {
            bLoop = b[i];
            iOutcome = iOutcome << 8;
            iOutcome |= (bLoop & 0xFF);
        }
        return iOutcome;
    }


    /**
     * 将一个int 转换成一个byte[]
     */
    public static byte[] intToBytes2(int i) {
        byte[] targets = new byte[4];
        for (int j = 0; j < 4; j++) {
            // The shift works out to 24, 16, 8 and 0 for j = 0..3, so the output is big-endian.
            // For example 258 gives {0, 0, 1, 2}.
            targets[j] = (byte) (i >> (4 * 6 - j * 8));
        }
        return targets;
    }

    /**
     * int 转换成4个byte[4*int,int高位到低位]
     */
    public static byte[] intsToBytes(int[] array) {
        // Each int takes four consecutive slots, most significant byte first, so the layout
        // matches intToBytes2 and is reversed by bytesToInts.
        byte[] targets = new byte[array.length * 4];
        int index = 0;
        for (int i : array) {
            //把一个int赋值为4个byte
            targets[index] = (byte) ((i >> 24) & 0xFF);//高位
            targets[index + 1] = (byte) ((i >> 16) & 0xFF);
            targets[index + 2] = (byte) ((i >> 8) & 0xFF);
            targets[index + 3] = (byte) ((i >> 0) & 0xFF);//低位
            index += 4;
        }
        return targets;
    }

    /**
     * 4个byte[4*int,int高位到低位]转换成int
     */
    public static int[] bytesToInts(byte[] array) {

        /**
         * 只接受4的倍数
         */
        if (array.length % 4 != 0) return null;

        // Each group of four bytes becomes one int. An empty input gives an empty array.
        int[] ints = new int[array.length / 4];
        int index = 0;
        for (int i = 0; i < ints.length; i++) {
            //byte[4+i]==>int[i]
            int b1 = array[index];
            int b2 = array[index + 1];
            int b3 = array[index + 2];
            int b4 = array[index + 3];
            // Adding 256 maps a signed byte into 0..255, so -1 becomes 255. {0xFF, 0, 0, 1} then
            // sums to 0xFF000001, which wraps to -16777215 as an int.
            if (b1 < 0) b1 += 256;//负数转成unsigned byte
            if (b2 < 0) b2 += 256;
            if (b3 < 0) b3 += 256;
            if (b4 < 0) b4 += 256;
            ints[i] = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
            index += 4;
        }
        return ints;
    }


    /**
     * 将json转成WritableMap
     */
    public static WritableMap createWritableMap(String jsonStr) {
        // Malformed JSON is caught below, so the caller gets an empty or partly filled map rather
        // than an exception.
        WritableMap writableMap = Arguments.createMap();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<?> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next() + "";

                // org.json returns JSONObject.NULL for a JSON null, not Java null, so such keys
                // fall to the final string branch and become the text "null".
                Object object = jsonObject.get(key);
                if (object != null) {
                    if (object instanceof String) {
                        writableMap.putString(key, (String) object);
                    } else if (object instanceof Integer) {
                        // Only Integer maps to an int. A number too large for int arrives as Long
                        // and drops to the string branch.
                        writableMap.putInt(key, (Integer) object);
                    } else if (object instanceof Double) {
                        writableMap.putDouble(key, (Double) object);
                    } else if (object instanceof Boolean) {
                        writableMap.putBoolean(key, (Boolean) object);
                    } else if (object instanceof JSONObject) {
                        // Nested objects are re-serialized to text and converted by a recursive
                        // call.
                        writableMap.putMap(key, createWritableMap(object + ""));
                    } else if (object instanceof JSONArray) {
                        // Array elements get the same type dispatch, but an array nested inside an
                        // array is pushed as its JSON text.
                        WritableArray array = Arguments.createArray();
                        JSONArray jsonArray = ((JSONArray) object);
                        for(int i=0,l=jsonArray.length();i<l;i++){
                            Object substance = jsonArray.get(i);
                            if (substance instanceof String) {
                                array.pushString((String) substance);
                            } else if (substance instanceof Integer) {
                                array.pushInt((Integer) substance);
                            } else if (substance instanceof Double) {
                                array.pushDouble((Double) substance);
                            } else if (substance instanceof Boolean) {
                                array.pushBoolean((Boolean) substance);
                            } else if (substance instanceof JSONObject) {
                                array.pushMap(createWritableMap(substance + ""));
                            } else {
                                array.pushString(substance + "");
                            }
                        }
                        // An array key yields two entries: the converted array under key + "_test"
                        // and the raw JSON text under the plain key.
                        writableMap.putArray(key+"_test",array);
                        writableMap.putString(key, object + "");
                    } else {
                        writableMap.putString(key, object + "");
                    }
                } else {
                    writableMap.putString(key, object + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writableMap;
    }

    /**
     * 将列表数据转成WritableArray
     */
    public static WritableArray createDNSListData(List<HttpDNSInfo> dnsInfoList) {
        WritableArray list = Arguments.createArray();
        // A null list, or an element whose getServers() returns null, throws inside this try. The
        // array is then returned holding only the elements added before the failure.
        try {
            dnsInfoList.size();
            for (HttpDNSInfo dnsInfo : dnsInfoList) {
                WritableMap map = Arguments.createMap();
                String version = dnsInfo.getVersion();
                // refreshTime and servers are sent as strings, so the JavaScript side receives
                // text, not numbers or a list.
                String refreshTime="" + dnsInfo.getRefreshTime();
                String servers = dnsInfo.getServers().toString();
                map.putString("version", version);
                map.putString("refreshTime", refreshTime);
                map.putString("servers", servers);
                list.pushMap(map);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Walks the bundle's keys and converts each value by runtime type, recursing into nested
     * Bundles. A null bundle throws, and any unsupported value type throws
     * IllegalArgumentException to the caller.
     */
    static public WritableMap fromBundle(Bundle bundle) {
        WritableMap map = Arguments.createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value.getClass().isArray()) {
                map.putArray(key, Arguments.fromArray(value));
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Number) {
                // Integer keeps an int. Every other Number, such as a Long 5 or a Float, is
                // widened to a double, 5.0.
                if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else {
                    map.putDouble(key, ((Number) value).doubleValue());
                }
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof List) {
                map.putArray(key, Arguments.fromList((List) value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return map;
    }
}
