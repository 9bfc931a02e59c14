/*
 * Abstract base for interstitial ad helpers, plus shared static state fed by a playback broadcast
 * receiver. A caller passes an action to show(). Depending on the subclass's getState(), that
 * action runs before the show attempt, right after it, or when the subclass later reports a close
 * or failure. Subclasses supply attemptShow and getState and report outcomes through onClosed and
 * onFailed. The static receiver stores the current audio item on a Paused broadcast, but only
 * while awaitingCurrentItem is set.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    private Runnable pendingAction;
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    static boolean shown;
    private static AudioServiceReceiver receiver;
    static Context appContext;

    /**
     * Registers at most once: while a receiver is held, later calls do nothing until
     * unregisterReceiver clears it.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so a later registerReceiver call can
            // register a fresh receiver.
            receiver = null;
        }
    }

    /**
     * Clearing after running makes the action one-shot, so later close or fail callbacks don't
     * repeat it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * With RUN_BEFORE_SHOW the action runs first, and the second runPendingAction below then finds
     * null and only hides. If attemptShow returns false, any action still pending runs at once
     * whatever the state. With RUN_ON_CLOSE and a successful show, the action waits for onClosed.
     * Returns whether the ad was shown.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        pendingAction = runnable;
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdHelper.hide();
        }
        boolean adShown = attemptShow(activity);
        if (!adShown || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdHelper.hide();
        }
        return adShown;
    }

    protected void onHidden() {}

    /**
     * RUN_ON_CLOSE_OR_FAIL runs the action on either outcome, whereas RUN_ON_CLOSE runs it only
     * here. AdHelper.hide is called in every case.
     */
    protected final void onClosed() {
        if (getState() == AdState.RUN_ON_CLOSE || getState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdHelper.hide();
    }

    protected final void onFailed() {
        if (getState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdHelper.hide();
    }

    protected abstract boolean attemptShow(Activity activity);

    protected abstract int getState();

    protected abstract boolean isLoaded(Activity activity);

    protected abstract boolean isReady();

    protected abstract void load();

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
                // The state extra must name a PlaybackState constant, since valueOf throws on any
                // other name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Clearing the flag means only the first Paused broadcast after a request
                        // updates currentItem.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.galrimex.ost.boruto.full.mp3.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                            break;
                        }
                        break;
                }
            }
        }
    }
}
