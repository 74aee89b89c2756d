/*
 * Stores the list of known cameras as Gson JSON under the key "known2" in the private "UserInfo"
 * preferences. get always returns a list: a missing key, bad JSON or any other failure gives a new
 * empty list. The three transient timestamps of CameraDescriptor are not written by save and come
 * back null.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class KnownCameras {

    /**
     * The TypeToken subclass keeps the generic element type, so Gson builds CameraDescriptor
     * objects rather than maps.
     */
    static Type thisType = new TypeToken<List<CameraDescriptor>>() {}.getType();
    static String TAG = KnownCameras.class.getSimpleName();

    public static List<CameraDescriptor> get(Activity a) {

        try {
            SharedPreferences settings = a.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // An absent key yields an empty string, which Gson parses to null, so control falls
            // through to the empty list.
            String cameraListJson = settings.getString("known2", "");
            List<CameraDescriptor> cs =  gson.fromJson(cameraListJson, thisType);
            if(cs != null) return cs;
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        ArrayList<CameraDescriptor> res = new ArrayList<CameraDescriptor>();
        return res;
    }

    public static void save(List<CameraDescriptor> cs, Activity a) {
        Gson gson = new Gson();
        String cameraListJson = gson.toJson(cs);

        SharedPreferences settings = a.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("known2", cameraListJson);
        // commit writes synchronously on the calling thread, and its result is not checked.
        editor.commit();
    }
}
