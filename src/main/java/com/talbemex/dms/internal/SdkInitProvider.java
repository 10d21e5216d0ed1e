/*
 * Keeps the application context for the SDK's static helpers. The nested Provider is the content
 * provider registered in the manifest; the host creates it before the application's onCreate, and it
 * stores the context. A static getContext() cannot sit on the provider class itself, because
 * ContentProvider already has an instance getContext(), so the statics live here.
 */
package com.talbemex.dms.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SdkInitProvider {

    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            appContext = getContext();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
