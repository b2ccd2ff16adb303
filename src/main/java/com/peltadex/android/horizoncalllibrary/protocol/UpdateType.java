/*
 * Only one kind exists: the device's push notification token.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * What an update sent to the messaging server carries.
 */
public enum UpdateType {
    PushNotificationToken
}
