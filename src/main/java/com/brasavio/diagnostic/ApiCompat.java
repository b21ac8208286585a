/*
 * Two thin static helpers that forward to the platform. One registers a broadcast receiver on the
 * activity with explicit flags and returns the call's result. The other sets a window's preferred
 * display mode id.
 */
package com.brasavio.diagnostic;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

public final class ApiCompat {
    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static void setPreferredDisplayModeId(WindowManager.LayoutParams layoutParams, int preferredDisplayModeId) {
        layoutParams.preferredDisplayModeId = preferredDisplayModeId;
    }
}
