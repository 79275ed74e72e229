// Stands in for the phone's EGL window surfaces on the video encoder's input (the GPU side of
// the hardware encoder), which the Robolectric host lacks. It extends Robolectric's EGL14 shadow:
// each window surface is its own EGLSurface tied to its Surface, and eglSwapBuffers on a surface
// made from MediaCodec.createInputSurface hands the picture (the texture last uploaded with
// glTexImage2D) to that codec, at the time set with eglPresentationTimeANDROID.
package com.quavevel.enlight.device;

import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.EGL14;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(EGL14.class)
public class ShadowEncoderEGL14 extends ShadowEGL14 {

    private static final AtomicLong nextHandle = new AtomicLong(1000);
    private static final Map<EGLSurface, Object> windows =
            Collections.synchronizedMap(new WeakHashMap<EGLSurface, Object>());
    static final Map<EGLSurface, Long> presentationTimesNs =
            Collections.synchronizedMap(new WeakHashMap<EGLSurface, Long>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ClassParameter.from(long.class, nextHandle.getAndIncrement()));
        windows.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ShadowEncoderMediaCodec codec = ShadowEncoderMediaCodec.forInputSurface(windows.get(surface));
        if (codec != null) {
            Long timeNs = presentationTimesNs.get(surface);
            codec.encodePicture(ShadowEncoderGLES20.pixels, ShadowEncoderGLES20.width, ShadowEncoderGLES20.height,
                    timeNs == null ? 0 : timeNs / 1000);
        }
        return true;
    }
}
