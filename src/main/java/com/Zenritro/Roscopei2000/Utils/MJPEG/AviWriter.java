package com.Zenritro.Roscopei2000.Utils.MJPEG;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes a RIFF AVI file with one video stream: hdrl (avih, strl with strh and strf), movi with
 * one 00dc chunk a frame, and an idx1 index. The headers are written when the file is closed,
 * in the room left for them at its start.
 */
public class AviWriter {
    public int framesPerSecond = 25;

    private static final int HEADERS_SIZE = 224;    // RIFF, hdrl with one strl, and movi's LIST header
    private static final int MOVI_POSITION = HEADERS_SIZE - 4; // idx1 offsets count from 'movi'
    private static final int AVIIF_KEYFRAME = 0x10;
    private static final int AVIF_HASINDEX = 0x10;

    private BinaryWriter file;
    private AviVideoStream stream;
    private ArrayList<int[]> index = new ArrayList<int[]>();   // offset, size, flags
    private int maxFrameSize = 0;

    public AviWriter(String path) {
        try {
            file = new BinaryWriter(path);
            file.write(new byte[HEADERS_SIZE], 0, HEADERS_SIZE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public AviVideoStream AddVideoStream() {
        stream = new AviVideoStream(this);
        return stream;
    }

    void writeFrame(boolean isKeyFrame, byte[] data, int start, int length) {
        try {
            index.add(new int[]{(int) file.position() - MOVI_POSITION, length, isKeyFrame ? AVIIF_KEYFRAME : 0});
            file.writeFourCC("00dc");
            file.writeInt(length);
            file.write(data, start, length);
            if (length % 2 != 0)
                file.write(new byte[1], 0, 1);  // chunks are word aligned
            maxFrameSize = Math.max(maxFrameSize, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void Close() {
        try {
            int moviEnd = (int) file.position();
            file.writeFourCC("idx1");
            file.writeInt(index.size() * 16);
            for (int[] entry : index) {
                file.writeFourCC("00dc");
                file.writeInt(entry[2]);
                file.writeInt(entry[0]);
                file.writeInt(entry[1]);
            }
            int fileEnd = (int) file.position();
            int frames = index.size();

            file.seek(0);
            file.writeFourCC("RIFF");
            file.writeInt(fileEnd - 8);
            file.writeFourCC("AVI ");

            file.writeFourCC("LIST");
            file.writeInt(HEADERS_SIZE - 12 - 20);
            file.writeFourCC("hdrl");
            file.writeFourCC("avih");
            file.writeInt(56);
            file.writeInt(1000000 / framesPerSecond);
            file.writeInt(maxFrameSize * framesPerSecond);
            file.writeInt(0);                   // padding granularity
            file.writeInt(AVIF_HASINDEX);
            file.writeInt(frames);
            file.writeInt(0);                   // initial frames
            file.writeInt(1);                   // streams
            file.writeInt(maxFrameSize);
            file.writeInt(stream.Width);
            file.writeInt(stream.Height);
            for (int i = 0; i < 4; i++)
                file.writeInt(0);

            file.writeFourCC("LIST");
            file.writeInt(4 + 64 + 48);
            file.writeFourCC("strl");
            file.writeFourCC("strh");
            file.writeInt(56);
            file.writeFourCC("vids");
            file.writeInt(stream.StreamCodec);
            file.writeInt(0);                   // flags
            file.writeShort(0);                 // priority
            file.writeShort(0);                 // language
            file.writeInt(0);                   // initial frames
            file.writeInt(1);                   // scale
            file.writeInt(framesPerSecond);     // rate: frames a second
            file.writeInt(0);                   // start
            file.writeInt(frames);              // length
            file.writeInt(maxFrameSize);
            file.writeInt(-1);                  // quality
            file.writeInt(0);                   // sample size
            file.writeShort(0);
            file.writeShort(0);
            file.writeShort(stream.Width);
            file.writeShort(stream.Height);

            file.writeFourCC("strf");
            file.writeInt(40);                  // BITMAPINFOHEADER
            file.writeInt(40);
            file.writeInt(stream.Width);
            file.writeInt(stream.Height);
            file.writeShort(1);                 // planes
            file.writeShort(stream.BitsPerPixel);
            file.writeInt(stream.StreamCodec);
            file.writeInt(stream.Width * stream.Height * stream.BitsPerPixel / 8);
            for (int i = 0; i < 4; i++)
                file.writeInt(0);

            file.writeFourCC("LIST");
            file.writeInt(moviEnd - HEADERS_SIZE + 4);
            file.writeFourCC("movi");
            file.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
