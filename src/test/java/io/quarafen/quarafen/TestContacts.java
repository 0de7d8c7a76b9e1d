/*
 * An in-memory SQLite ContentProvider, registered under the contacts authority, that stands in for
 * the device's contacts in Robolectric tests. Writes go to the raw_contacts or data_rows tables.
 * Reads of any URI other than raw_contacts go through the data view, which gives each data row the
 * contact columns worked out from its raw contact's name row. install must run before add, because
 * add writes through the content resolver, which needs this provider registered.
 */
package io.quarafen.quarafen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The device's contacts for a test: raw contacts and their data rows in SQLite, read through the
 * Data table's columns (display name, lookup key, in_visible_group…) as the app's queries use them.
 */
public class TestContacts extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers an empty contacts provider for the running test. */
    public static void install() {
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with a phone number or e-mail address, as the phone's contacts app would. */
    public static void add(Context context, String name, String phoneOrEmail) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "test");
        // insert returns the URI with the new row id appended, so its last segment is the raw
        // contact id: the first contact gives .../raw_contacts/1, so 1.
        long id = Long.parseLong(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        insertData(context, id, StructuredName.CONTENT_ITEM_TYPE, name);
        // Any value that contains "@" is stored as an e-mail row; anything else is stored as a
        // phone row.
        insertData(context, id, phoneOrEmail.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE, phoneOrEmail);
    }

    private static void insertData(Context context, long rawId, String mimeType, String value) {
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        data.put(ContactsContract.Data.MIMETYPE, mimeType);
        data.put(ContactsContract.Data.DATA1, value);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so the contacts last only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        StringBuilder columns = new StringBuilder();
        // This appends data1 to data14 as TEXT and data15 as BLOB.
        for (int i = 1; i <= 15; i++) columns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + columns + ")");
        String name = "(SELECT n.data1 FROM data_rows n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "')";
        // Each raw contact is its own contact, so contact_id is the raw id and lookup is "lookup"
        // plus that id, e.g. "lookup3". display_name and sort_key are null when no name row
        // exists.
        db.execSQL("CREATE VIEW data AS SELECT d.*, d.raw_contact_id AS contact_id, 'lookup' || d.raw_contact_id AS lookup, "
                + name + " AS display_name, " + name + " AS sort_key, NULL AS photo_thumb_uri, 1 AS in_visible_group FROM data_rows d");
        return true;
    }

    private static String table(Uri uri, boolean reading) {
        // Routing uses only the first path segment. Reads of data use the view, because its
        // derived columns cannot be written.
        return uri.getPathSegments().get(0).equals("raw_contacts") ? "raw_contacts" : reading ? "data" : "data_rows";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri, true), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and the URI then ends in -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri, false), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri, false), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri, false), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
