package com.belvevik.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class LockTest extends WithScreen {
    void deviceSecure(boolean secure) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    void noBiometrics() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    String unlock() throws InterruptedException {
        String before = shadowOf(screen.get().web).getLastEvaluatedJavascript();
        bridge.unlock();
        return nextPageCall(before);
    }

    @Test
    public void lockModeAndState() throws Exception {
        deviceSecure(true);
        bridge.setLockMode("owner");
        JSONObject i = new JSONObject(bridge.lockInfo());
        assertEquals("owner", i.getString("mode"));
        assertEquals(1, i.getInt("secure"));
        assertEquals(35, i.getInt("sdk"));
        bridge.setLockMode("everyone");
        assertEquals("off", new JSONObject(bridge.lockInfo()).getString("mode"));
    }

    @Test
    public void unlockWithBiometrics() throws Exception {
        bridge.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled");
        String cancelled = nextPageCall(null);
        assertEquals("onUnlock(false,\"cancel\")", cancelled);
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
        bridge.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("onUnlock(true,\"\")", nextPageCall(cancelled));
    }

    @Test
    public void unlockFallsBackToScreenLock() throws Exception {
        noBiometrics();
        deviceSecure(true);
        bridge.unlock();
        IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Lock.REQ_CRED, asked.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("onUnlock(true,\"\")", nextPageCall(null));

        String before = shadowOf(screen.get().web).getLastEvaluatedJavascript();
        bridge.unlock();
        asked = shadowOf(screen.get()).getNextStartedActivityForResult();
        shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onUnlock(false,\"cancel\")", nextPageCall(before));
    }

    @Test
    public void unlockWithoutScreenLockFails() throws Exception {
        noBiometrics();
        assertEquals("onUnlock(false,\"no_lock\")", unlock());
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
    }
}
