/*
 * Test helper that registers itself with the LocalBroadcastManager for a fixed set of actions when
 * it is built, and keeps every matching intent in arrival order. await runs the main looper and
 * scans that list, by the real clock, until an intent with the wanted action turns up.
 */
package com.mivorio.dev27966.app213458;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Test helper: records the local broadcasts with the given actions, in order. */
class BroadcastRecorder extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    BroadcastRecorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only a filter holding all of them, so the
        // default category is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Runs the main looper until a broadcast with the action arrives; null after the timeout. */
    Intent await(String action, long timeoutMillis) throws InterruptedException {
        // The timeout is wall-clock, and the 10 ms sleep between rounds gives worker threads time
        // to post their broadcasts.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers its broadcasts through the main looper, so nothing
            // arrives unless the looper is run.
            shadowOf(Looper.getMainLooper()).idle();
            // The scan starts from the beginning of the list, so an intent received earlier is
            // returned at once; callers clear the list to wait for a new one.
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }
}
