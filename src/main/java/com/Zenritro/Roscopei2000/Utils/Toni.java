/*
 * Static helpers behind photo capture, storage, sharing and export. saveCurrentImage writes
 * captured JPEG bytes under a UUID file name, adds GPS EXIF tags when a location is known, makes a
 * thumbnail, serializes a ro2kimageinfo record as an .ii file and plays a click. getIIs reads
 * those records back as a sorted list, and getIIsWithDate adds Date headers between days;
 * getPosFromURL then searches that mixed list. The share and export methods use copyFile and
 * createDirs to copy a record's image and its audio file out of the app's files directory, either
 * into the shared folder exposed through FileProvider or into a folder on external storage. Shared
 * static state is the thumbnail size and a single MediaPlayer that each PlaySound call replaces.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Toni {
    private static final String TAG = "Toni";
    /**
     * Target size of each thumbnail from thumbFromFile, 64 wide by 48 high. These are mutable
     * statics, so a change applies to all later calls.
     */
    public static int ThumbHeight = 48;
    public static int ThumbWidth = 64;

    /**
     * The one player shared by all PlaySound calls; it is kept so the next call can release it.
     */
    static MediaPlayer mp;

    /**
     * Linear scan that skips entries which are not ro2kimageinfo, such as the Date headers from
     * getIIsWithDate. It returns the first index whose fileURL equals URI, or -1 when none does.
     */
    public static int getPosFromURL(ArrayList<Object> list, String URI){
        for(int i=0;i<list.size();i++)
            if((list.get(i) instanceof ro2kimageinfo) && (((ro2kimageinfo)list.get(i)).fileURL.equals(URI)))
                return i;

        return -1;
    }

    public static void shareBitmap(Activity context, Bitmap bitmap, String name) {
        try {
            // The bitmap is written under files/shared/, named by the caller; a later share with
            // the same name overwrites it.
            String cachePath = context.getFilesDir() + "/shared/" + name;
            // Makes the ancestor directories of the target and clears a directory that may sit at
            // the target path itself, so the FileOutputStream below can create the file.
            Toni.createDirs(cachePath);


            File file = new File(cachePath);
            FileOutputStream stream = new FileOutputStream(file);
            // Encodes as JPEG at quality 90; this matches the image/jpeg type set on the intent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();

            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getString(R.string.url_fileprovider),
                    file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, name);
            // The receiving app gets read access only to this content URI, not to the app's files
            // directory.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_using)));
        } catch (Exception e) {
            // Any failure, including one from FileProvider, is only logged; no chooser is shown
            // and the caller is not told.
            Log.e(TAG, "Exception writing bitmap ", e);
        }
    }

    /**
     * Gives each selected item a shareName that is unique within the selection, copies each item's
     * image and audio file into files/shared/, and sends all the content URIs in one
     * ACTION_SEND_MULTIPLE chooser.
     */
    public static void shareMultipleFiles(Activity context, java.util.List<ro2kimageinfo> selItems) {
        //Determine shareName and check if it already exists
        for (int j = 0; j < selItems.size(); j++) {
            ro2kimageinfo img =selItems.get(j);

            img.shareName = img.name;
            String fileName = img.name;

            int i=1;
            boolean nameFound = false;
            // Example: three items named a.jpg become a.jpg, a_2.jpg and a_3.jpg. The first pass
            // (i == 1) tries the plain name, and each collision raises i by one.
            do {
                if(i>1) {
                    // The number goes before the first dot, so b.tar.gz becomes b_2.tar.gz.
                    int dotInd = fileName.indexOf(".");
                    if(dotInd!=-1) //There is a . in the name
                        img.shareName = fileName.substring(0, dotInd) + "_" + Integer.toString(i) + fileName.substring(dotInd);
                    else //No . in the name, just add the number at the end
                        img.shareName = fileName + "_" + Integer.toString(i);
                }

                nameFound = false;
                // Only items before j are compared, because the later ones have no shareName
                // assigned yet in this pass.
                for (int k=0;k<j;k++) { //Check if it collides with any of the previous shareNames
                    if (selItems.get(k).shareName.equals(img.shareName)) {
                        nameFound = true;
                        break;
                    }
                }

                i++;
            } while(nameFound);
        }

        ArrayList<Uri> uris = new ArrayList<>();

        boolean anyJPEG = false;
        boolean anyAVI = false;
        boolean anyAudio = false;

        for(ro2kimageinfo img : selItems) {
            if(img.isJPEG())
                anyJPEG = true;
            if(img.isAVI())
                anyAVI = true;

            String cachePath = context.getFilesDir() + "/shared/" + img.shareName;
            copyFile(context.getFilesDir() + "/" + img.fileURL, cachePath);

            if(new File(context.getFilesDir() + "/" + img.audioURL).exists()) {
                anyAudio = true;

                //Audio gets the image's share base name but keeps its own extension
                String[] temp = img.audioURL.split("\\.");
                String extension = temp[temp.length-1];
                String[] temp2 = img.shareName.split("\\.");
                // Example: shareName a_2.jpg with audio x.3gp is copied as a_2.3gp.
                String cachePathAudio = context.getFilesDir() + "/shared/" + temp2[0] + "." + extension;
                copyFile(context.getFilesDir() + "/" + img.audioURL, cachePathAudio);

                File fileAudio = new File(cachePathAudio);
                Uri uriAudio = FileProvider.getUriForFile(
                        context,
                        context.getString(R.string.url_fileprovider),
                        fileAudio);
                // When an item has audio, its audio URI is added ahead of its image URI.
                uris.add(uriAudio);
            }

            File file = new File(cachePath);
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getString(R.string.url_fileprovider),
                    file);
            uris.add(uri);
        }

        Intent i=new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.putExtra(Intent.EXTRA_STREAM, uris);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if(anyJPEG && !anyAVI && !anyAudio)
            i.setType("image/jpeg");
        else
            i.setType("*/*");

        context.startActivity(Intent.createChooser(i, context.getString(R.string.share_using)));

    }

    /**
     * Asks the media scanner to index the file in two ways, by a direct scan request and by the
     * scan broadcast, so that gallery apps list it.
     */
    public static void makeFileDiscoverable(File file, Context context) {
        MediaScannerConnection.scanFile(context,
                new String[]{file.getPath()}, /* paths */
                null  /* mimeTypes */,
                null);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Copies each selected image and its audio file into a folder on external storage named after
     * the app. Each copy is announced to the media scanner, and a toast reports how many files
     * were copied.
     */
    public static void copyMultipleFilesToPublicDir(Activity context, List<ro2kimageinfo> selItems) {
        int copiedFiles = 0;
        String mainDirName = context.getString(R.string.app_name);
        // Any '-' in the app name becomes '_' in the folder name.
        mainDirName = mainDirName.replace("-", "_");
        File mainDir = new File(Environment.getExternalStorageDirectory() + "/" + mainDirName);

        if(!mainDir.exists()) {
            if(!mainDir.mkdirs()) {
                Log.e(TAG, "Directory not created");
                // If the folder can't be created, nothing is copied and no toast is shown.
                return;
            }
        }

        // Names are prefixed with the timestamp so that files in the shared folder sort by time.
        DateTimeFormatter formatter = DateTimeFormat.forPattern( "yyyyMMdd_HHmmss" );
        for(int i=0;i<selItems.size();i++) {
            ro2kimageinfo info = selItems.get(i);

            DateTime dt;
            try {
                dt = new DateTime(info.creationDate);
                // The edit date wins over the creation date when both exist.
                if(info.editDate!=null)
                    dt = new DateTime(info.editDate);

                info.shareName = formatter.print(dt) + "_" + info.name;
            } catch (Exception e) {
                Log.e(TAG, "exception converting date to file name for saving in external dir");
                // If the timestamp can't be built, the plain name is used, which can collide with
                // another file in the folder.
                info.shareName = info.name;
            }
        }

        for(ro2kimageinfo info:selItems)
        {
            String inPath = context.getFilesDir() + "/" + info.fileURL;
            String outPath = mainDir.getAbsolutePath() + "/" + info.shareName;

            // Audio is copied first. Its name takes the part of the timestamped shareName before
            // the first dot.
            if(new File(context.getFilesDir() + "/" + info.audioURL).exists()) {
                //Audio gets the image's share base name but keeps its own extension
                String[] temp = info.audioURL.split("\\.");
                String extension = temp[temp.length-1];

                String inPathAudio = context.getFilesDir() + "/" + info.audioURL;
                String[] temp2 = info.shareName.split("\\.");
                String outPathAudio = mainDir.getAbsolutePath() + "/" + temp2[0] + "." + extension;

                // Only copies that succeed are counted and scanned, and the audio file counts as a
                // separate file.
                if(copyFile(inPathAudio, outPathAudio)) {
                    copiedFiles++;
                    makeFileDiscoverable(new File(outPathAudio), context);
                }
            }

            if(copyFile(inPath, outPath)) {
                copiedFiles++;
                makeFileDiscoverable(new File(outPath), context);
            }
        }

        Toast.makeText(context, String.format(context.getString(R.string.saved_x_files_to_public_dir), copiedFiles), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only dotted IPv4 text with four numeric parts, each between 0 and 255.
     */
    public static boolean isValidIP(String ip) {
        try {
            if ( ip == null || ip.equals("") ) {
                return false;
            }

            String[] parts = ip.split( "\\." );
            // Example: 1.2.3 gives three parts and fails here.
            if ( parts.length != 4 ) {
                return false;
            }

            for ( String s : parts ) {
                // An empty part, as in 1..2.3, makes parseInt throw, and the catch below returns
                // false.
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) {
                    return false;
                }
            }
            // Needed because split drops trailing empty strings, so 1.2.3.4. still splits into
            // four parts and passes the loop.
            if ( ip.endsWith(".") ) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Opens a video file in an installed app whose package name contains "vlc". It copies the file
     * into files/shared/ and sends an ACTION_VIEW with a read grant. If no such app is installed,
     * it returns without doing anything.
     */
    public static void shareMJPEG(Activity activity, String subPath, String fileName) {
        String vlcPackage = null;

        List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // The loop does not stop at a match, so when several packages match, the last one
            // listed is used.
            if(packageInfo.packageName.contains("vlc")) {
                vlcPackage = packageInfo.packageName;
            }
        }

        if(vlcPackage == null)
            return;

        String cachePath = activity.getFilesDir() + "/shared/" + fileName;
        // subPath is used as given, not resolved against the files directory as fileURL is
        // elsewhere.
        copyFile(subPath, cachePath);

        File file = new File(cachePath);
        Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getString(R.string.url_fileprovider),
                file);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage(vlcPackage);
        // The type is fixed to video/h264 whatever the file holds, and the intent is aimed at the
        // chosen package only.
        i.setDataAndType(uri, "video/h264");
        i.putExtra(Intent.EXTRA_STREAM, uri);

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(i);
    }

    /**
     * Builds getDocDir() + a random UUID + "." + extension, and draws again until no file exists
     * at that path.
     */
    public static String getUniqueFileName(String extension) {
        do {
            String newName = getDocDir() + UUID.randomUUID().toString() + "." + extension;
            File f = new File(newName);
            if(!f.exists())
                return newName;
       } while(true);
    }

    /**
     * Same as getUniqueFileName, but a literal %d stays before the extension, so a later
     * String.format with an int fills it.
     */
    public static String getUniqueFileNameWithDFormat(String extension) {
        do {
            String newName = getDocDir() + UUID.randomUUID().toString() + "%d." + extension;
            File f = new File(newName);
            if(!f.exists())
                return newName;
        } while(true);
    }

    /**
     * Builds a display name from a counter that persists in the UserInfo preferences and starts at
     * 1. Example: count 7 with extension jpg gives prefix + "0007.jpg"; %04d is only a minimum
     * width, so 12345 stays 12345.
     */
    public static String getNewName(Activity act, String prefix, String extension) {
        SharedPreferences settings = act.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        int count = settings.getInt("filecounter", 1);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("filecounter", count+1);
        // commit() writes synchronously, so the next call reads the new count. The counter
        // advances even if the caller's save later fails.
        editor.commit();

        String newName = prefix + String.format("%04d", count) + "." + extension;
        return newName;
    }

    public static String getDocDir() {
        return "";
    }

    /**
     * Always writes a new record file, never overwriting an old one.
     */
    public static void saveII(Activity act, ro2kimageinfo ii) {
        saveII(act, ii, false);
    }

    /**
     * Serializes the record into the files directory and posts a "saved" toast to the UI thread,
     * which lets it be called from a worker thread. With useInfoFileURL it overwrites the record's
     * existing file; this needs infoFileURL, which only getIIs sets, since this method never
     * assigns it.
     */
    public static void saveII(final Activity act, ro2kimageinfo ii, boolean useInfoFileURL) {
        try {
            String newName = getUniqueFileName("ii");

            FileOutputStream fos;
            // When the flag is true but infoFileURL is null, a new file is written instead.
            if(useInfoFileURL && ii.infoFileURL!=null)
                fos = act.openFileOutput(ii.infoFileURL, Context.MODE_PRIVATE);
            else
                fos = act.openFileOutput(newName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(ii);
            os.close();
            fos.close();

            final String message = String.format(act.getString(R.string.saved_file), ii.name);
            // The toast goes through runOnUiThread because a Toast must be shown from the main
            // thread.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch(Exception e) {
            Log.e(TAG, "Exception writing ii: ", e);
            return;
        }

    }

    /**
     * Deserializes every record file in the files directory. Files that fail to read are logged
     * and skipped.
     */
    public static ArrayList<ro2kimageinfo> getIIs(Activity act) {
        ArrayList<ro2kimageinfo> iis = new ArrayList<>();

        File[] files = act.getFilesDir().listFiles();

        for(int i=0;i<files.length;i++) {
            // This is a substring match, so any name containing ".ii" anywhere is tried. Objects
            // of another type are read but dropped.
            if(files[i].getName().contains(".ii")) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(files[i].getAbsolutePath());
                    ObjectInputStream s = new ObjectInputStream(in);

                    Object obj = s.readObject();

                    if (obj instanceof ro2kimageinfo) {
                        ((ro2kimageinfo) obj).infoFileURL = files[i].getName();
                        iis.add((ro2kimageinfo) obj);
                    }

                    s.close();
                } catch(Exception e) {
                    Log.e(TAG, "Exception opening ii", e);
                    closeQuietly(in);
                }
            }
        }

        // The order comes from ro2kimageinfo's own compareTo. getIIsWithDate depends on it to keep
        // same-day records next to each other.
        Collections.sort(iis);
        return iis;
    }

    /**
     * Deletes every file in the files directory whose name contains "history" anywhere.
     */
    public static void clearHistory(Activity act) {
        File[] files = act.getFilesDir().listFiles();

        for(int i=0;i<files.length;i++) {
            if(files[i].getName().contains("history"))
                act.deleteFile(files[i].getName());
        }
    }

    /**
     * Prepares destFileName for writing: its ancestor directories exist afterwards.
     */
    public static void createDirs(String destFileName) {
        File dest = new File(destFileName);
        // This is dest's own absolute path, not its parent, so mkdirs creates dest itself as a
        // directory along with its ancestors.
        File parent = new File(dest.getAbsolutePath());
        if(!parent.exists())
            parent.mkdirs();

        // The directory just made at dest is then removed, which leaves only the ancestors. An
        // existing file at dest is left alone.
        if(parent.exists() && dest.isDirectory())
            dest.delete();
    }

    /**
     * Copies inPath to outPath, replacing any existing file. It returns true on success; on any
     * exception it closes both streams and returns false.
     */
    public static boolean copyFile(String inPath, String outPath) {
        InputStream in = null;
        OutputStream out = null;

        try {
            createDirs(outPath);

            in = new FileInputStream(inPath);
            out = new FileOutputStream(outPath);

            int len;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. A 1 KB buffer is used.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } catch (Exception e) {
            Log.e(TAG, "exception copying file", e);
            closeQuietly(in);
            closeQuietly(out);
            return false;
        }

        return true;
    }

    /**
     * Same copy loop as copyFile, but it reads from the app's bundled assets, and failures are
     * only logged with no result.
     */
    public static void copyFromAssetToFile(Activity act, String file, String outPath) {
        InputStream in = null;
        OutputStream out = null;

        try {
            createDirs(outPath);

            in = act.getAssets().open(file);
            out = new FileOutputStream(outPath);

            int len;
            byte[] buf = new byte[1024];
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } catch (Exception e) {
            Log.e(TAG, "exception copying file", e);
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Closes a stream that a failed read or write left open; a failure to close is ignored. */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }


    //Inserts a date entry before the items of each new day
    public static ArrayList<Object> getIIsWithDate(Activity context) {
        ArrayList<ro2kimageinfo> iis = getIIs(context);

        ArrayList<Object> temp = new ArrayList<>();

        Date creationDate;
        Date prevDate = null;

        for(int i=0; i<iis.size(); i++)
        {
            creationDate = iis.get(i).creationDate;

            // A record with no creation date is left out entirely, with no header and no item.
            if(creationDate==null)
                continue;
            // The first dated record always gets a header.
            if(prevDate==null) {
                temp.add(creationDate);

                prevDate = creationDate;
            }
            else
            {
                // Days are compared in the default time zone.
                Calendar act = Calendar.getInstance();
                act.setTime(creationDate);

                Calendar prev = Calendar.getInstance();
                prev.setTime(prevDate);

                int prevDay = prev.get(Calendar.DAY_OF_MONTH);
                int actDay = act.get(Calendar.DAY_OF_MONTH);
                int prevMonth = prev.get(Calendar.MONTH);
                int actMonth = act.get(Calendar.MONTH);
                int prevYear = prev.get(Calendar.YEAR);
                int actYear = act.get(Calendar.YEAR);

                // Example: records at 10:00 and 15:00 on one day, then one the next day, give
                // [day1, r1, r2, day2, r3]. Only consecutive records are compared.
                if(prevDay!=actDay || prevMonth!=actMonth || prevYear!=actYear)
                {
                    temp.add(creationDate);
                    prevDate = creationDate;
                }
            }

            temp.add(iis.get(i));
        }

        return temp;
    }

    /**
     * Returns a new bitmap with bmp1's size and config: bmp1 is drawn first, then bmp2 on top at
     * the origin, and anything of bmp2 past bmp1's bounds is cut off.
     */
    public static Bitmap OverlayBmps(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    public static void showNotification(String s) {
    }

    /**
     * Decodes the file and scales it to ThumbWidth by ThumbHeight without filtering or keeping the
     * aspect ratio. It tries up to 100 times, 50 ms apart, which is about 5 seconds in all.
     */
    public static Bitmap thumbFromFile(String fileWName) {
        int attempts = 100;
        int timeBetweenAttempts = 50;

        Bitmap thumb = null;

        //Retry while the file can't be decoded yet
        while(attempts > 0) {
            try {
                thumb = BitmapFactory.decodeFile(fileWName);
                // decodeFile returns null when the file can't be decoded yet, and scaling a null
                // bitmap throws, which sends control to the retry branch.
                thumb = Bitmap.createScaledBitmap(thumb, ThumbWidth, ThumbHeight, false);

                // Setting attempts to zero ends the loop after the first successful decode.
                attempts = 0;
            }
            catch (Exception e) {
                try {
                    Thread.sleep(timeBetweenAttempts);

                } catch(InterruptedException iex) {
                    iex.printStackTrace();
                }
                // An interrupted sleep still uses up an attempt. If all attempts fail, null is
                // returned.
                attempts--;
            }
        }
        return thumb;
    }

    /**
     * Saves the given thumbnail, or one decoded from the item's JPEG, as a new PNG file and stores
     * its name in thumbnailURL. It does not save the record; the caller must call saveII
     * afterwards, as saveCurrentImage does.
     */
    public static void genThumbnail(Activity act, ro2kimageinfo info, Bitmap thumb)
    {
        // Only JPEG items get a thumbnail decoded from their file. For other types the caller must
        // pass one in, or none is made.
        if(thumb==null && info.isJPEG()) {
            thumb = thumbFromFile(act.getFilesDir() + "/" + info.fileURL);
        }

        if(thumb!=null) {
            try {
                String newName = Toni.getUniqueFileName("png");
                FileOutputStream fos = act.openFileOutput(newName, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value 80 has no effect.
                thumb.compress(Bitmap.CompressFormat.PNG, 80, fos);
                fos.close();
                info.thumbnailURL = newName;
            }
            catch(Exception e) {
                Log.e(TAG, "exception saving thumbnail file", e);
            }
        }
    }

    /**
     * Stores the first length bytes of data as a new JPEG and builds its record. The name from
     * getNewName is for display; the file on disk gets a UUID name. Returns null when the file
     * could not be written.
     */
    public static ro2kimageinfo saveCurrentImage(Activity act, byte[] data, int length, Location mLastLocation, String userDescription) {
        ro2kimageinfo info = new ro2kimageinfo();
        info.userDescription = act.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("commentary", "");
        // Advances the persistent file counter, even if the write below fails.
        info.name = Toni.getNewName(act, act.getString(R.string.photo_file_prefix), "jpg");
        info.creationDate = new Date();

        info.setLocation(mLastLocation);
        // The parameter replaces the stored commentary that was assigned a few lines above.
        info.userDescription = userDescription;

        //Save image as a file
        FileOutputStream fos = null;
        try {
            String newName = Toni.getUniqueFileName("jpg");
            fos = act.openFileOutput(newName, Context.MODE_PRIVATE);
            fos.write(data, 0, length);
            // Set only after the write succeeds, so a failed save is told by a null fileURL.
            info.fileURL = newName;

            fos.close();
        }
        catch(Exception e) {
            Log.e(TAG, "exception saving current image", e);
            closeQuietly(fos);
        }
        // Without its file there is no photo: no record is saved and null is returned.
        if(info.fileURL==null)
            return null;

        // EXIF GPS tags are written only when a location exists. Unlike the other failures here,
        // an EXIF failure is rethrown as a RuntimeException.
        if(mLastLocation!=null) {
            try {
                ExifInterface exif = new ExifInterface(act.getFilesDir() + "/" + info.fileURL);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPSFormatConverter.convert(mLastLocation.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPSFormatConverter.latitudeRef(mLastLocation.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPSFormatConverter.convert(mLastLocation.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPSFormatConverter.longitudeRef(mLastLocation.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_MODEL, act.getString(R.string.app_name));
                exif.saveAttributes();
            }
            catch (Exception e){
                throw new RuntimeException(e);
            }
        }

        // The thumbnail comes after the EXIF step, so it is decoded from the finished file.
        genThumbnail(act, info, null);

        // The record is saved only after fileURL and thumbnailURL are set, so the stored copy
        // holds both.
        Toni.saveII(act, info);

        Toni.PlaySound(act, R.raw.camera_click);

        return info;
    }

    /**
     * Releases the previous sound before creating a new one, so only one player exists at a time.
     */
    public static void PlaySound(Activity act, int id) {
        if (mp != null)
            mp.release();
        mp = MediaPlayer.create(act, id);
        mp.start();
    }

}
