package com.beldavio.activity;

import android.app.Activity;

/**
 * Base of the app's own screens.
 */
public class BaseAactivity extends Activity {
}
