/*
 * Describes one library item: file names for its media, thumbnail, audio and info files, plus its
 * dates, location and flags. The transient fields are left out of Java serialization and come back
 * as null or false. Items sort by creation date through compareTo, and releaseResources removes
 * the item's files from the app's files directory.
 */
package com.Zenritro.Roscopei2000.Models;

import android.app.Activity;
import android.location.Location;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class ro2kimageinfo implements Serializable, Comparable<ro2kimageinfo> {

	private static final long serialVersionUID = 0L;

	public String name = "";
	public String originalFileURL = "";
	public String originalName = "";
	public String fileURL = "";
	public String userDescription = "";
	public String thumbnailURL = null;
	public boolean external = false;
	public boolean edited = false;
	public boolean hasAudio = false;
	public Date creationDate = null;
	public Date editDate = null;
	public double longitude = 0;
	public double latitude = 0;
	public boolean hasLocation = false;
	public transient String infoFileURL = null;
	public String audioURL = null;
	public transient boolean isTemporary = false;
	public transient boolean isSelected = false;
	public transient String shareName = null;

	public void releaseResources(Activity activity) {
		// Each path field is joined to getFilesDir with a slash, and the file is deleted only if
		// it exists. The result of delete is not checked.
		File file = new File(activity.getFilesDir() + "/" + this.fileURL);
		if (file.exists()) {
			file.delete();
		}
		file = new File(activity.getFilesDir() + "/" + this.thumbnailURL);
		if (file.exists()) {
			file.delete();
		}
		file = new File(activity.getFilesDir() + "/" + this.audioURL);
		if (file.exists()) {
			file.delete();
		}
		file = new File(activity.getFilesDir() + "/" + this.infoFileURL);
		if (file.exists()) {
			file.delete();
		}
	}

	public boolean needsExternalPlayer() {
		return isAVI() && external;
	}

	public boolean isAVI() {
		// Tests the upper-cased name with contains, not its ending, so both "clip.avi" and
		// "a.AVI.txt" count.
		return name.toUpperCase().contains(".AVI");
	}

	public boolean isJPEG() {
		// Either extension counts, in any case and anywhere in the name; "photo.jpeg" passes both
		// tests.
		return name.toUpperCase().contains(".JPG") || name.toUpperCase().contains(".JPEG");
	}

	public String getAbsoluteInfoFileURL() {
		// Returns the stored value unchanged; no directory is prepended.
		return infoFileURL;
	}

	public String getAbsoluteFileURL() {
		return fileURL;
	}

	public String getAbsoluteAudioURL() {
		return audioURL;
	}

	@Override
	public int compareTo(ro2kimageinfo another) {
		// Records with no creation date come first, and two such records compare as equal.
		if (creationDate == null || another.creationDate == null)
			return (another.creationDate == null ? 1 : 0) - (creationDate == null ? 1 : 0);
		// With both dates set, the order follows the dates: a date one second earlier gives -1.
		if (creationDate.equals(another.creationDate))
			return 0;
		if (creationDate.before(another.creationDate))
			return -1;
		else
			return 1;
	}

	public void setLocation(Location loc) {
		// A null location leaves hasLocation and the coordinates as they were.
		if (loc != null) {
			hasLocation = true;
			longitude = loc.getLongitude();
			latitude = loc.getLatitude();

		}
	}
}
