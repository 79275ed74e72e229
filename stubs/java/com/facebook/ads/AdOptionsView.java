// Stand-in for the ad network client's ad choices view: an empty FrameLayout; no network.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout adLayout) {
        super(context);
    }
}
