package com.Zenritro.Roscopei2000;

import android.app.Activity;

/**
 * The base of all of the app's activities.
 */
public class BaseActivity extends Activity {
}
