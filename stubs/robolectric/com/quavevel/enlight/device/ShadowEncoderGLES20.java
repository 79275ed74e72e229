// Stands in for the phone's GPU texture upload (GLES20.glTexImage2D), which the Robolectric host
// lacks. It extends Robolectric's GLES20 shadow and keeps the RGBA bytes last uploaded, which the
// EGL stand-in hands to the encoder as the drawn picture; other GL drawing calls do nothing here.
package com.quavevel.enlight.device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(GLES20.class)
public class ShadowEncoderGLES20 extends ShadowGLES20 {

    static volatile ByteBuffer pixels;
    static volatile int width;
    static volatile int height;

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalFormat, int w, int h, int border,
                                       int format, int type, Buffer data) {
        width = w;
        height = h;
        pixels = (ByteBuffer) data;
    }
}
