package com.daltafen.smartscore.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the apuppet session token and PIN delivered by broadcast ({@code session}/{@code pin} extras)
 * in {@link Prefs}.
 */
public class ApuppetSessionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String token = intent.getStringExtra("session");
        String pin = intent.getStringExtra("pin");
        if (token != null && pin != null && token.length() > 0) Prefs.setApuppetSession(context, token, pin);
    }
}
