/*
 * Compiles and links a GLES 2 program that passes 2D positions straight to clip space and samples
 * one 2D texture at coordinates transformed by a 4x4 matrix, then caches its attribute and uniform
 * locations. Both the constructor and draw need a current GL context on the calling thread. draw
 * binds the program, the texture and the vertex arrays, issues one triangle-strip draw and then
 * unbinds them.
 */
package com.quavevel.enlight.controllers.drawview;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * GLES 2 program that samples a 2D texture onto the geometry it is given.
 */
public class Texture2dProgram {

    public enum TextureType {TEXTURE_2D}

    /**
     * aTexCoord is a vec4 while draw supplies two floats per vertex. GL fills z with 0 and w with
     * 1, so the matrix's translation column still applies.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * GLES 2 fragment shaders have no default float precision, so the precision line is required.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * The GL object name and locations, valid only in the context that created them.
     */
    private final int program;
    private final int aPosition;
    private final int aTexCoord;
    private final int uTexMatrix;
    private final int uTexture;

    public Texture2dProgram(TextureType type) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a link failure the info log is thrown as the message. The constructor then never
        // reaches the location lookups.
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("GL program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // A name the linker dropped as unused gives -1, and GL ignores calls made with location
        // -1.
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uTexture = GLES20.glGetUniformLocation(program, "sTexture");
    }

    private static int loadShader(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile failure throws with the shader's log before the program is linked.
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("GL shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Draws a triangle strip of vertexCount 2D points, each with its texture coordinate.
     */
    public void draw(int textureId, float[] texMatrix, FloatBuffer vertices, FloatBuffer texCoords, int vertexCount) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, the unit made active above.
        GLES20.glUniform1i(uTexture, 0);
        // transpose must be false in GLES 2, so texMatrix is taken as column-major, the layout
        // android.opengl.Matrix produces.
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Two floats per vertex with stride 0 means tightly packed. Each buffer must be positioned
        // at 0, which FullFrameRect ensures.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        // With FullFrameRect's 4 vertices, the strip forms two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        // Binding 0 afterwards means no texture or program stays bound for later GL calls in this
        // context.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
