// Stands in for the phone's EGL extension that stamps the next swapped picture with its
// presentation time (EGLExt.eglPresentationTimeANDROID), which the Robolectric host lacks.
package com.quavevel.enlight.device;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEncoderEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        ShadowEncoderEGL14.presentationTimesNs.put(surface, timeNs);
        return true;
    }
}
