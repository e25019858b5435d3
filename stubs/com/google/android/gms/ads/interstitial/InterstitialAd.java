/* Stand-in for Google Mobile Ads (not served by the registry): this build has no ad service. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    /** There is no ad to load: the callback always hears onAdFailedToLoad. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // The failure reaches the callback synchronously, before load returns, so onAdLoaded never
        // runs.
        callback.onAdFailedToLoad(new LoadAdError("No ad: this build has no ad service"));
    }

    public abstract void show(Activity activity);

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
}
