/* Stand-in for Google Mobile Ads (not served by the registry): this build has no ad service. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
