package com.torneTo.myapp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads and keeps the ad slot
 * empty and hidden, so the screen lays out as it would without a network ad.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Empties and hides the screen's content ad slot. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back; with no ad loaded there is nothing to restart. */
    public static void restart() {
    }
}
