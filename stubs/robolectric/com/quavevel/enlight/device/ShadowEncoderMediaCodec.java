// Stands in for the phone's hardware H.264 encoder (MediaCodec with a Surface input), which the
// Robolectric host lacks. It extends Robolectric's buffer-to-buffer MediaCodec shadow: the input
// Surface exists, and each picture swapped onto it becomes one output sample holding a small
// record of the picture (no H.264): three big-endian ints (record width, record height, step)
// then the picture's RGBA bytes sampled every step pixels, top row first. At most 160 pixels a
// side. signalEndOfInputStream ends the stream with an empty END_OF_STREAM sample.
package com.quavevel.enlight.device;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {

    private static final int RECORD_SIDE = 160;
    private static final int SAMPLE_SIZE = 12 + RECORD_SIDE * RECORD_SIDE * 4;
    private static final long INPUT_TIMEOUT_US = 1000000;

    private static final Map<Surface, ShadowEncoderMediaCodec> inputSurfaces =
            Collections.synchronizedMap(new WeakHashMap<Surface, ShadowEncoderMediaCodec>());

    @RealObject
    private MediaCodec codec;
    private long lastPresentationTimeUs;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
            addEncoder(name, new CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        inputSurfaces.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        codec.queueInputBuffer(index, 0, 0, lastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * The codec whose input surface this is, or null.
     */
    static ShadowEncoderMediaCodec forInputSurface(Object surface) {
        return inputSurfaces.get(surface);
    }

    /**
     * One picture swapped onto the input surface: rgba rows as uploaded to GL, bottom row first.
     */
    void encodePicture(ByteBuffer rgba, int width, int height, long presentationTimeUs) {
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        ByteBuffer in = codec.getInputBuffer(index).order(ByteOrder.BIG_ENDIAN);
        int step = (Math.max(width, height) + RECORD_SIDE - 1) / RECORD_SIDE;
        int recordWidth = (width + step - 1) / step;
        int recordHeight = (height + step - 1) / step;
        in.putInt(recordWidth).putInt(recordHeight).putInt(step);
        for (int y = 0; y < recordHeight; y++) {
            int row = height - 1 - y * step;
            for (int x = 0; x < recordWidth; x++) {
                int at = (row * width + x * step) * 4;
                for (int k = 0; k < 4; k++) {
                    in.put(rgba.get(at + k));
                }
            }
        }
        lastPresentationTimeUs = presentationTimeUs;
        codec.queueInputBuffer(index, 0, in.position(), presentationTimeUs, 0);
    }
}
