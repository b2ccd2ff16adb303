/*
 * SQLite helper over a single message table. add files a message under its normalised number,
 * conversations lists each conversation's newest message, and messages lists one conversation in
 * the order it was written. Order comes from the autoincrement _id, never from the timestamp text.
 * Only the conversation, direction, type, timestamp and text of a message are kept; its file path,
 * account id and group flag are not stored.
 */
package com.peltadex.android.horizoncalllibrary.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored conversations. A conversation is keyed by its number in Session.normaliseNumber
 * form, the form MessagesActivity.getRemoteUser() gives.
 */
public class ConversationStore extends SQLiteOpenHelper {

    public ConversationStore(Context context) {
        super(context, "conversations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Version 1 schema, in which only the conversation key is required.
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation TEXT NOT NULL,"
                + " direction INTEGER, type INTEGER, timestamp TEXT, text TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the message to the conversation with its number. */
    public void add(ChatMessage message) {
        ContentValues values = new ContentValues();
        // Normalising here files "+44 20" and "004420" under the same conversation, because both
        // become "004420".
        values.put("conversation", Session.normaliseNumber(message.number));
        values.put("direction", message.direction);
        values.put("type", message.type);
        values.put("timestamp", message.timestamp);
        values.put("text", message.text);
        getWritableDatabase().insert("message", null, values);
    }

    /** One line for each conversation, newest first: the number and the last message. */
    public List<String> conversations() {
        List<String> lines = new ArrayList<>();
        // The subquery picks the highest _id of each conversation, so the outer query returns its
        // newest row, and sorting by _id descending puts the conversation written to last at the
        // top.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT conversation, text FROM message WHERE _id IN"
                + " (SELECT MAX(_id) FROM message GROUP BY conversation) ORDER BY _id DESC", null)) {
            while (c.moveToNext()) {
                // The stored key is turned back into display form, so "00441" shows as "+441".
                lines.add(CallState.formatNumber(c.getString(0)) + ": " + c.getString(1));
            }
        }
        return lines;
    }

    /** The texts of one conversation, oldest first. */
    public List<String> messages(String conversation) {
        List<String> lines = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("message", new String[] {"timestamp", "text"},
                "conversation = ?", new String[] {conversation}, null, null, "_id")) {
            while (c.moveToNext()) {
                lines.add(c.getString(0) + "  " + c.getString(1));
            }
        }
        return lines;
    }
}
