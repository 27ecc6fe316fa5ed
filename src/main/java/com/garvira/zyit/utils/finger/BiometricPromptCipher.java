package com.garvira.zyit.utils.finger;

import android.app.Activity;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * purpose 1 加密data，2 用保存的IV解密data（URL_SAFE Base64），结果交给回调
 */
class BiometricPromptCipher {
    final Cipher cipher;
    private final int purpose;
    private final String data;
    private final BiometricPromptManager.OnBiometricIdentifyCallback callback;

    private BiometricPromptCipher(Cipher cipher, int purpose, String data, BiometricPromptManager.OnBiometricIdentifyCallback callback) {
        this.cipher = cipher;
        this.purpose = purpose;
        this.data = data;
        this.callback = callback;
    }

    /**
     * Returns null after telling the callback when no cipher can be made (no key, no saved IV).
     */
    static BiometricPromptCipher create(Activity activity, int purpose, String data, BiometricPromptManager.OnBiometricIdentifyCallback callback) {
        try {
            byte[] iv = null;
            if (purpose == 2) {
                String siv = new SharePreferenceUtil(activity, "key_biometric_file_name").readStringValue(Constant.SIV_KEY_NAME_WithServerInfo, "");
                iv = Base64.decode(siv, Base64.URL_SAFE);
            }
            Cipher cipher = new CryptoObjectHelper().createCipher(purpose == 2 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, iv);
            return new BiometricPromptCipher(cipher, purpose, data, callback);
        } catch (Exception e) {
            callback.onError(-1, "cipher: " + e);
            return null;
        }
    }

    void finish() {
        try {
            if (purpose == 2) {
                callback.onSucceededDecrypt(new String(cipher.doFinal(Base64.decode(data, Base64.URL_SAFE)), StandardCharsets.UTF_8));
            } else {
                byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                callback.onSucceededEncrypt(Base64.encodeToString(encrypted, Base64.URL_SAFE), encrypted, cipher.getIV());
            }
        } catch (Exception e) {
            callback.onError(-2, "cipher: " + e);
        }
    }
}
