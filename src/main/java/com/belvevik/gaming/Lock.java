/*
 * Stores an app-lock mode and asks Android's own screen lock to confirm the user. The mode is kept
 * in the private "zg" preferences and always normalised to off, owner or all. secure() decides
 * whether a device confirmation can be requested at all: info() reports it, and credential()
 * refuses to start without it. credential() reports failure through Auth.fail, while success only
 * comes back later as an activity result tagged REQ_CRED.
 */
package com.belvevik.gaming;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

// قفل البرنامج بقفل شاشة أندرويد (PIN/نمط/بصمة).
// mode: off / owner / all.
// المنطق هنا: حفظ الوضع + فحص التأمين + بناء info + طلب تأكيد الجهاز.
public class Lock {
    /**
     * Request code passed to startActivityForResult, so the caller can match the confirmation
     * result to this request.
     */
    static final int REQ_CRED = 5150;

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(AlarmUtil.PREFS, Context.MODE_PRIVATE);
    }

    public static String mode(Context ctx) {
        String m = prefs(ctx).getString("lockMode", "off");
        // Any stored value other than the three known modes, including a missing one, reads back
        // as "off", so callers only ever see those three strings.
        return (m == null || m.equals("off") || m.equals("owner") || m.equals("all")) ? (m == null ? "off" : m) : "off";
    }

    public static void setMode(Context ctx, String m) {
        if (m == null || !(m.equals("off") || m.equals("owner") || m.equals("all"))) m = "off";
        // commit() writes synchronously, so a mode read right after this call already sees the new
        // value.
        prefs(ctx).edit().putString("lockMode", m).commit();
    }

    // هل الجهاز عليه PIN/نمط/بصمة. بدون تأمين ما يقدر يطلب التحقق ولا يضمن القفل
    public static boolean secure(Context ctx) {
        // Any failure of the keyguard service is treated as "not secure", which in turn makes
        // credential() fail rather than throw.
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) return false;
            if (Build.VERSION.SDK_INT >= 23) return km.isDeviceSecure();
            return km.isKeyguardSecure();
        } catch (Throwable e) { return false; }
    }

    // يجمع الحالة بصيغة JSON: API + هل فيه بصمة + مسجلة + حالة التأمين + الوضع
    public static String info(Context ctx) {
        boolean hw = false, enrolled = false;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Bio23.state is only called on API 23 and above; its first two entries fill hw
                // and enrolled, and below 23 both stay 0.
                boolean[] st = Bio23.state(ctx);
                hw = st[0]; enrolled = st[1];
            }
        } catch (Throwable e) { }
        boolean sec = secure(ctx);
        // Built by hand as JSON; mode() only returns off, owner or all, so the quoted value never
        // needs escaping.
        return "{\"sdk\":" + Build.VERSION.SDK_INT
            + ",\"hw\":" + (hw ? 1 : 0)
            + ",\"enrolled\":" + (enrolled ? 1 : 0)
            + ",\"secure\":" + (sec ? 1 : 0)
            + ",\"mode\":\"" + mode(ctx) + "\"}";
    }

    // يطلع شاشة تأكيد الجهاز (PIN/نمط/بصمة) عبر startActivityForResult، ونتيجتها تجي بـ onActivityResult.
    // لو الجهاز بدون تأمين أو فشل الطلب يرجع fail("no_lock").
    static void credential(Activity act, Auth cb) {
        try {
            KeyguardManager km = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null || !secure(act)) { cb.fail("no_lock"); return; }
            Intent i = km.createConfirmDeviceCredentialIntent("برنامج Game Lounge",
                "ادخل رقم الشاشة عشان تفتح البرنامج");
            if (i == null) { cb.fail("no_lock"); return; }
            // cb is called here only on failure; a successful confirmation is never reported
            // through cb.ok inside this method.
            act.startActivityForResult(i, REQ_CRED);
        } catch (Throwable e) {
            cb.fail("no_lock");
        }
    }

    public interface Auth {
        void ok();
        void fail(String reason);
    }
}
