/*
 * Checks for fingerprint hardware and enrolled prints through FingerprintManager. state reports
 * both flags, and start requires both before listening and reporting the result to a Lock.Auth
 * callback.
 */
package com.belvevik.gaming;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

// Fallback عبر FingerprintManager المُسقَط.
public class Bio23 {
    /** [isHardwareDetected, hasEnrolledFingerprints] */
    static boolean[] state(Context ctx) {
        // Both flags stay false if the service is missing or any call throws.
        boolean hw = false, enrolled = false;
        try {
            FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fm != null) {
                hw = fm.isHardwareDetected();
                enrolled = fm.hasEnrolledFingerprints();
            }
        } catch (Throwable ignored) {}
        return new boolean[]{hw, enrolled};
    }

    static void start(final Activity act, final Lock.Auth cb) {
        FingerprintManager fm = null;
        try { fm = (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE); } catch (Throwable ignored) {}
        if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()) {
            cb.fail("unavailable");
            return;
        }
        final CancellationSignal cs = new CancellationSignal();
        try {
            fm.authenticate(null, cs, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) {
                    cb.ok();
                }

                @Override
                public void onAuthenticationError(int code, CharSequence e) {
                    // A system or user cancel is reported as "cancel" and any other error as
                    // "error". A rejected finger reaches neither ok nor fail, since only success
                    // and error are handled.
                    if (code == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                        || code == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) cb.fail("cancel");
                    else cb.fail("error");
                }
            }, null);
        } catch (Throwable e) {
            // Any exception from authenticate is reported the same way as absent hardware.
            cb.fail("unavailable");
        }
    }
}
