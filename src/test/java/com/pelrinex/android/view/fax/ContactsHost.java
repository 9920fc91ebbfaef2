/*
 * Answers contact picks in tests as a contacts provider on the platform's contacts authority. add
 * registers the provider, appends a number and returns a Phone content URI whose last path segment
 * is that number's 1-based position. query turns that segment back into a position and returns a
 * one-row cursor with _ID and NUMBER. The write operations change nothing.
 */
package com.pelrinex.android.view.fax;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The host's contacts provider: phone rows the user picks from, answered as the platform's provider does. */
public class ContactsHost extends ContentProvider {

    /**
     * Static, so numbers added in one pick can still be looked up by later queries; a number's id
     * is its position plus one.
     */
    private static final List<String> numbers = new ArrayList<>();

    /** Adds a contact's phone row and returns its address, as the picker hands it back. */
    public static Uri add(String number) {
        // Registration runs on every add, so the first add in a test already has a provider behind
        // the authority.
        Robolectric.setupContentProvider(ContactsHost.class, ContactsContract.AUTHORITY);
        numbers.add(number);
        // The first number added gets id 1, appended to Phone.CONTENT_URI.
        return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(numbers.size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER});
        // A last segment that isn't a number throws NumberFormatException, and an id of 0 or above
        // the list size throws IndexOutOfBoundsException at the next line.
        int id = Integer.parseInt(uri.getLastPathSegment());
        cursor.addRow(new Object[] {id, numbers.get(id - 1)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are ignored and return no URI; delete and update likewise report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
