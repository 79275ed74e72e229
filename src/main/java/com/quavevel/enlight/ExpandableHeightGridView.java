package com.quavevel.enlight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of my creations in the my_creation layout.
 */
public class ExpandableHeightGridView extends GridView {
    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
