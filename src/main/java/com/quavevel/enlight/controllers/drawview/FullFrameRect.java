package com.quavevel.enlight.controllers.drawview;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad covering the whole viewport, drawn with a texture program.
 */
public class FullFrameRect {

    // Corners in clip space and their texture coordinates, in triangle strip order.
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final Texture2dProgram program;
    private final FloatBuffer vertices = floatBuffer(VERTICES);
    private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(textureId, texMatrix, vertices, texCoords, VERTICES.length / 2);
    }
}
