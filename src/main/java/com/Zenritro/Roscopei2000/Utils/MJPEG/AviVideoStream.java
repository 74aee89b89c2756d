package com.Zenritro.Roscopei2000.Utils.MJPEG;

/**
 * The one video stream of an AviWriter; its fields go into the file's headers when it is closed.
 */
public class AviVideoStream {
    public int Width;
    public int Height;
    public int StreamCodec;
    public int BitsPerPixel;

    private AviWriter writer;

    AviVideoStream(AviWriter writer) {
        this.writer = writer;
    }

    /**
     * Appends one frame, a 00dc chunk, and its index entry.
     */
    public void WriteFrame(boolean isKeyFrame, byte[] data, int start, int length) {
        writer.writeFrame(isKeyFrame, data, start, length);
    }
}
