/* Stand-in for Google Mobile Ads (not served by the registry): this build has no ad service. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
