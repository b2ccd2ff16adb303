/*
 * Stands in for the contacts content provider, backed by an in-memory SQLite database. Tests fill
 * it through addContact and add, and the app's queries are routed by URI path to the contacts,
 * phones or emails table. Every cursor handed out is kept in cursors; insert, delete and getType
 * do nothing.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's contacts provider, as a test registers contacts there: contacts with their star and
 * photo, their numbers (data/phones) and e-mail addresses (data/emails), in the provider's columns.
 */
public class HostContacts extends ContentProvider {

    private SQLiteDatabase db;
    /** What query() handed out, so that a test can see that the app closed it. */
    public final List<Cursor> cursors = new ArrayList<>();

    public static HostContacts register() {
        // Registers a new instance under the contacts authority, so queries the app sends to that
        // authority reach it.
        return Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path creates the database in memory, so it lasts only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1, data15 BLOB)");
        db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT, data2 TEXT)");
        return true;
    }

    public long addContact(String name, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data15", photo);
        // Returns the new row's _id, which add then takes as contactId.
        return db.insert("contacts", null, values);
    }

    /** table: "phones" or "emails"; type: the provider's type code. */
    public void add(String table, long contactId, int type, String value) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("data1", value);
        // The type code is stored as text, so 2 becomes "2".
        values.put("data2", String.valueOf(type));
        db.insert(table, null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // A URI ending in contacts/42/photo reads data15 of contact 42. Any other URI queries the
        // table named by its last segment, so one ending in data/phones reads phones with the
        // caller's projection, selection and sort.
        Cursor cursor = path.size() == 3 && path.get(2).equals("photo")
                ? db.query("contacts", new String[] { "data15" }, "_id = ?", new String[] { path.get(1) }, null, null, null)
                : db.query(path.get(path.size() - 1), projection, selection, args, null, null, sort);
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates the contact whose _id is the URI's last segment and ignores the given selection.
        return db.update("contacts", values, "_id = ?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
