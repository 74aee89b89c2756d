package com.Zenritro.Roscopei2000.Utils.MJPEG;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes little-endian values to a file, as RIFF wants them.
 */
public class BinaryWriter {
    private RandomAccessFile file;

    public BinaryWriter(String path) throws IOException {
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
    }

    /**
     * The four characters as the int that RIFF stores, first character in the lowest byte.
     */
    public static int FourCC(String code) {
        return (code.charAt(0) & 0xFF) | (code.charAt(1) & 0xFF) << 8 | (code.charAt(2) & 0xFF) << 16 | (code.charAt(3) & 0xFF) << 24;
    }

    public void writeInt(int value) throws IOException {
        file.writeInt(Integer.reverseBytes(value));
    }

    public void writeShort(int value) throws IOException {
        file.writeShort(Short.reverseBytes((short) value));
    }

    public void writeFourCC(String code) throws IOException {
        writeInt(FourCC(code));
    }

    public void write(byte[] data, int start, int length) throws IOException {
        file.write(data, start, length);
    }

    public long position() throws IOException {
        return file.getFilePointer();
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public void close() throws IOException {
        file.close();
    }
}
