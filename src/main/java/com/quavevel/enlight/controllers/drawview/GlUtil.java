package com.quavevel.enlight.controllers.drawview;

import android.opengl.Matrix;

/**
 * GL helpers for the video encoder.
 */
public class GlUtil {
    /**
     * 4x4 identity matrix: texture coordinates pass through unchanged.
     */
    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }
}
