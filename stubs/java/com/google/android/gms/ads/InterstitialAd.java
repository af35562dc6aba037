// Stand-in for Google Mobile Ads' InterstitialAd: loads no ad, reports a no-fill failure (unless fill is set).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** Stand-in only: when true, loads succeed and a loaded ad can be shown once. */
    public static boolean fill;
    /** Stand-in only: how many ads have been shown. */
    public static int shown;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports ERROR_CODE_NO_FILL (or, with fill, a loaded ad) to the listener, posted on the main thread. */
    public void loadAd(AdRequest adRequest) {
        // The AdRequest and the ad unit ID are ignored here. The library throws
        // IllegalStateException when loadAd runs with no ad unit ID set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (adListener != null && fill)
                    adListener.onAdLoaded();
                else if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded ad, which the user closes at once; nothing without one. */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        shown++;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
