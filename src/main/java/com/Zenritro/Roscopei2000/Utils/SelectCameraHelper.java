/*
 * Shows a non-cancelable dialog that lists cameras and, on request, probes every address in the
 * last-octet range of the phone's Wi-Fi address. show must run before doScan, because the scan
 * uses the activity and list that show stores. doScan runs the probes on a pool of up to 100
 * threads and keeps hosts whose ARP MAC starts with a fixed prefix. It then hands the list back to
 * the activity on the UI thread. Picking a row dismisses the dialog and asks the activity to
 * connect to that camera's IP.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.LiveViewActivity;
import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Models.CameraDescriptorAdapter;
import com.Zenritro.Roscopei2000.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class SelectCameraHelper {
    // Debugging
    private static final String LOG_TAG = "SelectCameraHelper";
    // Member fields
    private BluetoothAdapter mBtAdapter;
    /**
     * Set by show and dismissed by a row click or hide; null until show runs.
     */
    AlertDialog alert;
    /**
     * The same list object passed to show, or a new one if that was null. The scan clears and
     * fills it in place, so the adapter and the activity see the results.
     */
    List<CameraDescriptor> foundCameras;
    private LiveViewActivity activity;
    /**
     * With 255 probes on 100 threads, the sweep takes at most three rounds of the 1 s reach
     * timeout.
     */
    private static final int NB_THREADS = 100;
    private CameraDescriptorAdapter foundCamerasAdapter;

    // Return Intent extra
    public static String EXTRA_CAMERA_ADDRESS = "device_address";


    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The found list's adapter holds CameraDescriptor items, so the cast holds for rows
            // picked from it.
            CameraDescriptor descriptor = (CameraDescriptor) av.getItemAtPosition(position);

            // Create the result Intent and include the camera address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CAMERA_ADDRESS, descriptor.ip);

            // Close the dialog and connect to the selected camera
            alert.dismiss();
            // Only the IP is passed to the activity; the MAC is not.
            activity.connectWithAddress(descriptor.ip);
        }
    };


    /**
     * Matches by MAC only, so the same camera at a new IP counts as already listed.
     */
    boolean cameraIsInList(CameraDescriptor d, List<CameraDescriptor> cl) {
        for (CameraDescriptor c : cl) {
            if (c.mac.equals(d.mac)) return true;
        }
        return false;
    }

    public void show(final LiveViewActivity activity, List<CameraDescriptor> cameras) {

        this.activity = activity;
        this.foundCameras = cameras;
        // A null list is replaced so the scan always has a list to clear and fill.
        if (this.foundCameras == null)
            this.foundCameras = new ArrayList<CameraDescriptor>();
        this.foundCamerasAdapter = new CameraDescriptorAdapter(activity, this.foundCameras);

        ListView knownListView = new ListView(activity);
        knownListView.setOnItemClickListener(mDeviceClickListener);

        ListView listView = new ListView(activity);
        listView.setAdapter(this.foundCamerasAdapter);
        listView.setOnItemClickListener(mDeviceClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.title_found_cameras);
        // Not cancelable, so the dialog closes only through a row click, one of the three buttons,
        // or hide.
        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(knownListView);
        // The found list is added only when show received a non-empty list.
        if (cameras != null && cameras.size() > 0) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            params.gravity = Gravity.CENTER;

            layout.addView(listView);
        }
        builder.setView(layout);

        builder.setNeutralButton(activity.getString(R.string.button_search), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The scan later reopens a list through showSearchDialog on the activity.
                doScan();
            }
        });

        builder.setPositiveButton(R.string.with_IP,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.connectWithAddress("ip");
            }
        });


        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the whole activity, not just the dialog.
                activity.finish();
            }
        });

        alert = builder.create();
        alert.show();
    }

    public void hide() {
        if (alert != null)
            alert.dismiss();
    }

    public void doScan() {
        final ProgressDialog mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.searching));
        mDialog.setCancelable(false);
        // Not cancelable, so it stays up until the scan thread dismisses it on the UI thread.
        mDialog.show();

        new Thread() {
            public void run() {
                Log.i(LOG_TAG, "Start scanning");
                // Runs off the UI thread and empties the same list the adapter built in show
                // wraps.
                foundCameras.clear();

                WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                // getIpAddress gives the address as an int, and formatIpAddress turns it into
                // dotted form.
                String ip =
                        Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                Log.i(LOG_TAG, "IP: " + ip);
                int i = ip.lastIndexOf(".");
                if (i != -1) {
                    String subLocalNet = ip.substring(0, i + 1);
                    ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);
                    // Each address is queued as its own task, 255 tasks for 100 threads.
                    for (int a = 0; a < 255; a++) { // 0...254 for IPv4
                        String targetAddress = subLocalNet + a;
                        if (subLocalNet.equals(targetAddress)) {
                            continue;
                        }
                        executor.execute(pingRunnable(targetAddress));
                    }

                    Log.i(LOG_TAG, "Waiting for executor to terminate...");
                    // shutdown lets the queued probes run. The wait is capped at 4 s; probes still
                    // queued then are dropped and the running ones end within their 1 s timeout,
                    // so the results so far are used and nothing adds to them after that.
                    executor.shutdown();
                    try {
                        if (!executor.awaitTermination(4000, TimeUnit.MILLISECONDS)) {
                            executor.shutdownNow();
                            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException ignored) {
                        // If this thread is interrupted, the wait ends early and whatever was
                        // found so far is shown.
                        Log.i(LOG_TAG, "Timeout waiting for ping sweep");
                    }

                    Log.i(LOG_TAG, "Scan finished");
                }
                // Back to the UI thread to start the dialog
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mDialog.dismiss();
                        // Copies the list and refills it with the same entries in the same order.
                        updateKnownWithFoundCameras();
                        // The activity receives the shared list itself, holding the results of the
                        // probes that finished.
                        activity.showSearchDialog(foundCameras);
                    }
                });
            }
        }.start();
    }

    void updateKnownWithFoundCameras() {
        List<CameraDescriptor> temp = new ArrayList<CameraDescriptor>();
        for (CameraDescriptor d : foundCameras) {
            temp.add(d);
        }
        foundCameras.clear();
        foundCameras.addAll(temp);
    }

    private Runnable pingRunnable(final String host) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // A dotted address is parsed directly, with no DNS lookup.
                    InetAddress inetAddress = InetAddress.getByName(host);
                    // Waits at most 1000 ms for a reply.
                    if (inetAddress.isReachable(1000)) {
                        CameraDescriptor d = new CameraDescriptor();
                        d.ip = host;
                        d.mac = ARPHelper.getMacFromArpCache(host);
                        // Only hosts whose MAC begins with this prefix, compared in lower case,
                        // are kept. Other hosts, and hosts with no usable ARP entry, are dropped.
                        if (d.mac != null && d.mac.toLowerCase().startsWith("00:23:a7")) {
                            d.name = activity.getString(R.string.ssid_prefix) + ":" + d.mac + " (" + d.ip + ")";
                            // Both timestamps are transient, so they are lost if the descriptor is
                            // saved with KnownCameras.
                            d.lastConnection = DateTime.now();
                            d.lastSeen = DateTime.now();

                            // Probes answer on up to 100 threads at once.
                            synchronized (foundCameras) {
                                foundCameras.add(d);
                            }
                            Log.i(LOG_TAG, d.name);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        };
    }

}
