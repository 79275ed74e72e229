/*
 * Encodes a sequence of Bitmaps into an H.264 (AVC) MP4 file. The constructor configures a
 * MediaCodec encoder that takes its input from a Surface, wraps that Surface in an EGL window
 * surface, makes its context current and builds the FullFrameRect used for drawing. Each
 * encodeFrame first drains finished output into the MediaMuxer, then flips the bitmap, uploads it
 * as a GL texture, draws it over the whole viewport, stamps it with a presentation time and swaps
 * buffers to hand it to the encoder. finishEncoding signals end of input, drains what is left and
 * releases the encoder, EGL surface and muxer. The muxer is started inside drainEncoder once the
 * encoder reports its output format.
 */
package com.quavevel.enlight.controllers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;

import com.quavevel.enlight.controllers.drawview.FullFrameRect;
import com.quavevel.enlight.controllers.drawview.GlUtil;
import com.quavevel.enlight.controllers.drawview.Texture2dProgram;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class VideoEncoder {
    private MediaCodec encoder;
    private float frameRate = 30.0f;
    /**
     * Index of the next frame; turned into its presentation time and reset to 0 by finishEncoding.
     */
    private int frameCount = 0;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Stays -1 until drainEncoder sees INFO_OUTPUT_FORMAT_CHANGED and adds the track to the muxer.
     */
    private int trackIndex;
    private boolean muxerStarted;
    private int bitRate = 4000000; //4mb
    private FullFrameRect fullFrameRect;
    private int width;
    private int height;
    private EglWindowSurface inputSurface;
    /**
     * -1 means no GL texture exists yet; uploadBitmap creates it once and rebinds the same name on
     * later frames.
     */
    private int textureId = -1;

    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public VideoEncoder(File out, int width, int height, float frameRate, int level) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat myFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
        // Bits per second grow with pixel count, frame rate and level: 1280x720 at 30 fps with
        // level 1000 gives 921600 * 30 * 1.0 * 0.175 = 4,838,400.
        bitRate = Math.round( width * height * frameRate * (level/1000.0f) * 0.175f);
        // Surface color format means frames arrive through the input Surface rather than through
        // input buffers, matching createInputSurface below.
        myFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        myFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        myFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A negative interval asks the encoder for no key frames after the first one.
        myFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1);
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // createInputSurface has to come after configure and before start.
        encoder.configure(myFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = new EglWindowSurface(encoder.createInputSurface());
        encoder.start();
        try {
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            trackIndex = -1;
            muxerStarted = false;
            // The GLES20 calls in uploadBitmap and encodeFrame run against this context, which is
            // current only on the thread that made it current here.
            inputSurface.makeCurrent();
            fullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TextureType.TEXTURE_2D));
            frameCount = 0;

        } catch (Throwable e) {
            // Releases what was already created before rethrowing, so a failed constructor leaves
            // no running codec.
            encoder.release();
            inputSurface.release();
            if (muxer != null) muxer.release();
            throw new RuntimeException(
                    "MediaMuxer creation failed", e);
        }
    }

    /**
     * Presentation time for a frame index in nanoseconds, at the exact rate (29.97 too). Frame 45
     * at 30 fps gives 1,500,000,000.
     */
    private long computePresentationTimeNsec(int frameIndex) {
        final long ONE_BILLION = 1_000_000_000;
        return Math.round(frameIndex * ONE_BILLION / (double) frameRate);
    }

    /**
     * Moves finished output buffers into the muxer. With endOfStream false it returns on the first
     * 10 ms poll that yields nothing, so encodeFrame does not block; with true it signals end of
     * input first and keeps polling until a buffer carries the end-of-stream flag.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void drainEncoder(boolean endOfStream) {
        int TIMEOUT_USEC = 10000;
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            // A swallowed dequeue exception leaves -1, the value of INFO_TRY_AGAIN_LATER, so it is
            // handled like an empty poll. In the final drain, which waits for the end of stream, it
            // is thrown on.
            int encoderStatus = -1;
            try {
                encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            } catch (RuntimeException e) {
                if (endOfStream) throw e;
            }
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The output buffer array is fetched again, since later indexes refer to the new
                // array.
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d("EncodeAndMuxTest", "encoder output format changed: " + newFormat);
                // The track format comes from the encoder's first reported output format and the
                // muxer can start only after its track is added, so no sample is written before
                // this branch has run.
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w("EncodeAndMuxTest", "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Restricts the buffer to the bytes bufferInfo marks as valid before writing
                    // them.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }
                // Each dequeued buffer goes back to the codec, written or not, so the encoder
                // keeps output buffers to fill; false means nothing is rendered to a surface.
                encoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("EncodeAndMuxTest", "reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void releaseEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Loads the bitmap's pixels into the shared texture, creating it with linear filtering and
     * edge clamping on first use. The buffer is sized at 4 bytes per pixel, so a 1080x1920 frame
     * takes 8,294,400 bytes, uploaded as RGBA unsigned bytes.
     */
    public void uploadBitmap(Bitmap bitmap) {

        if (textureId == -1) {
            int[] texturenames = new int[1];
            GLES20.glGenTextures(1, texturenames, 0);
            this.textureId = texturenames[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4); //calculate how many bytes our image consists of.
        buffer.order(ByteOrder.BIG_ENDIAN);
        bitmap.copyPixelsToBuffer(buffer); //Move the byte data to the buffer
        // copyPixelsToBuffer advances the position, and GL reads from the current position, so it
        // is set back to 0.
        buffer.position(0);
        //Push image to the texture
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                bitmap.getWidth(),
                bitmap.getHeight(),
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                buffer);
    }

    /**
     * Call once after the last encodeFrame; the encoder and muxer are released afterwards, so this
     * object cannot encode more frames. Returns true whenever it completes.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean finishEncoding() {

        drainEncoder(true);
        releaseEncoder();

        frameCount = 0;

        return true;

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void encodeFrame(Bitmap frame) {

        drainEncoder(false);
        Matrix matrix = new Matrix();
        // GL texture rows start at the bottom, so the bitmap is flipped vertically to keep the
        // video upright; the flipped copy is a new Bitmap and the caller's frame is left as it
        // was.
        matrix.postScale( 1f , -1f );
        frame = Bitmap.createBitmap( frame , 0,0,frame.getWidth(),frame.getHeight() , matrix , true );
        uploadBitmap(frame);
        GLES20.glViewport(0, 0, width, height);

        fullFrameRect.drawFrame(textureId,GlUtil.IDENTITY_MATRIX);

        // Must precede swapBuffers, which submits the frame carrying this time; frame 60 at 30 fps
        // is stamped at 2 seconds.
        inputSurface.setPresentationTime(computePresentationTimeNsec(frameCount));
        inputSurface.swapBuffers();
        frameCount++;

    }

    /**
     * Binds the encoder's input Surface to an EGL display, an ES 2 context and a window surface,
     * so GL drawing on this thread ends up as encoder input.
     */
    @RequiresApi(api = 17)
    private static class EglWindowSurface {
        private EGLContext eglContext;   // EGLContext handle
        private EGLDisplay eglDisplay;   // EGLDisplay handle
        private EGLSurface eglSurface;   // EGLSurface handle
        private Surface surface = null;

        public EglWindowSurface(Surface surface) {


            if (surface == null) {
                throw new NullPointerException();
            }
            this.surface = surface;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            eglSurface = EGL14.EGL_NO_SURFACE;

            initEgl();
        }

        private void checkEglError(String msg) {
            int error;
            if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }

        private void initEgl() {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw new RuntimeException("unable to get EGL14 display");
            int []versions = new int[2];

            // versions receives the major and minor EGL version.
            if (!EGL14.eglInitialize(eglDisplay, versions, 0, versions, 1)) {
                throw new RuntimeException("unable to initialize EGL14");
            }

            EGLConfig[] configs = new EGLConfig[1];
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };

            int[] numConfigs = new int[1];

            // Asks for one RGBA 8888, ES 2 capable config marked recordable, which Android
            // requires for a surface feeding a video encoder; the result is used as configs[0].
            EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0);

            checkEglError("eglCreateContext RGB888+recordable ES2");

            // Configure context for OpenGL ES 2.0.
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };

            // Version 2 context with no shared context.
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
            checkEglError("eglCreateContext");

            // Create a window surface, and attach it to the Surface we received.
            int[] surfaceAttribs = {EGL14.EGL_NONE};
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttribs, 0);
            checkEglError("eglCreateWindowSurface");

        }

        /**
         * Unbinds the context before destroying the surface and context, then terminates the
         * display and releases the Surface; the handles are reset to their empty values.
         */
        public void release() {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {

                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglReleaseThread();

                EGL14.eglTerminate(eglDisplay);
            }
            surface.release();
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglSurface = EGL14.EGL_NO_SURFACE;
            surface = null;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void setPresentationTime(long currentTimeNsec) {
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, currentTimeNsec);
            checkEglError("eglPresentationTimeANDROID");
        }

        public void makeCurrent() {
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            checkEglError("eglMakeCurrent");
        }

        public boolean swapBuffers() {
            boolean result = EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            checkEglError("eglSwapBuffers");
            return result;
        }

    }

}
