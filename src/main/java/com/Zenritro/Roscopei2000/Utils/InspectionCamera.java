/*
 * Connects over TCP to a camera at a user-entered IP address and either shows its live image
 * frames or downloads its stored files, depending on whether the current activity is a
 * LiveViewActivity or a LibraryActivity. connect starts a ListeningRunnable thread that opens the
 * socket, sends the opening request and then loops over decodeStreamData, which reads a 20-byte
 * header and dispatches on its type byte to the frame, datagram, directory or file-data handler.
 * Every read lands in the shared buffer from offset zero, so each handler must parse a header
 * before the next readStream overwrites it, and frame or file bytes are copied on into
 * mImageBuffer. Dialogs and views are updated through runOnUiThread, while socket writes are kept
 * off the UI thread. disconnect stops the loop and stores the time, which connect later uses to
 * make the user wait before reconnecting.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.LibraryActivity;
import com.Zenritro.Roscopei2000.LiveViewActivity;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.R;
import com.Zenritro.Roscopei2000.Utils.MJPEG.AviVideoStream;
import com.Zenritro.Roscopei2000.Utils.MJPEG.AviWriter;
import com.Zenritro.Roscopei2000.Utils.MJPEG.BinaryWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Holds one camera session: connection flags, the receive buffers, the remote directory with its
 * download cursor, and the video recorder. Most of this state is touched only by the listening
 * thread. The public methods called from the UI either just set a flag that the listening thread
 * reads, or hand their socket write to a new thread.
 */
public class InspectionCamera {
    private final static String TAG = InspectionCamera.class.getSimpleName();

    /**
     * Read timeout in milliseconds set on the socket. readStream retries a timed-out read up to
     * SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION times, so one read gives up after about 10 × 1000
     * ms = 10 seconds without data.
     */
    static final int SOCKET_TIMEOUT = 1000;
    static final int SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION = 10;


    /**
     * Counters behind the download progress bar: handleReceivedData shows mBytesTransferred * 1000
     * / mBytesToTransfer on a bar whose maximum is 1000. startDirectoryTransfer resets both and
     * sets the total to the sum of the selected file lengths.
     */
    int mBytesTransferred = 0;
    int mBytesToTransfer = 1;
    /**
     * Created on the UI thread by startDirectoryTransfer, and dismissed and set to null by
     * continueDirectoryTransfer once the last file is done.
     */
    ProgressDialog progress;

    /**
     * Static, so it is shared by every instance; it holds the address the listening thread
     * connects to and the one shown in the connecting spinner.
     */
    static String ipAddress = "";

    /**
     * Minimum number of seconds between the last disconnect and a new connect; connect shows a
     * countdown dialog until it has passed.
     */
    static final int CONNECTION_DELAY = 15;

    /**
     * Set by takeImage and cleared after the next received frame has been saved. captureVideo is
     * volatile because the UI side toggles it while the listening thread reads it once per frame.
     */
    private boolean captureImage = false;
    private volatile boolean captureVideo = false;
    /**
     * Created but not started here; isConnected reports whether this thread is alive, and connect
     * replaces it with a fresh thread whenever it has ended.
     */
    private Thread listeningThread = new Thread(new ListeningRunnable());
    /**
     * Receive buffer: readStream fills it from index 0 on every call, so its contents are valid
     * only until the next read, and it must hold the largest single read, a pellet body or a file
     * chunk.
     */
    private byte[] buffer = new byte[104096];

    /**
     * Holds one assembled frame or one file chunk, copied out of buffer before the next read
     * overwrites that.
     */
    private byte[] mImageBuffer = new byte[RO2K_IMAGE_BUFFER_SIZE];

    /**
     * Checked by readStream and by the decode loop so that either ends early; set by disconnect or
     * by the spinner when no data arrives, and reset to false each time a listening thread starts.
     */
    public boolean stopListening = false;
    public ImageView imgTarget = null;
    public TextView imgText = null;

    /**
     * Set by the packet handlers via setDataReceived; the spinner's watcher thread polls it to
     * decide whether the connection succeeded.
     */
    boolean dataReceived = false;

    Socket mSocket = null;

    InputStream mReadStream = null;
    OutputStream mWriteStream = null;

    /**
     * Serves both as the outgoing control state and as the last status received: decodeDatagram
     * overwrites every field, so a later sendDatagram sends back the camera's latest values except
     * for the fields changed in between.
     */
    Datagram mDatagram = new Datagram();

    /**
     * 1024 * 300 = 307200 bytes, the upper limit for an assembled frame or file chunk.
     */
    private static final int RO2K_IMAGE_BUFFER_SIZE = 1024 * 300;
    private static final int RO2K_RECEIVER_BUFFER_SIZE = 44096;
    private static final int RO2K_RECEIVER_BUFFER_JUNKLENGTH = 2000;
    /**
     * Largest number of file bytes asked for in one request; a 2500-byte file is fetched as chunks
     * of 1000, 1000 and 500.
     */
    private static final int RO2K_RECEIVER_BUFFER_CHUNK_SIZE = 1000;

    /**
     * Connect timeout in milliseconds, 5 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 1000 * 5;
    /**
     * The file name in a file request is always padded to this many bytes, making that request 20
     * + 256 = 276 bytes long.
     */
    private static final int MAX_WLAN_FILE_NAME_LENGTH = 256;

    /**
     * Keeps the activity and the two views used for display and the recording timer; imgTarget may
     * be null, in which case receiveVideoFrame skips decoding frames for display.
     */
    public InspectionCamera(Activity currentActivity, ImageView imgTarget, TextView imgText) {
        this.currentActivity = currentActivity;
        this.imgTarget = imgTarget;
        this.imgText = imgText;
        initialize();

    }

    /**
     * Starts with video_transport_suspended at 1 and the other flags at 0; sendStartVideoTransfer
     * later sets the suspended flag to 0 and sends it, which is what asks the camera for frames.
     */
    void initialize() {
        mDatagram.imager_connected    = 0;
        mDatagram.front_side_camera   = 0;
        mDatagram.firmware_update     = 0;
        mDatagram.video_transport_suspended = 1;
        mDatagram.shutdown_request    = 0;
        mDatagram.zoom = 0;
        mDatagram.pairing_mode        = 0;
        mDatagram.bootloader_update   = 0;
        mDatagram.update_section      = 0;
        mDatagram.up_is_up            = 0;

    }


    /**
     * The activity type decides the session's purpose: a LiveViewActivity gets a start-video
     * request, a LibraryActivity gets a directory request.
     */
    public Activity currentActivity = null;

    void clearDataReceived() {
        dataReceived = false;
    }

    /**
     * True while the listening thread runs, which includes the connecting phase before a socket
     * exists, so it reports the thread's state rather than the socket's.
     */
    public boolean isConnected() {
        return listeningThread.isAlive();
    }

    /**
     * Clears dataReceived, then on the UI thread shows a non-cancelable spinner and starts a
     * watcher thread that waits for the first packet. If none arrives in time the watcher ends the
     * session and shows a failure dialog; otherwise it just dismisses the spinner.
     */
    private void showConnectingSpinner() {
        clearDataReceived();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                final ProgressDialog connectingSpinner = new ProgressDialog(currentActivity);
                connectingSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                connectingSpinner.setIndeterminate(true);
                connectingSpinner.setCancelable(false);
                connectingSpinner.setMessage(String.format(currentActivity.getString(R.string.connecting_to), ipAddress));
                connectingSpinner.setTitle(R.string.connect);
                connectingSpinner.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // wait for connection
                        int counter = 50;
                        // Polls every 100 ms for at most 50 rounds, so the camera gets about 5
                        // seconds to send its first packet after the spinner appears.
                        while (counter > 0 && !dataReceived) {
                            counter--;
                            try {
                                Thread.sleep(100);
                            } catch (Exception err) {
                            }
                        }

                        Log.i(TAG, "Waiting ended counter = " + counter);
                        Log.i(TAG, "Waiting data received = " + dataReceived);

                        if (!dataReceived) {
                            // Ending the loop here lets the listening thread close its socket
                            // after its current read returns; the OK button then reopens the
                            // device search in a LiveViewActivity.
                            stopListening = true;
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectingSpinner.dismiss();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                    builder.setTitle(R.string.warning);
                                    String message = String.format(currentActivity.getString(R.string.connection_failed), currentActivity.getString(R.string.device_name));
                                    builder.setMessage(message);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(
                                            currentActivity.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (currentActivity instanceof LiveViewActivity)
                                                        ((LiveViewActivity) currentActivity).showSearchDialog(null);
                                                }
                                            });
                                    showDialog(builder.create());
                                }
                            });
                        } else {
                            // this ends the timeout dialog
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The keep-screen-on flag is added again when data has
                                    // arrived, since the connection is now in use.
                                    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    connectingSpinner.dismiss();

                                }
                            });
                        }

                    }
                }).start();
            }
        });
    }

    /**
     * Shows the same fixed timeout text whatever err holds; callers log err themselves.
     */
    private void showErrorMessage(Exception err)
    {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.warning);
                builder.setCancelable(false);
                builder.setMessage("Timeout reading data from camera");
                builder.setPositiveButton(
                        currentActivity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                showDialog(builder.create());
            }
        });
    }

    /**
     * Reads the address saved under "ipaddress" in the "UserInfo" preferences, or an empty string
     * when none was saved.
     */
    public String getLastIpAddress() {
        SharedPreferences prefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return prefs.getString("ipaddress", "");
    }

    /**
     * Asks for an address in a text field prefilled with the last one used. A valid entry is
     * stored and passed to connect; an invalid one reopens this dialog with the enter-valid-IP
     * message, and this repeats until the user gives a valid address or cancels.
     */
    public void connectWithDialog(String message, final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.connect);
        builder.setMessage(message);
        builder.setCancelable(false);

        final EditText input = new EditText(act);
        builder.setView(input);

        input.setText(getLastIpAddress());

        builder.setPositiveButton(act.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String ipa = input.getText().toString();



                if (!Toni.isValidIP(ipa))
                    connectWithDialog(act.getString(R.string.enter_valid_ip), act);
                else {
                    // Setting the static field before connect lets the spinner show the address
                    // straight away; connect sets it again on its own path.
                    ipAddress = ipa;
                    setLastIpAddress(ipa);
                    InspectionCamera.this.connect(ipa);
                }
            }
        });

        builder.setNegativeButton(act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        showDialog(builder.create());
    }

    /**
     * commit writes synchronously, so the address is saved before the next connect reads it back.
     */
    public void setLastIpAddress(String ipAddress) {
        SharedPreferences prefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ipaddress", ipAddress);
        editor.commit();
    }

    /**
     * The one dialog currently tracked; showDialog dismisses it before showing another, so no two
     * of these dialogs stack.
     */
    AlertDialog aldlg = null;

    public void dismissAllDialogs() {
        if (aldlg != null) {
            aldlg.dismiss();
            aldlg = null;
        }
    }

    /**
     * Must run on the UI thread because it shows the dialog; the callers on other threads wrap it
     * in runOnUiThread.
     */
    public void showDialog(AlertDialog aldlg) {
        dismissAllDialogs();
        this.aldlg = aldlg;
        aldlg.show();
    }

    /**
     * Parses the ISO timestamp saved by setLastConnection. When none is saved or it does not
     * parse, a fixed early time is used, so the elapsed time is large and connect does not make
     * the user wait.
     */
    DateTime getLastConnection() {
        SharedPreferences prefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        DateTime lastTime;
        try {
            lastTime = DateTime.parse(prefs.getString("LastConnection2", ISODateTimeFormat.dateTime().print(new DateTime(2000, 1, 1, 0, 0))));
        } catch (Exception err) {
            lastTime = new DateTime(2000, 1, 1, 0, 0);
        }
        return lastTime;
    }

    public boolean connect(final String ipa) {
        try {
            // Duration from now to the last connection is negative for past times, hence abs: a
            // disconnect 6 seconds ago gives -6, so seconds is 6.
            long seconds = Math.abs(new Duration(DateTime.now(), getLastConnection()).getStandardSeconds());
            if (seconds < CONNECTION_DELAY) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                // The extra second rounds up the remaining wait: with 6 seconds elapsed the user
                // waits 15 - 6 + 1 = 10 seconds.
                final long waitSeconds = CONNECTION_DELAY - seconds + 1;
                builder.setTitle(R.string.warning);
                builder.setCancelable(false);
                String message = String.format(currentActivity.getString(R.string.wait_d_seconds_before_reconnect), waitSeconds);
                builder.setMessage(message);
                builder.setPositiveButton(
                        currentActivity.getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                InspectionCamera.this.connect(ipa);
                            }
                        });
                builder.setNegativeButton(
                        currentActivity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentActivity.finish();
                            }
                        });
                final AlertDialog alert = builder.create();
                // The positive button exists only once the dialog is shown, so it is disabled
                // after showDialog; the countdown enables it again.
                showDialog(alert);
                // disable ok button
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // build timer
                CountDownTimer timer = new CountDownTimer(waitSeconds * 1000, 1000) {
                    // Rewrites the message with the whole seconds left each second, and cancels
                    // itself if the dialog has been closed or can no longer be updated.
                    public void onTick(long millisUntilFinished) {
                        if (alert.isShowing()) {
                            try {
                                alert.setMessage(String.format(currentActivity.getString(R.string.wait_d_seconds_before_reconnect), millisUntilFinished / 1000));
                            } catch (Exception err) {
                                Log.i(TAG, "failed setting alertDialog countdown message, canceling timer now");
                                cancel();
                            }
                        } else
                            cancel();
                    }

                    // After the wait, Retry becomes usable and the message changes to the connect
                    // text; pressing it calls connect again, which checks the delay once more.
                    public void onFinish() {
                        if (alert.isShowing()) {
                            try {
                                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                alert.setMessage(currentActivity.getString(R.string.connect));
                            } catch (Exception err) {
                                Log.i(TAG, "failed setting alerdtDialog button to enabled, canceling timer now");
                                cancel();
                            }
                        } else
                            cancel();
                    }
                };
                timer.start();
                // No connection is made on this path; Cancel finishes the activity instead.
                return false;

            }
        } catch (Exception err) {
            // Any failure while checking the delay is turned into an unchecked exception for the
            // caller.
            throw new RuntimeException(err);
        }

        ipAddress = ipa;

        Log.i(TAG, "Starting listening thread");
        // Only one listening thread runs at a time; a connect while one is alive just returns true
        // without starting another.
        if (listeningThread == null || !listeningThread.isAlive()) {
            listeningThread = new Thread(new ListeningRunnable());
            listeningThread.start();
        }
        return true;
    }

    /**
     * Ends the session: stops the loop, asks the camera to stop sending video, waits briefly for
     * the listening thread, then records the time and address so connect can enforce the reconnect
     * delay.
     */
    public boolean disconnect() {
        dismissAllDialogs();
        if (isConnected()) {
            Log.i(TAG, "Sending stop video transfer!");
            // Set before the stop request so readStream and the decode loop leave at their next
            // check.
            stopListening = true;
            try {
                // sendStopVideoTransfer sends only while the thread is still alive, and a failed
                // send is only logged so that the rest of the shutdown still runs.
                sendStopVideoTransfer();
            } catch (Exception e) {
                Log.e(TAG, "exception while sending stopVideoTransfer");
            }
            try {
                // Waits at most one second and then continues even if the thread is still running;
                // an exception here can only come from an interrupt.
                listeningThread.join(1000);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "TIMEOUT waiting for listening thread to end!");
                throw new RuntimeException(e);
            }
            Log.i(TAG, "mainthread joined with listening thread!");
            // Stored only after a live session ends; connect measures its delay from this time.
            setLastConnection(DateTime.now());
            setLastIpAddress(ipAddress);
            // In live view the last frame is cleared and the battery display is reset with -1.
            if (currentActivity instanceof LiveViewActivity) {

                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgTarget.setImageResource(android.R.color.transparent);
                    }
                });

                ((LiveViewActivity) currentActivity).updateBatteryStatus(-1);

            }
        }
        // The keep-screen-on flag is cleared in every case, also when no thread was running.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });


        return true;
    }

    private void setLastConnection(DateTime lastConnection) {
        SharedPreferences prefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastConnection2", ISODateTimeFormat.dateTime().print(lastConnection));
        editor.commit();
    }

    /**
     * Reads exactly nBytesRequested bytes into buffer, each read landing at offset
     * nBytesReadTotal; for 20 bytes delivered as 12 then 8, the second read fills buffer[12..19].
     * A read that times out is retried up to SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION times; the
     * last timeout and any other IOException become a RuntimeException that ends the decode loop.
     */
    int readStream(int nBytesRequested) {
        int nBytesRead = 0;
        int nBytesReadTotal = 0;
        int nTrys;
        int nTrysMax = SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION;
        if (mReadStream != null) {
            while (nBytesReadTotal < nBytesRequested) {
                if (stopListening)
                    break;
                nTrys = nTrysMax;
                while (nTrys > 0) {
                    if (stopListening)
                        break;
                    try {
                        nBytesRead = mReadStream.read(buffer, nBytesReadTotal, nBytesRequested - nBytesReadTotal);
                        nTrys = 0;
                    } catch (java.net.SocketTimeoutException e) { // will catch timeout
                        // Only the final try's timeout is fatal; earlier ones loop back and read
                        // again.
                        if (nTrys <= 1) {
                            Log.e(TAG, "socket read TimeoutException: ", e);
                            throw new RuntimeException(e);
                        }
                    } catch (java.io.IOException e) {
                        Log.e(TAG, "socket read IOException: ", e);
                        throw new RuntimeException(e);
                    }
                    nTrys--;
                }
                nBytesReadTotal += nBytesRead;                                            // note:  shortcuts will land here!
            }

        }
        // The total can be below the request when stopListening was set, and is 0 when no stream
        // is open; callers that need a full count compare it with what they asked for.
        return nBytesReadTotal;
    }

    /**
     * Drops whatever bytes are already buffered on the socket, so the next header read starts
     * after any remainder of the data just handled; it is called after a directory and after each
     * file chunk.
     */
    void skipStream() {
        if (mReadStream != null) {
            try {
                long nBytesSkipped = mReadStream.available();
                if (nBytesSkipped > 0)
                    mReadStream.skip(nBytesSkipped);
                Log.d(TAG, String.format("skipped %d", nBytesSkipped));
            } catch (IOException e) {
                Log.e(TAG, "Exception skipping stream data: ", e);
                throw new RuntimeException(e);
            }
        }
    }

    // file transfer
    boolean mRemoteDirReceived = false;
    /**
     * First the camera's whole directory, later replaced by the download list that
     * startDirectoryTransfer builds. mRemoteDirTransferInfo and mAudioFileIndexForJPEGFile are
     * indexed by positions in the first list.
     */
    ArrayList<file_info_struct> mRemoteDir = new ArrayList<file_info_struct>();
    boolean[] mRemoteDirTransferInfo = null;
    int[] mAudioFileIndexForJPEGFile = null;
    int mRemoteDirSize = 0;

    /**
     * Index of the file being downloaded in mRemoteDir; -1 before the first file.
     */
    int mCurrentPosInRemoteDir = 0;

    int mCurrentFileWritePos = 0;
    int mCurrentFileLength = 0;
    String mCurrentFileName = null;
    boolean mDirectoryTransferCompleted = false;

    int mImageBufferSize = 0;
    boolean mImageBufferIsNew = false;
    boolean mImageBufferPutToFile = false;
    String mFileNameForWriting = null;
    boolean mFileTransferCompleted = false;


    /**
     * Resets the write position for the current entry and sends the request for its first chunk of
     * at most RO2K_RECEIVER_BUFFER_CHUNK_SIZE bytes; the camera answers with a file-data packet
     * handled by receiveFile.
     */
    void startFileTransfer() {
        file_info_struct ffs = mRemoteDir.get(mCurrentPosInRemoteDir);
        mCurrentFileWritePos = 0;
        mCurrentFileLength = ffs.len;
        mCurrentFileName = ffs.fName;
        mFileNameForWriting = ffs.fName;

        sendFileSystemInfoRequest(ffs.fName, mCurrentPosInRemoteDir + 1, mCurrentFileWritePos, RO2K_RECEIVER_BUFFER_CHUNK_SIZE);
    }

    String getRemoteFileName(int index) {
        file_info_struct ffs = mRemoteDir.get(index);
        return ffs.fName;
    }

    /**
     * Moves to the next file in the download list and requests it, updating the progress text to
     * "n/total name". When the list is used up it dismisses the progress, refreshes the library
     * list and disconnects.
     */
    void continueDirectoryTransfer() {
        mCurrentPosInRemoteDir++;
        if (mCurrentPosInRemoteDir < mRemoteDirSize) {
            mCurrentFileName = mRemoteDir.get(mCurrentPosInRemoteDir).fName;
            startFileTransfer();
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setMessage(String.format("%d/%d ", mCurrentPosInRemoteDir, mRemoteDirSize) + mCurrentFileName);
                }
            });
        }

        // An empty download list also ends here at once: the position goes from -1 to 0 and 0 >=
        // 0.
        if (mCurrentPosInRemoteDir >= mRemoteDirSize) { // directory transfer completed
            mDirectoryTransferCompleted = true;

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    progress = null;
                    if (currentActivity instanceof LibraryActivity)
                        ((LibraryActivity) currentActivity).initListView();
                }
            });

            disconnect();
        }
    }

    /**
     * Builds the download list from the entries marked by evaluateRemoteDirData, putting each
     * matched WAV directly before its picture. The order matters: handleFileTransferComplete
     * remembers a finished WAV in lastAudioFile and attaches it to the next non-WAV file, so
     * IMG1.WAV, IMG1.JPG yields one image with its audio.
     */
    void startDirectoryTransfer() {
        mBytesTransferred = 0;
        mBytesToTransfer = 0;

        ArrayList<file_info_struct> fis = new ArrayList<file_info_struct>();
        for (int i = 0; i < mRemoteDirSize; i++) {
            if (mRemoteDirTransferInfo[i]) {
                if (mAudioFileIndexForJPEGFile[i] != -1)
                    fis.add(mRemoteDir.get(mAudioFileIndexForJPEGFile[i]));
                fis.add(mRemoteDir.get(i));
            }
        }

        this.mRemoteDirSize = fis.size();
        this.mRemoteDir = fis;

        for (int i = 0; i < mRemoteDirSize; i++)
            mBytesToTransfer += mRemoteDir.get(i).len;

        mDirectoryTransferCompleted = false;
        // Starting at -1 lets the increment in continueDirectoryTransfer land on index 0 for the
        // first file.
        mCurrentPosInRemoteDir = -1;

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress = new ProgressDialog(currentActivity);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMax(1000);
                progress.setCancelable(false);
                progress.setTitle(R.string.transfer_downloading);
                progress.show();
            }
        });

        // Runs on the background thread started from the download button, so this first request is
        // written off the UI thread.
        continueDirectoryTransfer();
    }


    /**
     * Reads the 8 bytes after a directory or file-data header: bytes 0-3 are requestId and bytes
     * 4-7 a count, both little-endian. The same count fills nFile and nBytesTransferred, and the
     * packet type decides which one is meant.
     */
    file_info_hdr_struct read_file_info_hdr_struct() {
        file_info_hdr_struct file_info_hdr = new file_info_hdr_struct();

        readStream(8);
        // Little-endian assembly through ubyte: bytes 4..7 = E8 03 00 00 give 0x3E8 = 1000.
        file_info_hdr.nBytesTransferred = file_info_hdr.nFile = (int) ((((long) ubyte(buffer[7]) << 8 | ubyte(buffer[6])) << 8 | ubyte(buffer[5])) << 8 | ubyte(buffer[4]));
        file_info_hdr.requestId = (int) ((((long) ubyte(buffer[3]) << 8 | ubyte(buffer[2])) << 8 | ubyte(buffer[1])) << 8 | ubyte(buffer[0]));
        return file_info_hdr;
    }


    /**
     * Reads one 28-byte directory entry: bytes 0-1 dateStamp, 2-3 timeStamp, 4-7 length, 8-23 the
     * name, 24-27 the audio flag, all multi-byte values little-endian.
     */
    file_info_struct read_file_info_struct() {
        file_info_struct file_info = new file_info_struct();

        readStream(28);
        file_info.audioClipExists = (int) ((((long) ubyte(buffer[27]) << 8 | ubyte(buffer[26])) << 8 | ubyte(buffer[25])) << 8 | ubyte(buffer[24]));
        file_info.len = (int) ((((long) ubyte(buffer[7]) << 8 | ubyte(buffer[6])) << 8 | ubyte(buffer[5])) << 8 | ubyte(buffer[4]));
        file_info.timeStamp = (int) ((long) ubyte(buffer[3]) << 8 | ubyte(buffer[2]));
        file_info.dateStamp = (int) ((long) ubyte(buffer[1]) << 8 | ubyte(buffer[0]));

        // The name is taken as characters up to the first zero byte, so it holds at most 16
        // characters.
        for (int i = 8; i < 24; i++)
            if (buffer[i] != 0)
                file_info.fName += (char) (buffer[i]);
            else
                break;

        return file_info;
    }

    /**
     * Handles one file chunk: reads the chunk header and data, appends them to the open local file
     * and advances the counters. It then either finishes the file and moves on, or requests the
     * next chunk from the new write position.
     */
    void receiveFile() {
        setDataReceived();

        file_info_hdr_struct file_info_hdr = read_file_info_hdr_struct();

        int nBytesToRead = file_info_hdr.nBytesTransferred;
        int nBytesTransferred = readStream(nBytesToRead);

        // Copied because the next header read overwrites buffer from index 0.
        System.arraycopy(buffer, 0, mImageBuffer, 0, nBytesToRead);

        mCurrentFileWritePos += nBytesTransferred;
        mBytesTransferred += nBytesTransferred;
        skipStream();
        mImageBufferSize = nBytesTransferred;
        mImageBufferIsNew = true;
        mImageBufferPutToFile = true;

        // The file is complete once the write position reaches its directory length; the last
        // chunk is written before the file is closed and the next one requested.
        if (mCurrentFileWritePos >= mCurrentFileLength) {
            mFileTransferCompleted = true;
            handleReceivedData();
            handleFileTransferComplete();
            continueDirectoryTransfer();

        } else {
            // continue file transfer

            int nBytesToReceiveNext = mCurrentFileLength - mCurrentFileWritePos;
            // The next request is the rest of the file, capped at the chunk size: with length 2500
            // and position 2000 it asks for 500, at position 1000 for 1000.
            if (nBytesToReceiveNext > RO2K_RECEIVER_BUFFER_CHUNK_SIZE)
                nBytesToReceiveNext = RO2K_RECEIVER_BUFFER_CHUNK_SIZE;
            handleReceivedData();
            sendFileSystemInfoRequest(mCurrentFileName, mCurrentPosInRemoteDir, mCurrentFileWritePos, nBytesToReceiveNext);

        }
    }

    FileOutputStream writeFile = null;
    String writeFileName = "";
    String lastAudioFile = null;

    /**
     * Opens a new private output file on the first chunk of each download, named uniquely with the
     * remote file's extension, then writes the current chunk and updates the progress bar.
     */
    void handleReceivedData()
    {
        if (writeFile == null) {

            String ext = "dat";
            // The extension is the last three characters when the name is longer than four:
            // "IMG1.JPG" gives "JPG"; shorter names give "dat".
            if (mCurrentFileName.length() > 4) {
                ext = mCurrentFileName.substring(mCurrentFileName.length() - 3);
            }
            writeFileName = Toni.getUniqueFileName(ext);
            try {
                writeFile = currentActivity.openFileOutput(writeFileName, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Exception opening file for writing: ", e);
            }
        }
        try {
            writeFile.write(mImageBuffer, 0, mImageBufferSize);
        } catch (IOException e) {
            Log.e(TAG, "Exception writing to file: ", e);
            e.printStackTrace();
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The long multiplication keeps large totals from overflowing: 3,000,000 bytes ×
                // 1000 would exceed an int, and 750,000 of 3,000,000 bytes shows 250 of 1000.
                int per = (int) ((mBytesTransferred * 1000L) / mBytesToTransfer);
                progress.setProgress(per);
            }
        });

        Log.d(TAG, "received: " + mImageBufferSize);


    }

    /**
     * Closes the finished file and records it. A picture or video gets a library entry dated from
     * its directory entry and, unless it is an AVI, a PNG thumbnail; a WAV is only remembered so
     * the next entry can carry it as audio.
     */
    void handleFileTransferComplete() {
        if (writeFile != null) {
            try {
                writeFile.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception closing file: ", e);
            }
            writeFile = null;

            if (!mCurrentFileName.toUpperCase().contains(".WAV")) {
                ro2kimageinfo ii = new ro2kimageinfo();
                ii.name = mCurrentFileName;
                ii.external = true;
                ii.fileURL = writeFileName;
                computeCurrentFileInfo();
                Calendar caltmp = Calendar.getInstance();
                // Calendar months count from 0, hence month - 1; seconds keep the current time's
                // value, which does not matter because evaluateRemoteDirData compares only down to
                // the minute.
                caltmp.set(year, month - 1, day, hour, minute);
                ii.creationDate = new Date();
                ii.creationDate.setTime(caltmp.getTimeInMillis());
                // Video files get no thumbnail on this path; only still images are decoded and
                // scaled.
                if (!ii.isAVI()) {

                    String fullfilename = currentActivity.getFilesDir() + "/" + writeFileName;
                    Bitmap bm = BitmapFactory.decodeFile(fullfilename);
                    try {
                        // A file that does not decode is saved without a thumbnail.
                        bm = Bitmap.createScaledBitmap(bm, Toni.ThumbWidth, Toni.ThumbHeight, false);
                        String thumbName = Toni.getUniqueFileName("png");
                        FileOutputStream fos = currentActivity.openFileOutput(thumbName, Context.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 80, fos);
                        fos.close();
                        ii.thumbnailURL = thumbName;
                    } catch (Exception e) {
                        Log.e(TAG, "Error saving thumbnail file: ", e);
                    }

                }

                // A WAV downloaded just before this file becomes its audio, and the reference is
                // cleared so it is attached only once.
                if (lastAudioFile != null) {
                    ii.hasAudio = true;
                    ii.audioURL = lastAudioFile;
                    Log.i(TAG, String.format("Attached %s to %s", lastAudioFile, writeFileName));
                    lastAudioFile = null;
                }

                Toni.saveII(currentActivity, ii);


            } else {
                // The local name of the WAV is kept for the next non-WAV file that completes.
                lastAudioFile = writeFileName;
            }

        }
    }


    /**
     * Date and time fields of the entry last passed to computeInfoForFile;
     * handleFileTransferComplete and evaluateRemoteDirData read them right after the call.
     */
    int day;
    int month;
    int year;
    int hour;
    int minute;
    boolean hasAudio;

    /**
     * Splits the packed DOS-style stamps: for dateStamp 111 = 0b11_01111 the day is 15, the month
     * 3 and the year field 0, which is added to 1980.
     */
    void computeInfoForFile(int index) {
        file_info_struct ffs = mRemoteDir.get(index);
        day = ffs.dateStamp & 0b00011111;
        month = (ffs.dateStamp >> 5) & 0b00001111;
        year = (ffs.dateStamp >> 9) + 1980;
        // The hour is timeStamp >> 11 and the minute bits 5-10: timeStamp 21447 = (10 << 11) | (30
        // << 5) | 7 gives 10:30, and the low 5 bits are not used.
        hour = (ffs.timeStamp >> 5) >> 6;
        minute = (ffs.timeStamp >> 5) & 0b00111111;

        hasAudio = ffs.audioClipExists != 0;
    }

    void computeCurrentFileInfo() {
        computeInfoForFile(mCurrentPosInRemoteDir);
    }

    /**
     * Reads the directory header and nFile entries, stores them as mRemoteDir, discards any
     * leftover bytes and then decides which entries are new.
     */
    void receiveRemoteDirectory() {
        setDataReceived();
        file_info_hdr_struct file_info_hdr = read_file_info_hdr_struct();
        int nFile = file_info_hdr.nFile;

        mRemoteDir.clear();
        // Sized to the entry count; evaluateRemoteDirData fills both arrays for every index.
        mRemoteDirTransferInfo = new boolean[nFile];
        mAudioFileIndexForJPEGFile = new int[nFile];
        for (int i = 0; i < nFile; i++)
            mRemoteDirTransferInfo[i] = false;

        if (nFile > 0) {
            for (int nf = 0; nf < nFile; nf++) {
                file_info_struct file_info = read_file_info_struct();
                mRemoteDir.add(file_info);
            }
        }
        mRemoteDirSize = nFile;
        mRemoteDirReceived = true;
        skipStream();
        evaluateRemoteDirData();
    }

    /**
     * Marks each remote JPG or AVI entry that has no saved library entry with the same upper-case
     * name and the same date and time down to the minute, together with any WAV whose name
     * contains its base name. It then asks the user about the number of files found.
     */
    void evaluateRemoteDirData() {
        ArrayList<ro2kimageinfo> fis = Toni.getIIs(currentActivity);
        int transfer = 0;
        for (int i = 0; i < mRemoteDirSize; i++) {
            boolean found = false;
            mRemoteDirTransferInfo[i] = false;
            mAudioFileIndexForJPEGFile[i] = -1;
            // determine hour, minute, day, month, year
            computeInfoForFile(i);
            String fname = mRemoteDir.get(i).fName.toUpperCase();
            for (ro2kimageinfo ii : fis) {
                // A saved entry with the same name but another minute still counts as a different
                // file.
                if (ii.name.equals(fname)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(ii.creationDate);
                    if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) + 1 == month && cal.get(Calendar.DATE) == day
                            && cal.get(Calendar.HOUR_OF_DAY) == hour && cal.get(Calendar.MINUTE) == minute) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // Only entries whose names contain .JPG or .AVI are offered on their own; a WAV is
                // fetched only as the partner of one of these.
                if (fname.contains(".JPG") || fname.contains(".AVI")) {
                    // Dropping the last four characters gives the base name: "IMG0001.JPG" becomes
                    // "IMG0001", which matches "IMG0001.WAV".
                    String baseName = fname.substring(0, fname.length() - 4);
                    mRemoteDirTransferInfo[i] = true;
                    // check if corresponding .WAV file is in fs
                    for (int j = 0; j < mRemoteDir.size(); j++) {
                        file_info_struct ffs2 = mRemoteDir.get(j);
                        if (ffs2.fName.toUpperCase().contains(".WAV") && ffs2.fName.toUpperCase().contains(baseName)) {
                            mAudioFileIndexForJPEGFile[i] = j;
                            // Matched audio files are counted as well, so the number shown
                            // includes them.
                            transfer++;
                        }
                    }
                    transfer++;
                }
            }
        }
        presentUserRemoteDirResult(transfer);
    }

    /**
     * With new files it offers Download, which starts the transfer on a new thread, or Cancel,
     * which disconnects; with none it only offers OK, which disconnects.
     */
    void presentUserRemoteDirResult(final int transfer) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.transfer_header);
                builder.setCancelable(false);

                if (transfer > 0) {
                    String message = String.format(currentActivity.getString(R.string.transfer_foundxnew), transfer);
                    builder.setMessage(message);
                    builder.setPositiveButton(
                            currentActivity.getString(R.string.transfer_download),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Its requests go out on the socket, which the UI thread
                                    // must not use.
                                    new Thread() {
                                        public void run() {
                                            startDirectoryTransfer();
                                        }
                                    }.start();
                                }
                            });

                    builder.setNegativeButton(
                            currentActivity.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    disconnect(); // end connection
                                }
                            });
                } else {
                    builder.setMessage(currentActivity.getString(R.string.transfer_nonew));
                    builder.setPositiveButton(
                            currentActivity.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    disconnect();
                                }
                            });
                }
                showDialog(builder.create());
            }
        });
    }


    /**
     * Parsed form of the 8 bytes after a directory or file-data header; see
     * read_file_info_hdr_struct for how nFile and nBytesTransferred share one value.
     */
    class file_info_hdr_struct {
        int nBytesTransferred;
        int nFile;
        int requestId;
    }

    class file_info_struct {
        String fName = "";
        // directory data
        int len;                // file length in bytes
        int timeStamp;          // 5 bits hours, 6 bits minutes, 5 bits two-seconds ( dos compatible )
        int dateStamp;          // 7 years past 1980, 4 months, 5 days ( dos compatible )
        int audioClipExists;    // 0 = no audio clip
    }

    /**
     * Fields taken from one pellet header by decodeJpellet: frame number, pellet number, pellet
     * count of the frame, and the byte lengths of this pellet and of the whole frame.
     */
    class JPellet {
        int type;
        int frame_num;
        int pellet_num;
        int num_frame_pellets;      // total of pellets this frame
        int pellet_data_len;
        int frame_data_len;
        int receive_bucket;
    }

    /**
     * Fifteen one-byte status and control fields, in the same order as bytes 5-19 of a datagram
     * header, for both receiving and sending.
     */
    class Datagram {
        public byte front_side_camera;
        public byte firmware_update;
        public byte video_transport_suspended;
        public byte shutdown_request;
        public byte zoom;
        public byte pairing_mode;
        public byte bootloader_update;
        public byte update_section;
        public byte up_is_up;
        public byte channel_num;
        public byte battery_status;
        public byte capture_button;
        public byte led_status;
        public byte imager_connected;
        public byte tx_app_fw_update_success;
    }


    /**
     * Body of the session thread: connect, send the opening request for the activity type, decode
     * packets until stopped or failed, then close the socket and finish any recording or partial
     * download.
     */
    class ListeningRunnable implements Runnable {

        @Override
        public void run() {

            // Reset for every new connection: -1 makes the first battery value differ and get
            // reported, and clearing stopListening keeps an earlier disconnect from ending this
            // session.
            lastBatteryStatus = -1;
            stopListening = false;
            Log.i(TAG, "Listening thread started");

            // start spinner
            showConnectingSpinner();

            Log.i(TAG, "Trying to connect to: " + ipAddress + ":" + String.valueOf(CONTROL_PORT));
            try {
                mSocket = new Socket();
                // On failure the thread returns without showing anything itself; the spinner's
                // 5-second wait then reports the failed connection.
                mSocket.connect(new InetSocketAddress(ipAddress, CONTROL_PORT), CONNECTION_TIMEOUT);
                mSocket.setSoTimeout(SOCKET_TIMEOUT); // java throws TimeoutException when a readStream blocks for this timeout
                mWriteStream = mSocket.getOutputStream();
                mReadStream = mSocket.getInputStream();

            } catch (Exception e) {
                Log.e(TAG, "Exception while connecting: ", e);

                Log.i(TAG, "Listening thread stopped");
                return;
            }

            Log.i(TAG, "Successfully established TCP connection on: " + ipAddress + ":" + String.valueOf(CONTROL_PORT));

            try {
                // Waits 800 ms after the TCP connect before sending the first request.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // send start transmission
            try {
                // Only a LiveViewActivity asks for video, and only a LibraryActivity asks for the
                // directory.
                if (currentActivity instanceof LiveViewActivity) {
                    sendStartVideoTransfer();
                }
            } catch (Exception err) {
                showErrorMessage(err);
                Log.e(TAG, "exception while sending sendStartVideoTransfer", err);
            }

            try {
                if (currentActivity instanceof LibraryActivity) {
                    // A null name makes a 20-byte directory request with index, position and size
                    // all zero.
                    sendFileSystemInfoRequest(null, 0, 0, 0);
                }
            } catch (Exception err) {
                showErrorMessage(err);
                Log.e(TAG, "exception while sending sendStartFileTransfer", err);
            }

            try {
                // Each pass handles one packet; the loop ends when stopListening is set or a read
                // throws.
                while (!stopListening) {
                    decodeStreamData();
                }
            } catch (Exception err) {
                showErrorMessage(err);
                Log.e(TAG, "exception while decoding stream data", err);
            } finally {
                // The socket is closed on every way out of the loop, including exceptions.
                try {
                    if (mSocket != null)
                        mSocket.close();

                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing socket: ", e);
                }
                mSocket = null;
            }
            // A recording still open when the stream ends is closed and saved here.
            finishVideoRecording();
            // A download cut off keeps its part, and the next one starts a file of its own.
            Toni.closeQuietly(writeFile);
            writeFile = null;
            Log.i(TAG, "Listening thread stopped");
        }


    }


    /**
     * Reads one 20-byte header and dispatches on its type byte. A short read (-1), bad start
     * tokens (0) and other types are ignored after their 20 bytes have been consumed, and the
     * method always returns true.
     */
    boolean decodeStreamData() {
        int packetType = readHeader();
        switch (packetType) {
            case WLAN_MT_IMAGE_PELLET:
                receiveVideoFrame();
                break;
            case WLAN_MT_DATAGRAM:
                decodeDatagram();

                checkBatteryStatus();
                checkActionButton();


                break;
            case WLAN_MT_FS_INFO_HDR:
                receiveRemoteDirectory();
                break;
            case WLAN_MT_FS_FILE_DATA:
                receiveFile();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Every datagram with a non-zero capture_button triggers the action again, so a value held
     * across several datagrams triggers it several times.
     */
    private void checkActionButton() {
        if (mDatagram.capture_button != 0)
            if (currentActivity instanceof LiveViewActivity)
                ((LiveViewActivity) currentActivity).triggerAction();
    }

    int lastBatteryStatus = -1;

    /**
     * The activity is told only when the value changes from the last datagram.
     */
    private void checkBatteryStatus() {
        if (mDatagram.battery_status != lastBatteryStatus) {
            lastBatteryStatus = mDatagram.battery_status;
            if (currentActivity instanceof LiveViewActivity)
                ((LiveViewActivity) currentActivity).updateBatteryStatus(lastBatteryStatus);
        }
    }

    /**
     * The next frame that arrives is saved as a still image.
     */
    public void takeImage() {
        captureImage = true;
    }

    public void takeVideo() {
        // Toggles: the first call makes the next frame open a recording, the next call makes the
        // following frame close and save it.
        captureVideo = !captureVideo;
    }

    /**
     * Stops a running recording and blocks the caller until the listening thread has saved it,
     * polling every 100 ms.
     */
    public void endRecording() {
        if (captureVideo) {
            captureVideo = false;
            waitForCapturingEnd = true;
            // Only a running listening thread ends the recording.
            while (waitForCapturingEnd && isConnected()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Written by the caller of endRecording and cleared on the listening thread by
     * finishVideoRecording, hence volatile.
     */
    volatile boolean waitForCapturingEnd = false;

    Date captureStart = null;
    Bitmap videoThumb = null;

    Bitmap lastBitmap = null;

    /**
     * Assembles one frame from its pellets into mImageBuffer, shows it, and then saves it as a
     * still or adds it to the open AVI as requested. Any short read or pellet-count mismatch drops
     * the frame and returns null; the next header read then tries to find the next packet.
     */
    byte[] receiveVideoFrame() {
        byte[] imageBuffer = null;
        setDataReceived();

        // the header of the first pellet has already been read by decodeStreamData()
        JPellet jpellet = new JPellet();
        decodeJpellet(jpellet);
        mImageBufferSize = 0;
        int num_frame_pellets = jpellet.num_frame_pellets;

        int nb = 0;
        // Each pellet is a header (already read for the first one), pellet_data_len bytes of data
        // and a 4-byte trailer.
        for (int no_pellet = 0; no_pellet < jpellet.num_frame_pellets; no_pellet++) {
            if (no_pellet > 0) {
                int pellet_type = readHeader();
                if (pellet_type == 0) // nothing read
                    return null; // wait for next datagram

                decodeJpellet(jpellet);
            }
            // Every pellet must report the same pellet count as the first one; otherwise the
            // partial frame is dropped.
            if (num_frame_pellets != jpellet.num_frame_pellets) {
                Log.i(TAG, "Received bad jpellet, waiting for new Datagram");
                return null;
            }


            int nb2r = jpellet.pellet_data_len;
            if (readStream(nb2r) != nb2r) {
                return null;
            }
            // Pellet data is appended at nb, so the pellets' data lie back to back in
            // mImageBuffer.
            System.arraycopy(buffer, 0, mImageBuffer, nb, nb2r);
            nb += nb2r;

            int nb2r_trailer = 4;
            if (readStream(nb2r_trailer) != nb2r_trailer)
                return null;
        }

        // The frame size comes from the last header's frame_data_len, not from the sum of pellet
        // lengths.
        mImageBufferSize = jpellet.frame_data_len;


        mImageBufferIsNew = true;
        mImageBufferPutToFile = false;
        int w = 1, h = 1;
        try {
            if (imgTarget != null) {
                // If the bytes do not decode, getWidth throws and the frame is only logged; w and
                // h then stay 1.
                final Bitmap bm = BitmapFactory.decodeByteArray(mImageBuffer, 0, mImageBufferSize);
                w = bm.getWidth();
                h = bm.getHeight();
                lastBitmap = bm;
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgTarget.setImageBitmap(bm);
                    }
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception while displaying image: ", e);
        }

        // Saves the raw frame bytes together with the activity's last location and the saved
        // commentary text.
        if (captureImage) {
            Location location = null;
            String comment = "";
            if (currentActivity instanceof LiveViewActivity) {
                LiveViewActivity lv = ((LiveViewActivity) currentActivity);
                location = lv.getLastLocation();
                SharedPreferences prefs = lv.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                comment = prefs.getString("commentary", "");

            }
            Toni.saveCurrentImage(currentActivity, mImageBuffer, mImageBufferSize, location, comment);
            captureImage = false;
        }

        if (captureVideo) {
            // The first frame of a recording opens the AVI writer, with the frame size taken from
            // this frame and its bitmap kept for the thumbnail.
            if (aviWriter == null) {
                videoThumb = lastBitmap;
                videoName = Toni.getUniqueFileName("avi");
                videoDest = currentActivity.getFilesDir() + "/" + videoName;
                aviWriter = new AviWriter(videoDest);
                aviWriter.framesPerSecond = FPS_VIDEO_CAPTURE_RATE;
                stream = aviWriter.AddVideoStream();
                stream.Width = w;
                stream.Height = h;
                stream.StreamCodec = BinaryWriter.FourCC("MJPG");
                stream.BitsPerPixel = 32;
                Toni.PlaySound(currentActivity, R.raw.beepbeep);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgText.setText("00:00");
                        imgText.setVisibility(View.VISIBLE);
                        if (currentActivity instanceof LiveViewActivity) {
                            ((LiveViewActivity) currentActivity).disableMenuWhileRecording(true);
                        }
                    }
                });
                captureStart = new Date();
                framecounter = 0;
            }
            if (aviWriter != null) {
                // Frames are written to keep 17 per second of real time: after 2000 ms, 17 × 2000
                // / 1000 = 34 frames are due.
                long curTime = new Date().getTime();
                long timeDiffInMs = curTime - captureStart.getTime();
                long requestedFrames = (FPS_VIDEO_CAPTURE_RATE * timeDiffInMs) / 1000;
                long delta = requestedFrames - framecounter;
                // Within two frames of the target a single frame is written; with 30 written and
                // 34 due, the loop writes this frame 5 times (30 through 34), leaving framecounter
                // at 35.
                if (Math.abs(delta) <= 2) {
                    stream.WriteFrame(true, mImageBuffer, 0, mImageBufferSize);
                    framecounter++;
                } else {
                    // When the count is more than two ahead of the target this loop does not run,
                    // so the frame is skipped: with 25 written and 20 due nothing is written.
                    for (long l = framecounter; l <= requestedFrames; l++) {
                        stream.WriteFrame(true, mImageBuffer, 0, mImageBufferSize);
                        framecounter++;
                    }
                    if (delta > 0)
                        Log.i(TAG, "filling frames: " + delta);
                    else
                        Log.i(TAG, "skipping frames: " + delta);
                }
                // Shows elapsed recording time as mm:ss; after 125 seconds it reads 02:05.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long curTime = new Date().getTime();
                        long timeDiffInMs = curTime - captureStart.getTime();
                        long secs = timeDiffInMs / 1000;
                        long mins = secs / 60;
                        secs -= mins * 60;
                        imgText.setText(String.format("%02d:%02d", mins, secs));
                    }
                });
            }

        } else {
            // When not recording this only clears waitForCapturingEnd, or closes a recording that
            // was just stopped.
            finishVideoRecording();
        }

        return imageBuffer;
    }

    String videoDest = null;
    String videoName = null;

    /**
     * Closes the AVI and records it as a library entry with a generated name, the current date,
     * the saved commentary and a thumbnail made from the first frame with a play symbol laid over
     * it, then resets the recording UI.
     */
    private void finishVideoRecording() {
        if (aviWriter != null) {
            aviWriter.Close();
            ro2kimageinfo ii = new ro2kimageinfo();
            SharedPreferences prefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            ii.userDescription = prefs.getString("commentary", "");

            ii.name = Toni.getNewName(currentActivity, currentActivity.getString(R.string.photo_file_prefix), "avi");

            ii.creationDate = new Date();
            ii.fileURL = videoName;

            videoThumb = Bitmap.createScaledBitmap(videoThumb, Toni.ThumbWidth, Toni.ThumbHeight, false);
            Bitmap bmPl = BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.play_over_video);
            videoThumb = Toni.OverlayBmps(videoThumb, bmPl);

            Toni.genThumbnail(currentActivity, ii, videoThumb);

            Toni.saveII(currentActivity, ii);

            Toni.PlaySound(currentActivity, R.raw.beepbeep);

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    imgText.setVisibility(View.INVISIBLE);

                    if (currentActivity instanceof LiveViewActivity) {
                        ((LiveViewActivity) currentActivity).disableMenuWhileRecording(false);
                    }

                }
            });

            // Waits half a second before marking the recording as ended, which also lets a waiting
            // endRecording return.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            aviWriter = null;
            captureVideo = false;
        }
        // Cleared also when no frame was written, so that endRecording stops waiting.
        waitForCapturingEnd = false;
    }


    /**
     * Turns a signed byte into 0-255: byte -1 (0xFF) becomes 255, byte 5 stays 5.
     */
    public static int ubyte(byte value) {        // workaround for java that does not do unsigned bytes correctly
        int ret = value;
        if (ret < 0) ret += 256;
        return ret;
    }

    AviWriter aviWriter;
    AviVideoStream stream;
    /**
     * Frames per second written to the AVI header and used to pace frame writing.
     */
    final int FPS_VIDEO_CAPTURE_RATE = 17;
    int framecounter = 0;

    /**
     * Reads one 20-byte header into buffer. Returns -1 when fewer than 20 bytes came, 0 when the
     * four start bytes do not match, and otherwise the type byte at index 4.
     */
    int readHeader() {
        int rets = readStream(20);
        if (rets != 20) {
            return -1;
        }

        if (buffer[0] != WLAN_PROTOCOL_START_TOKEN_1)
            return 0;
        if (buffer[1] != WLAN_PROTOCOL_START_TOKEN_2)
            return 0;
        if (buffer[2] != WLAN_PROTOCOL_START_TOKEN_3)
            return 0;
        if (buffer[3] != WLAN_PROTOCOL_START_TOKEN_4)
            return 0;
        return buffer[4];
    }

    void setDataReceived() {
        if (!dataReceived)
            Log.i(TAG, "Datereceived set");
        dataReceived = true;
    }

    /**
     * Takes the status fields from bytes 5-19 of the header just read; a datagram has no body
     * beyond its header.
     */
    void decodeDatagram() {
        setDataReceived();
        mDatagram.front_side_camera = buffer[5];
        mDatagram.firmware_update = buffer[6];
        mDatagram.video_transport_suspended = buffer[7];
        mDatagram.shutdown_request = buffer[8];
        mDatagram.zoom = buffer[9];
        mDatagram.pairing_mode = buffer[10];
        mDatagram.bootloader_update = buffer[11];
        mDatagram.update_section = buffer[12];
        mDatagram.up_is_up = buffer[13];
        mDatagram.channel_num = buffer[14];
        mDatagram.battery_status = buffer[15];
        mDatagram.capture_button = buffer[16];
        mDatagram.led_status = buffer[17];
        mDatagram.imager_connected = buffer[18];
        mDatagram.tx_app_fw_update_success = buffer[19];
    }

    /**
     * Header layout of a pellet, all little-endian: bytes 6-7 frame number, 8-9 pellet number,
     * 10-11 pellets in the frame, 12-15 this pellet's data length, 16-19 the whole frame's length.
     */
    void decodeJpellet(JPellet jp) {
        jp.frame_num = 0;
        jp.pellet_num = 0;
        jp.num_frame_pellets = 0;
        jp.pellet_data_len = 0;
        jp.frame_data_len = 0;

        jp.frame_num = ubyte(buffer[7]) << 8 | ubyte(buffer[6]);
        jp.pellet_num = ubyte(buffer[9]) << 8 | ubyte(buffer[8]);
        jp.num_frame_pellets = ubyte(buffer[11]) << 8 | ubyte(buffer[10]);

        jp.pellet_data_len = ((ubyte(buffer[15]) << 8 | ubyte(buffer[14])) << 8 | ubyte(buffer[13])) << 8 | ubyte(buffer[12]);

        jp.frame_data_len = ((ubyte(buffer[19]) << 8 | ubyte(buffer[18])) << 8 | ubyte(buffer[17])) << 8 | ubyte(buffer[16]);
    }

    /**
     * Builds a request of 20 bytes plus, for a file, a 256-byte zero-padded name: start tokens,
     * type, request kind, two zero bytes, then index, write position and byte count as 4-byte
     * little-endian values. A failed write is only logged.
     */
    void sendFileSystemInfoRequest(String filename, int currentPosInRemoteDir, int fileWritePos, int nBytesToReceive) {
        if (mWriteStream == null)
            return;
        // 276 bytes with a name and 20 without one.
        int nBytesToSend = (filename != null) ? 20 + MAX_WLAN_FILE_NAME_LENGTH : 20;

        byte buf[] = new byte[nBytesToSend];
        int i = 0;

        buf[0] = WLAN_PROTOCOL_START_TOKEN_1;
        buf[1] = WLAN_PROTOCOL_START_TOKEN_2;
        buf[2] = WLAN_PROTOCOL_START_TOKEN_3;
        buf[3] = WLAN_PROTOCOL_START_TOKEN_4;
        i += 4;
        buf[i++] = WLAN_MT_FS_INFO_REQUEST;
        buf[i++] = (byte) (filename != null ? WLAN_FS_FILE : WLAN_FS_INFO);
        // bytes 6 and 7 stay zero
        i += 2;

        // fixed size structure
        buf[i++] = (byte) (currentPosInRemoteDir & 0xFF);
        // Each value goes out low byte first: a count of 1000 is sent as E8 03 00 00.
        currentPosInRemoteDir >>= 8;
        buf[i++] = (byte) (currentPosInRemoteDir & 0xFF);
        currentPosInRemoteDir >>= 8;
        buf[i++] = (byte) (currentPosInRemoteDir & 0xFF);
        currentPosInRemoteDir >>= 8;
        buf[i++] = (byte) (currentPosInRemoteDir & 0xFF);

        buf[i++] = (byte) (fileWritePos & 0xFF);
        fileWritePos >>= 8;
        buf[i++] = (byte) (fileWritePos & 0xFF);
        fileWritePos >>= 8;
        buf[i++] = (byte) (fileWritePos & 0xFF);
        fileWritePos >>= 8;
        buf[i++] = (byte) (fileWritePos & 0xFF);

        buf[i++] = (byte) (nBytesToReceive & 0xFF);
        nBytesToReceive >>= 8;
        buf[i++] = (byte) (nBytesToReceive & 0xFF);
        nBytesToReceive >>= 8;
        buf[i++] = (byte) (nBytesToReceive & 0xFF);
        nBytesToReceive >>= 8;
        buf[i++] = (byte) (nBytesToReceive & 0xFF);

        // file name
        if (filename != null) {
            // Each character is cast to a byte, the name is cut at 256 characters, and the rest of
            // the field is filled with zeros.
            for (int charIndex = 0; charIndex < filename.length() && charIndex < MAX_WLAN_FILE_NAME_LENGTH; charIndex++, i++) {
                buf[i] = (byte) filename.charAt(charIndex);
            }
            for (int charIndex = filename.length(); charIndex < MAX_WLAN_FILE_NAME_LENGTH; charIndex++, i++) {
                buf[i] = 0;
            }
        }

        // send
        for (int p = 0; p < nBytesToSend; ) {
            // OutputStream.write writes all the given bytes or throws, so this loop finishes after
            // one pass.
            try {
                mWriteStream.write(buf, p, nBytesToSend - p);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            int nBytesWritten = nBytesToSend - p;
            if (nBytesWritten < 0)
                break;
            p += nBytesWritten;
        }

    }

    /**
     * Sends the current mDatagram as a 20-byte datagram in the same layout decodeDatagram reads;
     * only the first 20 bytes of buf are sent, and a failed write becomes a RuntimeException.
     */
    void sendDatagram() {
        if (mWriteStream == null)
            return;

        byte[] buf;
        int nBytesToSend = 20;
        buf = new byte[128];
        int i = 0;

        {
            buf[i++] = WLAN_PROTOCOL_START_TOKEN_1;
            buf[i++] = WLAN_PROTOCOL_START_TOKEN_2;
            buf[i++] = WLAN_PROTOCOL_START_TOKEN_3;
            buf[i++] = WLAN_PROTOCOL_START_TOKEN_4;
            buf[i++] = WLAN_MT_DATAGRAM;
            {
                buf[i++] = mDatagram.front_side_camera;
                buf[i++] = mDatagram.firmware_update;
                buf[i++] = mDatagram.video_transport_suspended;
                buf[i++] = mDatagram.shutdown_request;
                buf[i++] = mDatagram.zoom;
                buf[i++] = mDatagram.pairing_mode;
                buf[i++] = mDatagram.bootloader_update;
                buf[i++] = mDatagram.update_section;
                buf[i++] = mDatagram.up_is_up;
                buf[i++] = mDatagram.channel_num;
                buf[i++] = mDatagram.battery_status;
                buf[i++] = mDatagram.capture_button;
                buf[i++] = mDatagram.led_status;
                buf[i++] = mDatagram.imager_connected;
                buf[i++] = mDatagram.tx_app_fw_update_success;
            }
        }

        // send
        for (int p = 0; p < nBytesToSend; ) {
            int nBytesWritten;
            try {
                mWriteStream.write(buf, p, nBytesToSend - p);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            nBytesWritten = nBytesToSend - p;
            if (nBytesWritten < 0)
                break;
            p += nBytesWritten;
        }

    }

    /**
     * Clears the suspended flag and sends it, which starts the live frames; it is called on the
     * listening thread.
     */
    void sendStartVideoTransfer() {
        if (isConnected()) {
            mDatagram.video_transport_suspended = 0;
            sendDatagram();
        }
    }

    /**
     * Switches to the side camera by flag 1; the datagram is written on a new thread.
     */
    public void sideView() {
        if (isConnected()) {
            mDatagram.front_side_camera = 1;
            // The menu calls this on the UI thread, which must not use the socket.
            new Thread() {
                public void run() {
                    sendDatagram();
                }
            }.start();
        }
    }

    /**
     * Switches back to the front camera by flag 0, sent the same way as sideView.
     */
    public void frontView() {
        if (isConnected()) {
            mDatagram.front_side_camera = 0;
            // The menu calls this on the UI thread, which must not use the socket.
            new Thread() {
                public void run() {
                    sendDatagram();
                }
            }.start();
        }
    }

    /**
     * Sets the suspended flag and sends it; disconnect calls this before waiting for the thread.
     */
    void sendStopVideoTransfer() {
        if (isConnected()) {
            mDatagram.video_transport_suspended = 1;
            sendDatagram();
        }
    }

    /**
     * The flag stays 1 in mDatagram until a received datagram overwrites it.
     */
    void sendShutdownRequest() {
        if (isConnected()) {
            mDatagram.shutdown_request = 1;
            sendDatagram();
        }
    }

    /**
     * TCP port of the camera's control connection, used for both video and file transfer.
     */
    static final int CONTROL_PORT = 39625;

    private static final int WLAN_PROTOCOL_START_TOKEN_1 =  66; // B
    private static final int WLAN_PROTOCOL_START_TOKEN_2 = 107; // k
    private static final int WLAN_PROTOCOL_START_TOKEN_3 =  56; // 8
    private static final int WLAN_PROTOCOL_START_TOKEN_4 =  75; // K

    // message types
    private static final int WLAN_MT_NONE = 0;
    /**
     * Values of the type byte at header index 4; decodeStreamData handles 1, 2, 7 and 8, and
     * requests are sent with 2 and 6.
     */
    private static final int WLAN_MT_IMAGE_PELLET = 1;
    private static final int WLAN_MT_DATAGRAM = 2;
    private static final int WLAN_MT_FIRMWARE_UPDATE = 3;
    private static final int WLAN_MT_HANDSHAKE = 4;
    private static final int WLAN_MT_VERSION_INFO = 5;
    private static final int WLAN_MT_FS_INFO_REQUEST = 6;
    private static final int WLAN_MT_FS_INFO_HDR = 7;
    private static final int WLAN_MT_FS_FILE_DATA = 8;
    private static final int WLAN_MT_MAX = 9;

    // file system request kinds
    private static final int WLAN_FS_INFO = 1;
    /**
     * Values of the request-kind byte at index 5 of a file-system request: 1 asks for the
     * directory, 2 for file data.
     */
    private static final int WLAN_FS_FILE = 2;
}
