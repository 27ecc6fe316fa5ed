/*
 * Converts a hex string to bytes, two characters per byte, ignoring case; null or empty input
 * gives null.
 */
package com.alnolor.sdk.fota;

public final class HexUtils {

    private static byte hexCharToByte(char c) {
        //其他字符以及数值类都转换成无法转换到的值
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] hexToBytes(String src) {
        if (src == null || src.equals("")) {
            return null;
        }
        src = src.toUpperCase();
        // An odd trailing character is dropped: "0aF" becomes "0AF", so the length is 1 and the
        // result is the single byte 0x0A.
        int len = src.length() / 2;
        char[] cs = src.toCharArray();
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // 高四位左移后与低四位合并成一个字节
            result[i] = (byte) (hexCharToByte(cs[i * 2]) << 4 | hexCharToByte(cs[i * 2 + 1]));
        }
        return result;
    }
}
