/*
 * Encrypts and decrypts byte arrays with AES, and converts keys between Base64 text and SecretKey
 * objects. Keys come from generateAesKey as Base64 text and pass through toSecretKey. The
 * resulting key feeds aesEncrypt and aesDecrypt, which build a fresh Cipher on each call, so no
 * cipher state is shared between calls.
 */
package com.alnolor.sdk.utils.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 对称加解密
 */
public final class AesUtil {

    /**
     * Encrypts a UTF-8 string and decrypts it with the same key. The result is dropped, so only a
     * thrown exception shows a failed round trip.
     */
    private static void selfTest() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String key = "YOUR_AES_KEY_BASE64";
        SecretKey key2 = toSecretKey(key);
        String plain = "zzz阿萨德反馈结果aaa";
        byte[] encrypted = aesEncrypt(plain.getBytes("utf-8"), key2);
        aesDecrypt(encrypted, key2);
    }

    private static byte[] base64Decode(String aes) {
        return Base64.decode(aes, Base64.DEFAULT);
    }

    public static byte[] aesDecrypt(byte[] aesEnc, SecretKey sessionKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher;
        byte[] decrypted;
        // The bare name "AES" leaves mode and padding to the provider default, so the input must
        // come from aesEncrypt with the same key on the same setup.
        cipher = Cipher.getInstance(CryptoConstants.AES_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, sessionKey);
        decrypted = cipher.doFinal(aesEnc);
        return decrypted;
    }

    public static String generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(CryptoConstants.AES_ALGORITHM);
        // 128 bits gives 16 raw bytes, which Base64.DEFAULT turns into 24 characters plus a
        // trailing newline.
        generator.init(128);
        SecretKey secretKey = generator.generateKey();
        byte[] key = secretKey.getEncoded();
        return base64Encode(key);
    }

    private static String base64Encode(byte[] key) {
        return Base64.encodeToString(key, Base64.DEFAULT);
    }

    public static SecretKey toSecretKey(String strKey) {
        byte[] key = base64Decode(strKey);
        return new SecretKeySpec(key, CryptoConstants.AES_ALGORITHM);
    }

    public static byte[] aesEncrypt(byte[] content, SecretKey sessionKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher;
        byte[] encrypted;
        cipher = Cipher.getInstance(CryptoConstants.AES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
        encrypted = cipher.doFinal(content);
        return encrypted;
    }

}
