package com.alnolor.common.endpoint.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Endpoint cipher of a link (AES with the key the server gave in CONNACK) and hex formatting of bytes for logs.
 */
public class KeyHashFormatter {
    private final SecretKeySpec key;

    public KeyHashFormatter(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public static String format(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
