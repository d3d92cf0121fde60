package ar.com.lanvolor.unigis_deliveries.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;

/**
 * Logs screen events: SCREEN_OFF as SCREEN OFF, SCREEN_ON while the keyguard is locked as
 * SCREEN LOCK, USER_PRESENT as SCREEN UNLOCK.
 */
public class myMultiBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            UNIApp.myCustomLog(Constants.ACT_SCROFF);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) UNIApp.myCustomLog(Constants.ACT_SCRLOCK);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            UNIApp.myCustomLog(Constants.ACT_SCRUNLOCK);
        }
    }
}
