/*
 * Broadcast receiver whose onReceive ignores its context and intent, so a delivered broadcast
 * changes nothing.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
