/*
 * Holds the text, group flag and group number for one message notification.
 * postMessageNotification fills it with defaults, hands it to the messaging client and reads it
 * back to post the notification. Equality and the hash code cover all three fields, and toString
 * feeds the debug log.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import com.peltadex.android.horizoncalllibrary.StringHelper;

public class NotificationPreview implements NotificationPreviewSource {
    private String preview;
    private boolean group;
    private String groupNumber;

    @Override
    public String getPreview() {
        return preview;
    }

    @Override
    public void setPreview(String preview) {
        // Null or empty text is stored as an empty string, so once a preview is set getPreview
        // never returns null; the group number is stored without any such change.
        this.preview = StringHelper.isEmpty(preview) ? "" : preview;
    }

    @Override
    public void setGroup(boolean group) {
        this.group = group;
    }

    @Override
    public String getGroupNumber() {
        return groupNumber;
    }

    @Override
    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationPreview that = (NotificationPreview) o;

        if (group != that.group) return false;
        if (preview != null ? !preview.equals(that.preview) : that.preview != null) return false;
        return groupNumber != null ? groupNumber.equals(that.groupNumber) : that.groupNumber == null;
    }

    @Override
    public int hashCode() {
        int result = preview != null ? preview.hashCode() : 0;
        result = 31 * result + (group ? 1 : 0);
        result = 31 * result + (groupNumber != null ? groupNumber.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NotificationPreview{" +
                "preview='" + preview + '\'' +
                ", isGroup=" + group +
                ", groupNumber='" + groupNumber + '\'' +
                '}';
    }
}
