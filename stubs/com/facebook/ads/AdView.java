// Stand-in for the Facebook Audience Network SDK (an ad service, not had here): a banner that
// fetches nothing and shows a plain "Ad" strip once loaded.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {

    /**
     * Placement and size are ignored here, while the SDK's AdView uses both.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    public void loadAd() {
        setText("Ad");
    }
}
