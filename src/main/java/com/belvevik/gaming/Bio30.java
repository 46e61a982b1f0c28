/*
 * Widens a platform biometric prompt builder so that either weak biometrics or the device
 * screen-lock credential can satisfy authentication.
 */
package com.belvevik.gaming;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

// يُستدعى فقط على Android 11+ (API 30): بصمة ضعيفة أو رمز الجهاز.
public class Bio30 {
    static void allowCredential(BiometricPrompt.Builder b) {
        b.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }
}
