/*
 * Base for interstitial helpers: subclasses report ad state and readiness, while show() and the
 * activity-lifecycle hooks decide when the caller's deferred action runs, each path ending in
 * AdLoader.afterInterstitial(). Separately, a static receiver listens for playback-state
 * broadcasts and, while awaitingItem is set, stores the item carried by the next Paused broadcast
 * in the shared static currentItem.
 */
package com.mivorio.dev614192.app737400;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;

    static boolean isReceiverRegistered;
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;

    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context context;

    /**
     * The null check keeps repeated calls from registering a second receiver.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later register call creates a fresh
            // receiver.
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev614192.app737400.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev614192.app737400.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set is captured,
                        // because the flag is cleared right after reading the item.
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev614192.app737400.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the action, then runs it at once if the ad is IDLE, cannot be shown, or is already
     * READY; otherwise, such as while LOADING and showable, the action waits for a lifecycle hook.
     * Returns whether canShowFor allowed showing.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == InterstitialState.IDLE) {
            runPendingAction();
            AdLoader.afterInterstitial();
        }
        boolean cont = canShowFor(activity);
        if (!cont || getState() == InterstitialState.READY) {
            runPendingAction();
            AdLoader.afterInterstitial();
        }
        return cont;
    }

    /**
     * Clearing the field makes each stored action run at most once, even when several paths call
     * this.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean isReady(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract int getState();

    protected abstract boolean canShowFor(Activity activity);
    protected abstract void load();
    protected void onReset() { }

    /**
     * A pause while the ad is loading or on screen releases the waiting action.
     */
    protected final void onActivityPaused() {
        if (getState() == InterstitialState.LOADING || getState() == InterstitialState.SHOWING)
            runPendingAction();
        AdLoader.afterInterstitial();
    }

    /**
     * A destroy releases the action only if the ad was showing.
     */
    protected final void onActivityDestroyed() {
        if (getState() == InterstitialState.SHOWING)
            runPendingAction();
        AdLoader.afterInterstitial();
    }
}
