/*
 * Wraps fingerprint authentication and the storage of a biometric-protected password. The
 * constructor picks a BiometricPromptApi28 or BiometricPromptApi23 implementation by SDK level,
 * and authenticate plus the hardware and enrollment checks delegate to it. Every stored value
 * lives in the preference file key_biometric_file_name, under key names kept in static Constant
 * fields that setServerInfo builds. Those names are therefore shared by all instances, and
 * setServerInfo must run before the password and key methods.
 */
package com.garvira.zyit.utils.finger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

/**
 * Biometric
 */
public class BiometricPromptManager {
    private Activity mActivity;

    /**
     * Stays null below API 23, since neither constructor branch assigns it.
     */
    private IBiometricPromptImpl mImpl;
    private String serverInfo;

    public static BiometricPromptManager from(Activity activity) {
        return new BiometricPromptManager(activity);
    }

    public BiometricPromptManager(Activity activity) {
        mActivity = activity;
        // The newer level is tested first, so on API 28 and above the Api28 implementation wins
        // even though the API 23 test also holds.
        if (isAboveApi28()) {
            mImpl = new BiometricPromptApi28(activity);
        } else if (isAboveApi23()) {
            mImpl = new BiometricPromptApi23(activity);
        }
    }

    private boolean isAboveApi28() {
        return Build.VERSION.SDK_INT >= 28;
    }

    private boolean isAboveApi23() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    public void authenticate(int Signal_Purpose, final String ServerInfo, final OnBiometricIdentifyCallback callback) {
        mImpl.authenticate(Signal_Purpose, ServerInfo, new CancellationSignal(), callback);
    }

    /**
     * hasEnrolledFingerprints
     */
    public boolean hasEnrolledFingerprints() {
        boolean hasFP = false;
        if (isAboveApi28()) {
            // The cast matches the type chosen in the constructor under the same SDK test; below
            // API 23 neither branch runs and false is returned.
            hasFP = ((BiometricPromptApi28) mImpl).hasEnrolledFingerprints();
        } else if (isAboveApi23()) {
            hasFP = ((BiometricPromptApi23) mImpl).hasEnrolledFingerprints();
        }
        return hasFP;
    }

    /**
     * isHardwareDetected
     */
    public boolean isHardwareDetected() {
        boolean hwDetect = false;
        if (isAboveApi28()) {
            hwDetect = ((BiometricPromptApi28) mImpl).isHardwareDetected();
        } else if (isAboveApi23()) {
            hwDetect = ((BiometricPromptApi23) mImpl).isHardwareDetected();
        }
        return hwDetect;
    }

    /**
     * isKeyguardSecure
     */
    public boolean isKeyguardSecure() {
        KeyguardManager mKeyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
        // The branches only pass through KeyguardManager's answer on whether the lock screen is
        // secured.
        if (mKeyguardManager.isKeyguardSecure()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBiometricPromptEnable() {
        // Short-circuit order matters: the SDK check comes first, so the implementation casts in
        // the later checks run only on API 23 and above.
        return isAboveApi23() && isHardwareDetected() && hasEnrolledFingerprints() && isKeyguardSecure();
    }

    public void setServerInfo(String Info) {
        this.serverInfo = Info;
        // Example: Info "abc" gives names such as se_key_name_abc and key_biometric_password_abc,
        // replacing the static names for every instance.
        Constant.SE_KEY_NAME_WithServerInfo = "se_key_name_" + Info;
        Constant.SIV_KEY_NAME_WithServerInfo = "siv_key_name_" + Info;
        Constant.KEY_BIOMETRIC_USERID_WithServerInfo = "key_biometric_userId_" + Info;
        Constant.KEY_BIOMETRIC_PASSWORD_WithServerInfo = "key_biometric_password_" + Info;
    }

    public String getPassword() {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        // Null when nothing is stored under the current password key, including after
        // deletePassword.
        return mSPUtil.readStringValue(Constant.KEY_BIOMETRIC_PASSWORD_WithServerInfo, null);
    }

    /**
     * 密保用户 是否和当前指纹匹配
     */
    public boolean checkPasswordForUserId(String userid) {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        String fid = mSPUtil.readStringValue(Constant.KEY_BIOMETRIC_USERID_WithServerInfo, null);
        // False for a null userid or when no owner id is stored, since fid is then null.
        return (userid != null && userid.equals(fid));
    }

    /**
     * 删除密保
     */
    public void deletePassword(final String ServerInfo) {
        // A null password sends setPassword to its removal branch, clearing password, owner id and
        // both cipher entries.
        setPassword(ServerInfo, null, null, null);
    }

    public void setPassword(final String ServerInfo, final String password, byte[] sSec, byte[] sIv) {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        //保存
        boolean isSaveSivOK = true;
        // Both arrays are needed; if either is null nothing is written and isSaveSivOK keeps its
        // true default, so the password can still be saved.
        if (sSec != null && sIv != null) {
            String SeKey = Base64.encodeToString(sSec, Base64.URL_SAFE);
            String sIvKey = Base64.encodeToString(sIv, Base64.URL_SAFE);
            boolean seOK = mSPUtil.writeStringValue(Constant.SE_KEY_NAME_WithServerInfo, SeKey);
            // Because && short-circuits, the IV write is skipped when the key write fails; true
            // only if both writes succeed.
            isSaveSivOK = (seOK && mSPUtil.writeStringValue(Constant.SIV_KEY_NAME_WithServerInfo, sIvKey));
        }

        Log.d("指纹save", serverInfo + ":" + ServerInfo + " 保存解密需要的IV变量=" + isSaveSivOK + " : PURPOSE_ENCRYPT.指纹确认OK，password"
                + "->isNull=" + (password == null));

        // With a non-null password, ServerInfo is stored as the owner id even when the password
        // write is skipped; checkPasswordForUserId compares against it.
        if (password != null) {
            if (isSaveSivOK) {//用户密码
                mSPUtil.writeStringValue(Constant.KEY_BIOMETRIC_PASSWORD_WithServerInfo, password);
            }
            //密保主人ID:fp
            mSPUtil.writeStringValue(Constant.KEY_BIOMETRIC_USERID_WithServerInfo, ServerInfo);
        } else {
            // Removal uses the key names current at call time, so entries under another
            // setServerInfo suffix stay.
            mSPUtil.removeKey(Constant.KEY_BIOMETRIC_PASSWORD_WithServerInfo);
            mSPUtil.removeKey(Constant.KEY_BIOMETRIC_USERID_WithServerInfo);
            mSPUtil.removeKey(Constant.SE_KEY_NAME_WithServerInfo);
            mSPUtil.removeKey(Constant.SIV_KEY_NAME_WithServerInfo);
        }
    }

    //用户是否启用指纹密保
    public boolean isBiometricSettingEnable(String User) {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        // Prefix and User are joined directly, e.g. "bob" gives key_biometric_switch_enablebob; an
        // unset key reads false.
        return mSPUtil.readBooleanValue("key_biometric_switch_enable" + User, false);
    }

    //用户设置,启用， 禁止指纹密保
    public void setBiometricSettingEnable(boolean isEnable, String User) {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        mSPUtil.writeBooleanValue("key_biometric_switch_enable" + User, isEnable);
    }

    public boolean setKeyName(String keyName, String SIV) {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        return mSPUtil.writeStringValue(keyName, SIV);
    }

    private String getSivKey() {
        return Constant.SIV_KEY_NAME_WithServerInfo;
    }

    public String getSivValue() {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        // Defaults to "", so a missing IV and one cleared by clearKey read the same.
        return mSPUtil.readStringValue(getSivKey(), "");
    }


    private String getSeKeyValue() {
        SharePreferenceUtil mSPUtil = new SharePreferenceUtil(mActivity, "key_biometric_file_name");
        return mSPUtil.readStringValue(Constant.SE_KEY_NAME_WithServerInfo, "");
    }

    public void clearKey() {
        // Overwrites with empty strings rather than removing, unlike setPassword's removal branch.
        setKeyName(Constant.SE_KEY_NAME_WithServerInfo, "");
        setKeyName(Constant.SIV_KEY_NAME_WithServerInfo, "");
    }

    public interface OnBiometricIdentifyCallback {
        void onSucceededEncrypt(String password, byte[] Sec, byte[] sIv);

        void onSucceededDecrypt(String password);

        void onFailed();

        void onError(int code, String reason);

        void onCancel();
    }
}
