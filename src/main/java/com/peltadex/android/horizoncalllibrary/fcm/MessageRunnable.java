/*
 * Runnable that passes one message push to MyFcmListenerService.postMessageNotification, so
 * decoding and notifying run on an executor thread and not on the delivering thread.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import com.google.firebase.messaging.RemoteMessage;

class MessageRunnable implements Runnable {

    final MyFcmListenerService service;
    final RemoteMessage message;

    MessageRunnable(MyFcmListenerService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        service.postMessageNotification(message);
    }
}
