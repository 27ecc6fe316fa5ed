package com.garvira.zyit.utils.finger;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

/**
 * Android 6到8：FingerprintManager验证指纹，通过后用同一个Cipher加密或解密
 */
@RequiresApi(23)
public class BiometricPromptApi23 implements IBiometricPromptImpl {
    private final Activity mActivity;
    private final FingerprintManager mFingerprintManager;

    public BiometricPromptApi23(Activity activity) {
        mActivity = activity;
        mFingerprintManager = activity.getSystemService(FingerprintManager.class);
    }

    @Override
    public void authenticate(int purpose, String data, CancellationSignal cancel, BiometricPromptManager.OnBiometricIdentifyCallback callback) {
        BiometricPromptCipher cipher = BiometricPromptCipher.create(mActivity, purpose, data, callback);
        if (cipher == null) {
            return;
        }
        mFingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher.cipher), cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cipher.finish();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(errorCode, "" + errString);
                }
            }
        }, null);
    }

    public boolean hasEnrolledFingerprints() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }
}
