/*
 * Holds what a notification will show: its preview text, whether it is a group message, and the
 * group's number.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

/**
 * What a pushed message's notification shows, filled in while the message is processed.
 */
public interface NotificationPreviewSource {

    String getPreview();

    void setPreview(String preview);

    void setGroup(boolean group);

    String getGroupNumber();

    void setGroupNumber(String groupNumber);
}
