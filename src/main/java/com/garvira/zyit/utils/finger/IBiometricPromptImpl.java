/*
 * Contract for version-specific biometric prompts, reporting results through
 * BiometricPromptManager's callback interface.
 */
package com.garvira.zyit.utils.finger;

import android.os.CancellationSignal;

/**
 * @Desc IBiometricPromptImpl
 */
public interface IBiometricPromptImpl {
    void authenticate(int purpose, final String Guid, CancellationSignal cancel, final BiometricPromptManager.OnBiometricIdentifyCallback callback);
}
