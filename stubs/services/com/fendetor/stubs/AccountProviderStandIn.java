/*
 * Stand-in for the parent app's account provider (authority com.fendetor.AccountProvider), which
 * is not on this machine. Its rows are what its caller inserts, as the parent app would; a query
 * returns them all in AccountContract.Ids.PROJECTION_ALL order.
 */
package com.fendetor.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.fendetor.android.plugin.model.AccountContract;

import java.util.ArrayList;
import java.util.List;

public class AccountProviderStandIn extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(AccountContract.Ids.PROJECTION_ALL);
        for (ContentValues row : rows) {
            Object[] values = new Object[AccountContract.Ids.PROJECTION_ALL.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(AccountContract.Ids.PROJECTION_ALL[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return AccountContract.Ids.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    /**
     * Removes every row; the selection is not read.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = rows.size();
        rows.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }
}
