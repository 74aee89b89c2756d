package com.Zenritro.Roscopei2000;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Utils.InspectionCamera;
import com.Zenritro.Roscopei2000.Utils.KnownCameras;
import com.Zenritro.Roscopei2000.Utils.SelectCameraHelper;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.util.List;

/**
 * The launcher: picks a camera, shows its live video and battery level, and takes photos and
 * videos from it.
 */
public class LiveViewActivity extends BaseActivity {

    InspectionCamera camera;
    SelectCameraHelper selectCameraHelper = new SelectCameraHelper();
    TextView batteryText;
    Menu optionsMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);
        ImageView image = findViewById(R.id.live_image);
        TextView time = findViewById(R.id.record_time);
        batteryText = findViewById(R.id.battery);
        camera = new InspectionCamera(this, image, time);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!camera.isConnected())
            showSearchDialog(null);
    }

    @Override
    protected void onPause() {
        camera.endRecording();
        camera.disconnect();
        selectCameraHelper.hide();
        super.onPause();
    }

    /**
     * null shows the remembered cameras; a list from a scan is remembered first.
     */
    public void showSearchDialog(List<CameraDescriptor> cameras) {
        if (cameras == null)
            cameras = KnownCameras.get(this);
        else
            KnownCameras.save(cameras, this);
        selectCameraHelper.show(this, cameras);
    }

    /**
     * Anything that is not an IP address, such as the picker's "ip", asks for the address.
     */
    public void connectWithAddress(String address) {
        if (Toni.isValidIP(address))
            camera.connect(address);
        else
            camera.connectWithDialog(getString(R.string.enter_ip), this);
    }

    public void updateBatteryStatus(final int level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (level == -1) {
                    batteryText.setVisibility(View.INVISIBLE);
                } else {
                    batteryText.setText(getString(R.string.battery_level, level));
                    batteryText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // The camera's capture button
    public void triggerAction() {
        camera.takeImage();
    }

    public Location getLastLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * While a video is recorded only its own item stays usable.
     */
    public void disableMenuWhileRecording(boolean recording) {
        if (optionsMenu == null)
            return;
        for (int i = 0; i < optionsMenu.size(); i++) {
            MenuItem item = optionsMenu.getItem(i);
            if (item.getItemId() != R.id.action_video)
                item.setEnabled(!recording);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.live_view, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_take_photo) {
            camera.takeImage();
            return true;
        }
        if (id == R.id.action_video) {
            camera.takeVideo();
            return true;
        }
        if (id == R.id.action_front_view) {
            camera.frontView();
            return true;
        }
        if (id == R.id.action_side_view) {
            camera.sideView();
            return true;
        }
        if (id == R.id.action_library) {
            startActivity(new Intent(this, LibraryActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
