package com.Zenritro.Roscopei2000;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.Toast;

import com.Zenritro.Roscopei2000.Components.GStreamerSurfaceView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.freedesktop.gstreamer.GStreamer;

@SuppressWarnings("JniMissingFunction")
public class PreviewActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl,SurfaceHolder.Callback {

    /**
     * Holds mixed objects and only ro2kimageinfo entries are shown. libraryPos is an index into
     * this list and is looked up again by URL in every onResume.
     */
    ArrayList<Object> iis=null;
    int libraryPos=0;
    int position=0;
    SurfaceView sv=null;
    SurfaceHolder sh=null;
    GestureDetectorCompat mDetector=null;
    private String oldURL=null;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    private Handler handler = new Handler();
    MediaRecorder mRecorder;
    String audioFN=null;
    boolean isRecording=false;

    private PowerManager.WakeLock wake_lock;

    private static final String TAG = PreviewActivity.class.getSimpleName();
    private int duration;
    private boolean is_playing_desired;       // Whether the user asked to go to PLAYING
    private int desired_position;             // Position where the users wants to seek to
    String mediaUri = "";                     // URI of the clip being played
    private boolean is_local_media;           // Whether this clip is stored locally or is being streamed

    private long native_custom_data;      // Native code will use this to keep private data

    boolean showImageMenuItems = true;

    private static native boolean nativeClassInit(); // Initialize native class: cache Method IDs for callbacks
    private native void nativeInit();         // Initialize native code, build pipeline, etc
    private native void nativeFinalize();     // Destroy pipeline and shutdown native code
    private native void nativePlay();         // Set pipeline to PLAYING
    private native void nativePause();        // Set pipeline to PAUSED
    private native void nativeSurfaceInit(Object surface);
    private native void nativeSurfaceFinalize();
    private native void nativeSetPosition(int milliseconds);
    private native void nativeSetUri(String uri);

    Menu mOptionsMenu = null;
    static {
        System.loadLibrary("gstreamer_android");
        // nativeClassInit is implemented in this library, so it can only run after both
        // loadLibrary calls have finished.
        System.loadLibrary("PreviewActivity");
        nativeClassInit();
    }

    @Override
    protected void onDestroy() {
        nativeFinalize();
        // The wake lock is not reference counted, so this single release frees it however often it
        // was acquired. It is null when GStreamer could not start and onCreate ended early.
        if (wake_lock != null && wake_lock.isHeld()) wake_lock.release();
        super.onDestroy();
    }

    /**
     * Recording is offered only for ro2kimageinfo entries that are not AVI. If an audio file
     * already exists the user must confirm first, and "No" or a touch outside leaves the old audio
     * in place.
     */
    private void promptForRecording() {
        Object o = iis.get(libraryPos);

        if (o instanceof ro2kimageinfo)
        {
            if (!((ro2kimageinfo) o).isAVI()) {

                ro2kimageinfo mIi = (ro2kimageinfo) iis.get(libraryPos);
                // Ask before overwriting an existing audio recording
                if(new File(this.getFilesDir() + "/" + mIi.audioURL).exists())
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.action_overwrite_audio));
                    alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startRecording();
                        }
                    });
                    alertDialog.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                    alert.setCanceledOnTouchOutside(true);
                }
                else
                {
                    startRecording();
                }



            }
        }
    }
    private void startRecording() {
        // A fresh name is used so the current audio stays on disk until stopRecording replaces it.
        audioFN  = Toni.getUniqueFileName("mp4");
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(this.getFilesDir() + "/" + audioFN);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG,"Exception starting MeadiaRecorder: ", e);
            // Nothing is recorded, and with audioFN null stopRecording does nothing, so the item
            // keeps its old audio.
            audioFN=null;
            mRecorder.release();
            mRecorder = null;
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.action_recording));
        alertDialog.setPositiveButton(getString(R.string.action_stop), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopRecording();
            }
        });
        final AlertDialog alert = alertDialog.create();
        alert.show();
        // A touch outside does not close this dialog. Stop is the button that saves the recording
        // through stopRecording.
        alert.setCanceledOnTouchOutside(false);

        mRecorder.start();
        isRecording=true;
    }

    /**
     * After we stop the recording, the previous audio file is deleted and the new
     * audio file is saved to our ro2k database.
     *
     */
    private void stopRecording() {
        // Does nothing when no recording is running, which lets onPause call it every time.
        if (audioFN != null && mRecorder != null) {
            if (iis.get(libraryPos) instanceof ro2kimageinfo)
            {
                ro2kimageinfo mIi = (ro2kimageinfo) iis.get(libraryPos);
                File f = new File(this.getFilesDir() + "/" + mIi.audioURL);
                // The old file is deleted before audioURL is overwritten, because after that its
                // name is no longer known.
                if (f.exists())
                    f.delete();
                mIi.hasAudio = true;
                mIi.audioURL = audioFN;
                Toni.saveII(this, mIi, true);



            }
            mRecorder.stop();
            mRecorder.release();
            // Clearing mRecorder makes later calls, such as the one from onPause, skip this block.
            mRecorder = null;
            isRecording=false;
            // Reloads the item so the new recording is played through the MediaPlayer.
            updateScreen(0);
        }
    }

    private void setMessage(final String message) {
        Log.d(message, message);
    }
    private void setMediaUri() {
        nativeSetUri (mediaUri);
        // seekTo forwards positions to the pipeline only when this is true.
        is_local_media = mediaUri.startsWith ("file://");
    }

    // Called from native code with the current playback position and duration.
    private void setCurrentPosition(final int position, final int duration) {
        this.position = position;
        this.duration = duration;
        // A reported position of 0 clears is_playing_desired, so isPlaying() returns false for
        // pipeline playback.
        if (position==0)
            is_playing_desired=false;
    }

    // Called from native code. Native code calls this once it has created its pipeline and
    // the main loop is running, so it is ready to accept commands, and again when a surface is
    // handed over after the last one went, so that coming back shows the item as it now is.
    private void onGStreamerInitialized () {
        Log.i ("GStreamer", "GStreamer initialized:");
        Log.i ("GStreamer", "seekpos:" + this.position +
                " playing:" + this.is_playing_desired + " libraryPos:" + this.libraryPos + " uri: " + this.mediaUri);

        // This is where the item chosen in onResume is first displayed, because onResume does not
        // call updateScreen itself. The view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                updateScreen(0);
            }
        });
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("GStreamer", "Surface changed to format " + format + " width "
                + width + " height " + height);
        // The pipeline renders into the surface, so it is handed over again on every change.
        nativeSurfaceInit (holder.getSurface());
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface created: " + holder.getSurface());
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface destroyed");
        nativeSurfaceFinalize ();
    }

    // Called from native code when the size of the media changes or is first detected.
    // Inform the video surface about the new size and recalculate the layout.
    private void onMediaSizeChanged (int width, int height) {
        Log.i ("GStreamer", "Media size changed to " + width + "x" + height);
        // Every size notification seeks to the stored position, even when the size is unchanged.
        // nextImg and prevImg reset position to 0, so a newly selected item starts from the
        // beginning.
        nativeSetPosition(this.position);
        Log.i(TAG, "seekto:" +this.position);
        final GStreamerSurfaceView gsv = this.findViewById(R.id.previewViewVideo);
        // Relayout is only needed when the size actually differs.
        if (gsv.media_height == height && gsv.media_width == width) {
            return;
        }
        gsv.media_width = width;
        gsv.media_height = height;
        runOnUiThread(new Runnable() {
            public void run() {

                gsv.requestLayout();

            }
        });
    }
    /**
     * Skips entries that are not ro2kimageinfo and stays put if none follows. It is ignored while
     * recording, because stopRecording attaches the audio to whatever libraryPos points at.
     */
    public void nextImg() {

        this.position=0;
        if (this.isRecording)
            return;
        int pos = this.libraryPos + 1;
        while (pos<iis.size()) {
            if (!(iis.get(pos) instanceof ro2kimageinfo)) {
                pos++;
                continue;
            }
            break;
        }
        if (pos<iis.size()) {
            if (iis.get(pos) instanceof ro2kimageinfo) {
                this.libraryPos = pos;
                updateScreen(1);
            }
        }
    }

    /**
     * Mirrors nextImg, searching backwards and stopping at index 0.
     */
    public void prevImg() {
        position=0;
        if (isRecording) return;
        int pos = libraryPos-1;
        while (pos>=0) {
            if (!(iis.get(pos) instanceof ro2kimageinfo)) {
                pos--;
                continue;
            }
            break;
        }
        if (pos>=0) {
            if (iis.get(pos) instanceof ro2kimageinfo) {
                libraryPos=pos;
                updateScreen(2);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        // The gesture detector sees every touch, and the controller is then shown or hidden to
        // match the current item.
        this.mDetector.onTouchEvent(event);
        showMediaControllerOrNot();
        // Be sure to call the superclass implementation
        return super.onTouchEvent(event);
    }

    // Horizontal swipes move to the previous or next image
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distance is in pixels and velocity in pixels per second, and both must be exceeded.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets GestureDetector go on to report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count. A swipe to the right (diffX > 0) goes to
                // the previous item.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            prevImg();
                        } else {
                            nextImg();
                        }
                    }
                    result = false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If GStreamer cannot start, the activity ends before any layout or native setup happens.
        try {
            GStreamer.init (this);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_preview);
        mDetector = new GestureDetectorCompat(this,new GestureListener());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "GStreamer tutorial 5");
        // start() and initPlayerControls() can both acquire this lock. Without reference counting,
        // one release undoes any number of acquires.
        this.wake_lock.setReferenceCounted(false);


        sv = this.findViewById(R.id.previewViewVideo);
        sv.getHolder().addCallback(this);
        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(sv);

        // Native code calls onGStreamerInitialized once its pipeline is ready, and that callback
        // shows the first item.
        nativeInit();
    }
    @Override
    public void onResume() {
        super.onResume();


        Bundle bundle = getIntent().getExtras();

        // The list is reloaded on each resume so that changes made in DrawingActivity are picked
        // up. The position is found again by URL: the intent's "url" the first time, and oldURL
        // after returning from editing.
        this.iis = Toni.getIIsWithDate(this);

        if (this.oldURL==null) {
            this.libraryPos= Toni.getPosFromURL(this.iis, bundle.getString("url"));
        } else {
            this.libraryPos= Toni.getPosFromURL(this.iis, this.oldURL);
        }
    }

    void updateMenuItems() {
        if (mOptionsMenu !=null) {
            MenuItem menuRecord = mOptionsMenu.findItem(R.id.action_record);
            MenuItem menuEdit = mOptionsMenu.findItem(R.id.action_edit);
            if (menuRecord!=null)
                menuRecord.setVisible(showImageMenuItems);
            if (menuEdit!=null)
                menuEdit.setVisible(showImageMenuItems);
        }
    }
    void initPlayerControls() {



        // Callers must make sure this entry is a ro2kimageinfo, as updateScreen does. The old
        // player is released so that only one audio track plays, and the screen may turn off
        // again until a video takes the wake lock below.
        ro2kimageinfo mIi = (ro2kimageinfo) this.iis.get(libraryPos);
        wake_lock.release();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;

        }

        setTitle(mIi.name);
        // Record and Edit are offered only for JPEG images.
        showImageMenuItems = mIi.isJPEG();
        updateMenuItems();

        // Only AVI and JPEG entries get a new pipeline URI. For other types the pipeline is left
        // as it was.
        if (mIi.isAVI() || mIi.isJPEG()) {

            String videoFN = this.getFilesDir() + "/" + mIi.fileURL;
            mediaUri = "file://" + videoFN;
            setMediaUri();


            if (mIi.hasAudio) {
                // Setup Audio player
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                try {
                    mediaPlayer.setDataSource(this.getFilesDir() + "/" + mIi.audioURL);
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                } catch (IOException e) {
                    Log.e(TAG, "Could not open file " + mIi.audioURL + " for playback.", e);
                    // The controls then drive the pipeline, as for an item without audio.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }

            if (mIi.isAVI()) {
                // Only video sets is_playing_desired and keeps the screen on. JPEG images are
                // started without either.
                is_playing_desired = true;
                this.wake_lock.acquire();
                nativePlay();
            }
            if (mIi.isJPEG()) {
                nativePlay();
            }
            showMediaControllerOrNot();
        }

    }
    void showMediaControllerOrNot() {
        ro2kimageinfo mIi = (ro2kimageinfo) this.iis.get(libraryPos);
        // The controller is shown only when there is something to play.
        if (mIi.hasAudio || mIi.isAVI()) {
            mediaController.setEnabled(true);
            mediaController.show();
        } else {
            mediaController.hide();
            mediaController.setEnabled(false);
        }

    }
    void updateScreen(int dir) {
        if (iis.get(libraryPos) instanceof ro2kimageinfo) {
            initPlayerControls();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview, menu);
        mOptionsMenu=menu;
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit) {

            if (iis.get(libraryPos) instanceof ro2kimageinfo)
            {
                ro2kimageinfo ii = (ro2kimageinfo) iis.get(libraryPos);
                if (ii.isJPEG()) {
                    Intent intent = new Intent(PreviewActivity.this, DrawingActivity.class);
                    Bundle bundleCurrentSlide = new Bundle();
                    bundleCurrentSlide.putInt("pos", libraryPos);
                    intent.putExtras(bundleCurrentSlide);
                    startActivity(intent);
                    // Remembered so that onResume returns to this image after editing, even if the
                    // reloaded list puts it at a different index.
                    this.oldURL = ii.fileURL;
                }
            }

            return true;
        }
        if (id == R.id.action_record) {
            promptForRecording();
            return true;
        }
        if (id == R.id.action_share) {
            // This local list hides the field and carries just the current item to the list-based
            // helper.
            ArrayList<ro2kimageinfo> iis =
                    new ArrayList<>();
            if (this.iis.get(libraryPos) instanceof ro2kimageinfo) {
                iis.add((ro2kimageinfo) this.iis.get(libraryPos));
                Toni.shareMultipleFiles(PreviewActivity.this,iis);
            }

            return true;
        }
        if (id == R.id.action_to_public) {
            ArrayList<ro2kimageinfo> iis =
                    new ArrayList<>();
            if (this.iis.get(libraryPos) instanceof ro2kimageinfo) {
                iis.add((ro2kimageinfo) this.iis.get(libraryPos));
                Toni.copyMultipleFilesToPublicDir(PreviewActivity.this, iis);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.mediaController != null) {
            this.mediaController.hide();
        }
        if(this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // A video shown again after coming back takes the wake lock again in initPlayerControls.
        wake_lock.release();
    }

    @Override
    public void start() {
        // The MediaPlayer, when present, takes priority, so the controls drive the audio rather
        // than the pipeline.
        if (mediaPlayer!=null)
            mediaPlayer.start();
        else {
            is_playing_desired=true;
            wake_lock.acquire();
            nativePlay();
        }

    }

    @Override
    public void pause() {
        if (mediaPlayer!=null)
            mediaPlayer.pause();
        else {
            is_playing_desired=false;
            // Pausing pipeline playback lets the screen turn off again.
            wake_lock.release();
            nativePause();
        }
    }

    @Override
    public int getDuration() {
        int dur;
        if (mediaPlayer!=null)
            dur = mediaPlayer.getDuration();
        else
            dur = this.duration;
        return dur;
    }

    @Override
    public int getCurrentPosition() {
        int cp;
        if (mediaPlayer!=null)
            cp = mediaPlayer.getCurrentPosition();
        else
            cp = this.position;
        return cp;
    }

    @Override
    public void seekTo(int i) {
        if (mediaPlayer!=null)
            mediaPlayer.seekTo(i);
        else {
            this.desired_position=i;
            this.position=i;
            if (is_local_media)
            {
                nativeSetPosition(this.desired_position);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        boolean ret;
        if (mediaPlayer!=null)
            ret= mediaPlayer.isPlaying();
        else
            ret= this.is_playing_desired;
        return ret;
    }

    @Override
    public int getBufferPercentage() {
        // Only local files are played, so no buffering is reported.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    // Implement the OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onPause() {
        super.onPause();
        /**
         * In case we are in the process of recording something we
         * want to be able to have that stopped and saved to disk when the app loses focus.
         */
        stopRecording();
    }
}
