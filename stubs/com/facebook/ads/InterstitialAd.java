// Stand-in for the Facebook Audience Network SDK (an ad service, not had here): a full-screen ad
// that fetches nothing; show() puts up a plain "Ad" dialog once loaded.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAd {

    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void loadAd() {
        // Loading finishes at once here, while the real SDK loads asynchronously.
        loaded = true;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        TextView text = new TextView(context);
        text.setText("Ad");
        Dialog dialog = new Dialog(context);
        dialog.setContentView(text);
        dialog.show();
        return true;
    }
}
