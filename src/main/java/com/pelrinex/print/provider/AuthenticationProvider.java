/*
 * Gives other components the stored access token, token secret and last signed-in email through a
 * content provider query. Only query returns data, while insert, delete and update change nothing.
 */
package com.pelrinex.print.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelrinex.print.util.PreferenceUtils;

public class AuthenticationProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // Each value falls back to an empty string when unset, so the row always holds three
        // non-null strings.
        String token = PreferenceUtils.getPreference("BREEZY_TOKEN_DATA", "ACCESS_TOKEN", "");
        String tokenSecret = PreferenceUtils.getPreference("BREEZY_TOKEN_DATA", "ACCESS_TOKEN_SECRET", "");
        String email = PreferenceUtils.getPreference("NON_REMOVABLE_SHARED_PREFERENCES_STORE", "NON_REMOVABLE_SHARED_PREFERENCES_STORE_LAST_USER_EMAIL_ADDRESS", "");

        // The query arguments are ignored, so every query returns this same single row whatever
        // the URI, projection or selection.
        MatrixCursor cursor = new MatrixCursor(new String[]{"token", "token_secret", "email"}, 1);
        cursor.addRow(new String[]{token, tokenSecret, email});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "com.pelrinex.print/authentication";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

}
