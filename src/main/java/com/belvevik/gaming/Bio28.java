/*
 * Both methods work on a pair [hardware, enrolled]. state prefers the platform biometric status
 * and takes Bio23's answer whenever no hardware is seen, and start opens a system prompt only when
 * both values are true.
 */
package com.belvevik.gaming;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.os.CancellationSignal;

// يكشف حالة البصمة ويبدأ المصادقة. يسأل BiometricManager.canAuthenticate أولاً (Android 10+)،
// وإن لم يُكتشف عتاد يسقط على FingerprintManager عبر Bio23.
public class Bio28 {
    /** [isHardwareDetected, hasEnrolledFingerprints] */
    static boolean[] state(Activity act) {
        boolean hw = false, enrolled = false;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                BiometricManager bm = act.getSystemService(BiometricManager.class);
                if (bm != null) {
                    int st = Build.VERSION.SDK_INT >= 30
                        ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) : bm.canAuthenticate();
                    // Hardware counts as present for any status except no-hardware and
                    // hardware-unavailable, but enrolled needs success. For example, a
                    // none-enrolled status gives hw true and enrolled false.
                    hw = !(st == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                        || st == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
                    enrolled = (st == BiometricManager.BIOMETRIC_SUCCESS);
                }
            }
        } catch (Throwable ignored) {}
        // This runs below API 29 and whenever the first check found no hardware, and its pair
        // replaces both values.
        if (!hw) {
            try {
                boolean[] fb = Bio23.state(act);
                hw = fb[0];
                enrolled = fb[1];
            } catch (Throwable ignored) {}
        }
        return new boolean[]{hw, enrolled};
    }

    static void start(final Activity act, final Lock.Auth cb) {
        boolean[] st = state(act);
        if (!st[0] || !st[1]) { cb.fail("unavailable"); return; }
        final CancellationSignal cs = new CancellationSignal();
        try {
            android.hardware.biometrics.BiometricPrompt.Builder b =
                new android.hardware.biometrics.BiometricPrompt.Builder(act)
                    .setTitle("فتح برنامج Pixel Den")
                    .setSubtitle("حط صباعك على حساس البصمة");
            // setAllowedAuthenticators exists only from API 30, so it is reached through Bio30,
            // and older versions use the device-credential switch.
            if (Build.VERSION.SDK_INT >= 30)
                Bio30.allowCredential(b);
            else
                b.setDeviceCredentialAllowed(true);
            // Callbacks run on the main executor, and both cancel codes map to "cancel" as in Bio23.
            b.build().authenticate(cs, act.getMainExecutor(),
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
                        cb.ok();
                    }
                    @Override
                    public void onAuthenticationError(int code, CharSequence e) {
                        if (code == android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                            || code == android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
                            cb.fail("cancel");
                        else cb.fail("error");
                    }
                });
        } catch (Throwable e) {
            // A failure while building the prompt or starting authentication reports unavailable.
            cb.fail("unavailable");
        }
    }
}
