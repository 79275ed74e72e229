/*
 * A RelativeLayout that reports changes of its own visibility to one registered listener. The
 * listener is kept both in a plain field and through a weak reference, and onVisibilityChanged
 * reads it through the weak reference.
 */
package com.quavevel.enlight.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class RelativeVisListener extends RelativeLayout {

    VisibilityChangeListener visibilityChangeListener;
    WeakReference<VisibilityChangeListener> mListener;

    public RelativeVisListener(Context context) {
        super(context);
    }

    public RelativeVisListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeVisListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RelativeVisListener(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public interface VisibilityChangeListener {
        void onVisibilityChanged(int visibility);
    }

    public void setVisibilityChangeListener(VisibilityChangeListener visibilityChangeListener) {
        this.visibilityChangeListener = visibilityChangeListener;
        // The plain field set above keeps the listener reachable as long as this layout is, so
        // get() does not return null while this layout holds it.
        mListener = new WeakReference<>(visibilityChangeListener);
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Android also calls this when an ancestor's visibility changes and passes that ancestor
        // as changedView; the identity check forwards only changes made on this layout itself.
        if( mListener != null && changedView == this){
            VisibilityChangeListener mListener = this.mListener.get();
            if( mListener != null )
                mListener.onVisibilityChanged(visibility);
        }
    }
}
