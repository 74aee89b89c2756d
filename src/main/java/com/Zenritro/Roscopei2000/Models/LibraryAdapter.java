/*
 * Feeds a list view from a mixed list: Date entries become full-date header rows and ro2kimageinfo
 * entries become picture rows. On every bind, each picture row reads the delete, share and
 * save-to-public flags of the owning LibraryActivity. A mode change therefore shows only on rows
 * bound after it. Thumbnails are read by file name from the app's private files on each bind.
 */
package com.Zenritro.Roscopei2000.Models;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.LibraryActivity;
import com.Zenritro.Roscopei2000.R;

import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LibraryAdapter extends BaseAdapter {

    private LibraryActivity activity;
    /**
     * Kept as the caller's own list, not a copy, so changes the caller makes show on the next
     * bind. Every entry must be either a Date or a ro2kimageinfo.
     */
    ArrayList<Object> data;
    DateFormat dateFormat = null;
    DateFormat timeFormat = null;
    DateFormat headerDateFormat = null;
    /**
     * Static, so each new adapter replaces the inflater that all adapters use.
     */
    private static LayoutInflater inflater = null;

    public LibraryAdapter(LibraryActivity a, ArrayList<Object> d) {
        activity = a;
        dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        headerDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

        data = d;
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the entry, the same value getItemId returns.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    // return how many layout types you have
    @Override
    public int getViewTypeCount() {
        // Must match the values getItemViewType returns, 0 for headers and 1 for pictures, so the
        // list only recycles a row into a row of the same kind.
        return 2;
    }

    // return the view type of the item at position for the purposes
    // of view recycling
    @Override
    public int getItemViewType(int position) {
        if (data.get(position) instanceof ro2kimageinfo) return 1;
        return 0;
    }

    public View getView(int position, View vi, ViewGroup parent) {
        Object o = data.get(position);
        // Any entry that is not a ro2kimageinfo is cast to Date here, so an entry of another type
        // throws ClassCastException.
        if (getItemViewType(position) == 0) {
            if (vi == null)
                vi = inflater.inflate(R.layout.library_dateseparator, null);
            TextView text = vi.findViewById(R.id.ll_dateseparator);
            text.setText(headerDateFormat.format((Date) o));
            return vi;
        }

        // A recycled view here is always a library_row, because views of type 1 are only reused
        // for type 1.
        if (vi == null)
            vi = inflater.inflate(R.layout.library_row, null);

        TextView title = vi.findViewById(R.id.ll_title);
        TextView date = vi.findViewById(R.id.ll_date);
        ImageView thumb_image = vi.findViewById(R.id.ll_image);
        ImageView audio = vi.findViewById(R.id.ll_audio);
        ImageView external = vi.findViewById(R.id.ll_external);
        ImageView gps = vi.findViewById(R.id.ll_gps);
        ImageButton delete = vi.findViewById(R.id.ll_delete);
        CheckBox check = vi.findViewById(R.id.ll_checked);

        ro2kimageinfo image = (ro2kimageinfo) data.get(position);
        title.setText(image.name);
        // The edit date wins over the creation date. An unedited image shows only its creation
        // time. With neither date, the text is cleared so a recycled row does not keep old text.
        if(image.editDate != null)
        date.setText(activity.getString(R.string.edited) + " " + dateFormat.format(image.editDate));
        else if (image.creationDate != null)
            date.setText(timeFormat.format(image.creationDate));
        else
            date.setText("");
        audio.setVisibility(image.hasAudio ? View.VISIBLE : View.INVISIBLE);
        external.setVisibility(image.external ? View.VISIBLE : View.INVISIBLE);
        gps.setVisibility(image.hasLocation ? View.VISIBLE : View.INVISIBLE);
        // GONE rather than INVISIBLE, so the delete button and checkbox take no room outside their
        // modes, while the three indicator icons keep their space.
        delete.setVisibility(activity.deleteMode  ? View.VISIBLE : View.GONE);
        check.setVisibility((activity.shareMode || activity.saveToPublicMode) ? View.VISIBLE : View.GONE);
        // Outside share and save modes the box is unchecked, so a recycled row carries no stale
        // tick even while hidden.
        if(activity.shareMode || activity.saveToPublicMode) {
            check.setChecked(image.isSelected);
        }
        else {
            check.setChecked(false);
        }
        // Both tags hold the position, so a listener on either view can map it back to its entry
        // in data.
        check.setTag(position);
        delete.setTag(position);
        try {
            // External AVI files get no thumbnail. Errors opening or decoding the thumbnail leave
            // the row without one, and the row is still returned.
            if (!image.isAVI() || !image.external) {
                // thumbnailURL names a file in the app's private files directory. A missing file
                // makes openFileInput throw, and the catch clears the image.
                FileInputStream in = activity.openFileInput(image.thumbnailURL);
                thumb_image.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } else
                thumb_image.setImageDrawable(null);
        } catch (Exception e) {
            // A recycled row must not keep another image's thumbnail.
            thumb_image.setImageDrawable(null);
        }
        return vi;
    }
}
