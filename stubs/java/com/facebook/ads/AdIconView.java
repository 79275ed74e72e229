// Stand-in for the ad network client's ad icon view: a plain ImageView; no network.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdIconView extends ImageView {
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
