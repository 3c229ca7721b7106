/*
 * Keeps a login token, its type, a "magic" value and the time it was saved in private shared
 * preferences, and serves them through a read-only content provider. fillInfo writes the values;
 * query reads them back as a one-row cursor. Both use the same preferences file and key names, so
 * a change to one must be matched in the other. Insert, update and delete do nothing.
 */
package com.valtavik.utils;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class CasinoContentProvider extends ContentProvider {
    /**
     * Each call overwrites all four keys and stamps "date" with the current time in milliseconds;
     * apply() writes to disk in the background.
     */
    public static void fillInfo(Context context, String token, String type, String magic) {
        SharedPreferences prefs = context.getSharedPreferences("casino.logintoken", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("token", token)
                .putString("type", type)
                .putLong("date", System.currentTimeMillis())
                .putString("magic", magic)
                .apply();
    }

    @Override
    public String getType(Uri uri) {
        ProviderInfo providerInfo = getProviderInfo();
        if (providerInfo == null) {
            return "";
        }

        // For an authority such as "a.b", this yields
        // "vnd.android.cursor.item/vnd.a.b.logintoken".
        return String.format("%s/vnd.%s.%s",
                ContentResolver.CURSOR_ITEM_BASE_TYPE,
                providerInfo.authority,
                CasinoContentProvider.LOGIN_TOKEN_CONTENT_PATH);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(!isLoginTokenUri(uri) || getContext() == null) {
            return null;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("casino.logintoken", Context.MODE_PRIVATE);
        MatrixCursor cursor = new MatrixCursor(new String[]{"token", "type", "date", "magic"});
        // Before fillInfo has run, the cursor keeps its four columns but has no rows; a missing
        // "date" reads as 0.
        if(prefs.contains("token")) {
            cursor.addRow(new Object[] {
                    prefs.getString("token", null),
                    prefs.getString("type", null),
                    prefs.getLong("date", 0),
                    prefs.getString("magic", null)});
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    private Boolean isLoginTokenUri(Uri uri) {
        ProviderInfo providerInfo = getProviderInfo();
        if (providerInfo == null) {
            return false;
        }

        // Builds the expected URI from the authority declared in the manifest, so the path
        // constant and the declared authority together define the only accepted URI.
        return uri.equals(new Uri.Builder()
                .scheme("content")
                .authority(providerInfo.authority)
                .appendPath(LOGIN_TOKEN_CONTENT_PATH)
                .build());
    }

    private ProviderInfo getProviderInfo() {
        // Looks up this provider's own manifest entry by class name; if the class is not declared
        // there, the lookup fails and getType returns "" and query returns null.
        ComponentName cn = new ComponentName(getContext(), CasinoContentProvider.class.getCanonicalName());
        try {
            return getContext().getPackageManager().getProviderInfo(cn, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("[CasinoContentProvider] Failed to get type. Provider info not found. Exception: " + ex.getMessage());
            return null;
        }
    }

    private static final String LOGIN_TOKEN_CONTENT_PATH = "logintoken";
}
