package com.quarotor.branded.activity;

import android.app.Activity;

/**
 * The launcher screen. A tapped push arrives here with the push extras.
 */
public class MainActivity extends Activity {
}
