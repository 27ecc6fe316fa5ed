package com.garvira.zyit.utils.finger;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

/**
 * Android 9及以上：系统BiometricPrompt验证指纹，通过后用同一个Cipher加密或解密
 */
@RequiresApi(28)
public class BiometricPromptApi28 implements IBiometricPromptImpl {
    private final Activity mActivity;

    public BiometricPromptApi28(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void authenticate(int purpose, String data, CancellationSignal cancel, BiometricPromptManager.OnBiometricIdentifyCallback callback) {
        BiometricPromptCipher cipher = BiometricPromptCipher.create(mActivity, purpose, data, callback);
        if (cipher == null) {
            return;
        }
        BiometricPrompt prompt = new BiometricPrompt.Builder(mActivity)
                .setTitle("指纹验证")
                .setDescription("请验证已有指纹")
                .setNegativeButton("取消", mActivity.getMainExecutor(), (dialog, which) -> callback.onCancel())
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher.cipher), cancel, mActivity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                cipher.finish();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(errorCode, "" + errString);
                }
            }
        });
    }

    public boolean hasEnrolledFingerprints() {
        FingerprintManager manager = mActivity.getSystemService(FingerprintManager.class);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        FingerprintManager manager = mActivity.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected();
    }
}
