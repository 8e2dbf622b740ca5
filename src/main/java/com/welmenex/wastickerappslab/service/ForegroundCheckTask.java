/*
 * On each timer tick, decides whether the service's overlay should show and posts the change to
 * the service's handler instead of touching the window from the timer thread: when the app flag is
 * set or a locked package is in front it adds a detached view in Facebook mode, otherwise it
 * removes an attached one.
 */
package com.welmenex.wastickerappslab.service;

import android.util.Log;

import java.util.TimerTask;

class ForegroundCheckTask extends TimerTask {

    final MessengerShortcutService service;
    ForegroundCheckTask(MessengerShortcutService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Read once a tick: each read queries the usage events and the database.
        final boolean inFront = MessengerShortcutService.appOnForeground || MessengerShortcutService.isInForeground(service.getBaseContext());

        if (inFront) {
            try {
                service.handler.postAtFrontOfQueue(() -> {
                    // isAttached is read inside the posted task, on the handler's thread, where
                    // addIt and removeIt change it.
                    if (!service.isAttached) {
                        service.addIt(service.height, true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // The removal is skipped under the same condition that schedules the add.
        if (inFront) {
            return;
        } else {
            try {
                service.handler.postAtFrontOfQueue(() -> {
                    if (service.isAttached) {
                        service.removeIt();
                    }
                });
            } catch (Exception e) {
                Log.e("MessengerShortcutServic",e.toString());
                e.printStackTrace();
                return;
            }

        }
    }
}
