/*
 * Application subclass that adds nothing to the inherited Application behavior.
 */
package com.quasarel.bluetoothscanner;

import android.app.Application;

public class MyApplication extends Application {}
