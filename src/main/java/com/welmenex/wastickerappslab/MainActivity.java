/*
 * Starts the shortcut service and keeps a static flag on it telling whether this activity is in
 * the foreground.
 */
package com.welmenex.wastickerappslab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welmenex.wastickerappslab.service.MessengerShortcutService;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else starts the shortcut service, so the app's screen starts it.
        startService(new Intent(this, MessengerShortcutService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume and cleared on pause, so it is true only between the two.
        MessengerShortcutService.appOnForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessengerShortcutService.appOnForeground = false;
    }
}
