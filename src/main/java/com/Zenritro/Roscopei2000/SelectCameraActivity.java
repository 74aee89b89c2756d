/*
 * Finds cameras on the local Wi-Fi network and hands the chosen one's IP address back to the
 * calling activity. The scan button starts doScan, which on a thread of its own probes the
 * addresses sharing the device's first three octets through a fixed pool of threads, waits up to
 * four seconds, then refreshes the list. Each probe that gets a reply and whose MAC address from
 * the ARP cache has the wanted prefix adds a descriptor to foundCameras on the UI thread. Tapping
 * an entry returns RESULT_OK with its address under EXTRA_CAMERA_ADDRESS; leaving without a tap
 * keeps RESULT_CANCELED.
 */
package com.Zenritro.Roscopei2000;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Models.CameraDescriptorAdapter;
import com.Zenritro.Roscopei2000.Utils.ARPHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class SelectCameraActivity extends BaseActivity {

    private static final String LOG_TAG = SelectCameraActivity.class.getSimpleName();
    /**
     * With 100 probes at a time, the 255 addresses take three rounds of up to a second each for
     * the reply wait, inside the four-second wait of the sweep.
     */
    private static final int NB_THREADS = 100;
    /**
     * Key of the result extra that carries the chosen camera's IP address as text.
     */
    public static String EXTRA_CAMERA_ADDRESS = "device_address";
    private CameraDescriptorAdapter foundCamerasAdapter;
    private BluetoothAdapter mBtAdapter;


    List<CameraDescriptor> foundCameras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_connectbt);
        // Set first so that closing the screen without picking a camera reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // Once hidden, the button cannot start another sweep from this screen.
                v.setVisibility(View.GONE);
            }
        });

        foundCameras = new ArrayList<>();
        foundCamerasAdapter = new CameraDescriptorAdapter(this, foundCameras);
        ListView foundDevicesListView = findViewById(R.id.discovered_cameras);
        foundDevicesListView.setAdapter(foundCamerasAdapter);
        foundDevicesListView.setOnItemClickListener(mDeviceClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doDiscovery() {
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.searching);
        doScan();
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
    }

    public void doScan() {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                Log.i(LOG_TAG, "Start scanning");
                foundCameras.clear();

                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // The IPv4 address comes back as an int and is formatted as dotted text, for
                // example 192.168.1.23.
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                Log.i(LOG_TAG, "IP: " + ip);
                int ipIndex = ip.lastIndexOf(".");
                if (ipIndex != -1) {
                    String subnet = ip.substring(0, ipIndex + 1);
                    ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);

                    // Ping every address of the local subnet
                    for (int i = 0; i < 255; i++) {
                        final String testip = subnet + i;
                        if (!subnet.equals(testip)) {
                            executor.execute(pingRunnable(testip));
                        }
                    }

                    Log.i(LOG_TAG, "Waiting for executor to terminate...");
                    // shutdown lets queued probes run but takes no new ones; awaitTermination
                    // returns after four seconds even if probes are still running.
                    executor.shutdown();
                    try {
                        executor.awaitTermination(4000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored) {
                        Log.i(LOG_TAG, "Timeout waiting for ping sweep");
                    }
                    Log.i(LOG_TAG, "Scan finished");
                }
                // Runs whether or not an address was found, so the progress indicator is hidden
                // once the sweep ends.
                runOnUiThread(new Runnable() {
                    public void run() {
                        foundCamerasAdapter.notifyDataSetChanged();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        };
        // The sweep runs on a thread of its own, so the progress indicator and title show while
        // it waits for the probes.
        new Thread(r).start();
    }


    private Runnable pingRunnable(final String testip) {
        return new Runnable() {
            public void run() {
                try {
                    InetAddress inetAddress = InetAddress.getByName(testip);
                    // Waits up to one second for a reply; a lookup or network failure throws
                    // IOException, and the catch below skips that address.
                    boolean reachable = inetAddress.isReachable(1000);
                    if (reachable) {
                        final CameraDescriptor cameraDescriptor = new CameraDescriptor();
                        cameraDescriptor.ip = testip;
                        // A host whose MAC comes back null is dropped by the check below.
                        cameraDescriptor.mac = ARPHelper.getMacFromArpCache(testip);
                        // Only keep hosts whose MAC address starts with the camera's vendor prefix
                        if (cameraDescriptor.mac != null && cameraDescriptor.mac.toLowerCase().startsWith("00:23:a7")) {
                            cameraDescriptor.name = getString(R.string.ssid_prefix)+ ":" + cameraDescriptor.mac + " (" + cameraDescriptor.ip + ")";
                            cameraDescriptor.lastConnection = DateTime.now();
                            cameraDescriptor.lastSeen = DateTime.now();
                            // The list is the adapter's, so it changes on the UI thread only, also
                            // for a probe that answers after the sweep stopped waiting.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    SelectCameraActivity.this.foundCameras.add(cameraDescriptor);
                                    foundCamerasAdapter.notifyDataSetChanged();
                                }
                            });
                            Log.i(LOG_TAG, cameraDescriptor.name);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        };
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The row's item is a CameraDescriptor from the adapter's list; only its IP address
            // goes back to the caller.
            CameraDescriptor cameraDescriptor = (CameraDescriptor) av.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CAMERA_ADDRESS, cameraDescriptor.ip);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
}
