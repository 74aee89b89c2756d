/*
 * Stand-in for the Wi-Fi inspection camera, a device that is not here. It speaks the TCP protocol
 * that the app's Utils/InspectionCamera reads and writes, on port 39625, written from that code:
 * status datagrams with the battery level, the live video as JPEG pellets, and the camera's
 * stored files. Every value it sends comes from its arguments and the files it is given.
 *
 *   java stubs/camera/CameraStandIn.java ADDRESS BATTERY FRAMES_FOLDER FILES_FOLDER
 *
 * A line "capture" on standard input presses the camera's capture button once.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Serves one app connection at a time: main blocks in serve until it returns, while a daemon
 * thread turns each "capture" line on standard input into a flag that the next status datagram
 * reports once and clears. In serve, a reader thread reads 20-byte messages, skips any not
 * starting with the four token bytes, takes front side and streaming state from the app's
 * datagrams and answers directory and file-range requests. The calling thread sends a status
 * datagram at least 500 ms apart and, while streaming, the next image of the sorted frames folder
 * on each pass of a loop that sleeps 60 ms, wrapping round at the end. Both threads write through
 * the synchronized send so their messages do not interleave, and serve returns once the reader
 * thread ends.
 */
public class CameraStandIn {
    static final int PORT = 39625;
    static final byte[] TOKENS = {'B', 'k', '8', 'K'};
    static final int IMAGE_PELLET = 1, DATAGRAM = 2, FS_INFO_REQUEST = 6, FS_INFO_HDR = 7, FS_FILE_DATA = 8;
    static final int FS_INFO = 1, FS_FILE = 2;
    static final int MAX_PELLET = 100000;      // below the app's read buffer
    static final int FILE_NAME_LENGTH = 256;

    final int battery;
    final File framesFolder, filesFolder;
    volatile boolean capture = false;
    volatile boolean streaming = false;
    byte frontSide = 0;

    CameraStandIn(int battery, File framesFolder, File filesFolder) {
        this.battery = battery;
        this.framesFolder = framesFolder;
        this.filesFolder = filesFolder;
    }

    public static void main(String[] args) throws Exception {
        final CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[1]), new File(args[2]), new File(args[3]));
        ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getByName(args[0]));
        System.out.println("camera listening on " + args[0] + ":" + PORT);
        Thread input = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    String line;
                    while ((line = in.readLine()) != null)
                        if (line.trim().equals("capture"))
                            camera.capture = true;
                } catch (IOException ignored) {
                }
            }
        };
        input.setDaemon(true);
        input.start();
        while (true) {
            Socket socket = server.accept();
            System.out.println("app connected");
            camera.serve(socket);
            System.out.println("app disconnected");
        }
    }

    static byte[] header(int type, int length) {
        byte[] message = new byte[length];
        System.arraycopy(TOKENS, 0, message, 0, 4);
        message[4] = (byte) type;
        return message;
    }

    static void putInt(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            b[at + i] = (byte) (value >> (8 * i));
    }

    static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    void serve(final Socket socket) throws IOException {
        streaming = false;
        final OutputStream out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    byte[] message = new byte[20];
                    while (true) {
                        in.readFully(message);
                        if (!Arrays.equals(Arrays.copyOf(message, 4), TOKENS))
                            continue;
                        if (message[4] == DATAGRAM)
                            readDatagram(message);
                        else if (message[4] == FS_INFO_REQUEST && message[5] == FS_INFO)
                            send(out, directory());
                        else if (message[4] == FS_INFO_REQUEST && message[5] == FS_FILE) {
                            byte[] name = new byte[FILE_NAME_LENGTH];
                            in.readFully(name);
                            int length = 0;
                            while (length < name.length && name[length] != 0)
                                length++;
                            send(out, fileData(new String(name, 0, length, "ISO-8859-1"), getInt(message, 8), getInt(message, 12), getInt(message, 16)));
                        }
                    }
                } catch (EOFException e) {
                    // the app closed the connection
                } catch (IOException e) {
                    System.out.println("connection: " + e.getMessage());
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        };
        reader.start();
        String[] frames = framesFolder.list();
        Arrays.sort(frames);
        int frameNumber = 0;
        long nextDatagram = 0;
        try {
            while (reader.isAlive()) {
                if (System.currentTimeMillis() >= nextDatagram) {
                    send(out, datagram());
                    nextDatagram = System.currentTimeMillis() + 500;
                }
                if (streaming && frames.length > 0) {
                    send(out, frame(Files.readAllBytes(new File(framesFolder, frames[frameNumber % frames.length]).toPath()), frameNumber));
                    frameNumber++;
                }
                Thread.sleep(60);
            }
        } catch (Exception e) {
            socket.close();
        }
    }

    synchronized void send(OutputStream out, byte[] message) throws IOException {
        out.write(message);
        out.flush();
    }

    void readDatagram(byte[] message) {
        if (message[5] != frontSide) {
            frontSide = message[5];
            System.out.println("front_side_camera " + frontSide);
        }
        streaming = message[7] == 0;
        if (message[8] != 0)
            System.out.println("shutdown_request " + message[8]);
    }

    byte[] datagram() {
        byte[] message = header(DATAGRAM, 20);
        message[5] = frontSide;
        message[7] = (byte) (streaming ? 0 : 1);
        message[15] = (byte) battery;
        if (capture) {
            message[16] = 1;
            capture = false;
        }
        message[18] = 1;                 // imager connected
        return message;
    }

    // One frame as pellets, each a header, its data and a 4-byte trailer, with nothing between them
    static byte[] frame(byte[] jpeg, int frameNumber) {
        int pellets = (jpeg.length + MAX_PELLET - 1) / MAX_PELLET;
        byte[] message = new byte[jpeg.length + pellets * 24];
        int at = 0;
        for (int p = 0; p < pellets; p++) {
            int start = p * MAX_PELLET;
            int length = Math.min(MAX_PELLET, jpeg.length - start);
            byte[] header = header(IMAGE_PELLET, 20);
            putInt(header, 6, frameNumber, 2);
            putInt(header, 8, p, 2);
            putInt(header, 10, pellets, 2);
            putInt(header, 12, length, 4);
            putInt(header, 16, jpeg.length, 4);
            System.arraycopy(header, 0, message, at, 20);
            System.arraycopy(jpeg, start, message, at + 20, length);
            at += 20 + length + 4;
        }
        return message;
    }

    byte[] directory() {
        File[] files = filesFolder.listFiles();
        Arrays.sort(files);
        byte[] message = header(FS_INFO_HDR, 28 + files.length * 28);
        putInt(message, 24, files.length, 4);
        for (int i = 0; i < files.length; i++) {
            int at = 28 + i * 28;
            String name = files[i].getName();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(files[i].lastModified());
            putInt(message, at, (c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH), 2);
            putInt(message, at + 2, c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2, 2);
            putInt(message, at + 4, (int) files[i].length(), 4);
            for (int k = 0; k < name.length() && k < 15; k++)
                message[at + 8 + k] = (byte) name.charAt(k);
            int dot = name.lastIndexOf('.');
            String base = dot < 0 ? name : name.substring(0, dot);
            boolean audio = !name.toUpperCase().endsWith(".WAV")
                    && (new File(filesFolder, base + ".WAV").exists() || new File(filesFolder, base + ".wav").exists());
            putInt(message, at + 24, audio ? 1 : 0, 4);
        }
        return message;
    }

    byte[] fileData(String name, int request, int offset, int count) throws IOException {
        RandomAccessFile file = new RandomAccessFile(new File(filesFolder, name), "r");
        int length = (int) Math.max(0, Math.min(count, file.length() - offset));
        byte[] message = header(FS_FILE_DATA, 28 + length);
        putInt(message, 20, request, 4);
        putInt(message, 24, length, 4);
        file.seek(offset);
        file.readFully(message, 28, length);
        file.close();
        return message;
    }
}
