package com.garvira.zyit.utils.finger;

/**
 * 指纹密保存储的键名，BiometricPromptManager.setServerInfo按服务器改写
 */
public class Constant {
    public static String SE_KEY_NAME_WithServerInfo = "se_key_name";
    public static String SIV_KEY_NAME_WithServerInfo = "siv_key_name";
    public static String KEY_BIOMETRIC_USERID_WithServerInfo = "key_biometric_userId";
    public static String KEY_BIOMETRIC_PASSWORD_WithServerInfo = "key_biometric_password";
}
