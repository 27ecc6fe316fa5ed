/*
 * Builds an encrypted request body. Content is encrypted with a cached AES session key, that key
 * is ECIES-encrypted for the server's EC public key, and both go out as Base64 in the JSON fields
 * "ak" and "ct". decryptPayload undoes only the AES layer, using a key the caller supplies. The
 * cached key and its timestamp are guarded by the class lock of the two synchronized methods.
 */
package com.alnolor.sdk.utils.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话秘钥密码用加解密
 */
public final class SessionCipher {

    /**
     * 服务器公钥 (a setting: a local stand-in server hands in its own key)
     */
    public static String serverPublicKey = "MEkwEwYHKoZIzj0CAQYIKoZIzj0DAQEDMgAEgGqkLn1yBkwocuIv4PxXhnWyLUZNkXtaen0+E6/TjHm2K/KUJHCav8/3Sc1WszUc";
    /**
     * 对称秘钥 默认使用AES128
     */
    private static String sessionKey;

    public static synchronized void refreshSessionKey() {

        long now = System.currentTimeMillis();
        // 1 * 6 * 1000 is 6000 ms. With the last stamp at 10000, a call at 15000 keeps the key and
        // a call at 16000 replaces it. getSessionKey's lazy creation also sets the stamp, and the
        // timestamp moves before generation, so a failed attempt keeps the old key for the next
        // 6000 ms.
        if (now - lastRefreshMillis < 1 * 6 * 1000) {

        } else {
            try {
                lastRefreshMillis = now;
                sessionKey = AesUtil.generateAesKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static long lastRefreshMillis;

    public static synchronized String getSessionKey() {
        if (TextUtils.isEmpty(sessionKey)) {
            try {
                lastRefreshMillis = System.currentTimeMillis();
                sessionKey = AesUtil.generateAesKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sessionKey;
    }

    public static String encryptPayload(String content) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        ECPublicKey serverPublic = EciesUtil.decodePublicKey(serverPublicKey);
        // The key is read once into a local, so "ak" and "ct" carry the same key even if
        // refreshSessionKey runs in between.
        String sessionKey = SessionCipher.getSessionKey();
        SecretKey key2 = AesUtil.toSecretKey(sessionKey);

        // Encrypts the key's Base64 text, trailing newline included, rather than the 16 raw bytes,
        // so the receiver must Base64-decode what ECIES yields.
        byte[] skEnc = EciesUtil.eciesEncrypt(sessionKey.getBytes(), serverPublic);
        byte[] encrypted = AesUtil.aesEncrypt(content.getBytes("utf-8"), key2);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ak", Base64.encodeToString(skEnc, Base64.NO_WRAP));
        jsonObject.put("ct", Base64.encodeToString(encrypted, Base64.NO_WRAP));
        return jsonObject.toString();
    }

    public static String decryptPayload(String sessionKey, String content) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject jsonObject = new JSONObject(content);
        String stringResponse = jsonObject.optString("ct", null);
        // A body without "ct" is returned unchanged as plaintext. Text that is not JSON throws
        // JSONException before this point.
        if (stringResponse == null) {
            return content;
        }
        SecretKey key = AesUtil.toSecretKey(sessionKey);
        byte[] decResponse = AesUtil.aesDecrypt(Base64.decode(stringResponse, Base64.DEFAULT), key);

        return new String(decResponse, "utf-8");
    }

}
