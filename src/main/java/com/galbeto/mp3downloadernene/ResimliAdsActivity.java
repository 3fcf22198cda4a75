/*
 * Puts Facebook Audience Network ads on screen for its subclasses. A banner goes into a container
 * that the caller names by view id, and a full-screen ad is built, loaded and shown in one call.
 * The launch ad is that same full-screen ad.
 */
package com.galbeto.mp3downloadernene;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

// Base of the app's main screen: shows its Facebook Audience Network ads.
public class ResimliAdsActivity extends AppCompatActivity {

    static final String BANNER_PLACEMENT_ID = "banner_placement";
    static final String INTERSTITIAL_PLACEMENT_ID = "interstitial_placement";

    // The launch ad: a full-screen ad as the app opens
    public void FacebookShowSplash() {
        FacebookShowInterstitial();
    }

    public void FacebookShowBanner(int id) {
        // The view with this id must be a ViewGroup, or the cast throws, and each call adds one
        // more banner to it.
        AdView adView = new AdView(this, BANNER_PLACEMENT_ID, AdSize.BANNER_HEIGHT_50);
        ((ViewGroup) findViewById(id)).addView(adView);
        adView.loadAd();
    }

    public void FacebookShowInterstitial() {
        InterstitialAd interstitialAd = new InterstitialAd(this, INTERSTITIAL_PLACEMENT_ID);
        interstitialAd.loadAd();
        interstitialAd.show();
    }
}
