/*
 * Starts HomeActivity in a new task for every broadcast received, whatever its action, and ignores
 * any failure to start it.
 */
package com.daltafen.smartscore.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent launch = new Intent(context, HomeActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } catch (Throwable ignore) {
        }
    }
}
