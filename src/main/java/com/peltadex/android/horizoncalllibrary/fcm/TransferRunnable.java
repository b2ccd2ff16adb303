/*
 * Runnable that passes one transfer push to MyFcmListenerService.startTransferRinging, so transfer
 * routing and ringing run on an executor thread and not on the delivering thread.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import com.google.firebase.messaging.RemoteMessage;

class TransferRunnable implements Runnable {

    final MyFcmListenerService service;
    final RemoteMessage message;

    TransferRunnable(MyFcmListenerService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        service.startTransferRinging(message);
    }
}
