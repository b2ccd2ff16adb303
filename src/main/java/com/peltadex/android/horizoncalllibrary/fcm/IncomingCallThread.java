/*
 * Thread that runs MyFcmListenerService.startRinging for one call push, so routing and ringing
 * happen away from the thread that delivered the push.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import com.google.firebase.messaging.RemoteMessage;

class IncomingCallThread extends Thread {

    final MyFcmListenerService service;
    final RemoteMessage message;

    IncomingCallThread(MyFcmListenerService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        service.startRinging(message);
    }
}
