package com.Zenritro.Roscopei2000.Models;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists cameras by their name, one row each.
 */
public class CameraDescriptorAdapter extends BaseAdapter {

    private Activity activity;
    List<CameraDescriptor> data;

    public CameraDescriptorAdapter(Activity a, List<CameraDescriptor> d) {
        activity = a;
        data = d;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View vi, ViewGroup parent) {
        if (vi == null)
            vi = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView text = vi.findViewById(android.R.id.text1);
        text.setText(data.get(position).name);
        return vi;
    }
}
