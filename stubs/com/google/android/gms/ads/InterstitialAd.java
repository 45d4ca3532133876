// Stand-in for the ad service's InterstitialAd: no ad service is rebuilt here. Loading marks it
// loaded at once; show() uses it up and tells the listener that it closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
        // No ad service is asked, so the unit id goes nowhere.
    }

    public void loadAd(AdRequest adRequest)
    {
        loaded = true;
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        loaded = false;
        if(adListener != null)
            adListener.onAdClosed();
    }
}
