/*
 * Exposes the single paging table of DatabaseHelper to content-resolver calls. Every operation
 * ignores the URI it is given, works on that table and fetches the shared helper on each call.
 * Queries register URI_PAGINGS for notification, and each insert, update and delete notifies it;
 * this is how loaders such as HistoryFragment's reload.
 */
package nl.garnerio.spa.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import nl.garnerio.spa.BuildConfig;

/**
 * Serves the paging table of DatabaseHelper. Every change notifies URI_PAGINGS, so the lists'
 * loaders load again.
 */
public class PagingContentProvider extends ContentProvider
{
    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".pagings";
    public static final Uri URI_PAGINGS = Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.TABLE_PAGINGS);

    @Override
    public boolean onCreate()
    {
        // Nothing happens at creation; the database is opened through DatabaseHelper on first use.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor c = DatabaseHelper.getInstance(getContext()).getReadableDatabase().query(
                DatabaseHelper.TABLE_PAGINGS, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), URI_PAGINGS);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long id = DatabaseHelper.getInstance(getContext()).getWritableDatabase().insert(DatabaseHelper.TABLE_PAGINGS, null, values);
        getContext().getContentResolver().notifyChange(URI_PAGINGS, null);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that -1 then
        // appears as the id in the returned URI.
        return ContentUris.withAppendedId(URI_PAGINGS, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int count = DatabaseHelper.getInstance(getContext()).getWritableDatabase().update(
                DatabaseHelper.TABLE_PAGINGS, values, selection, selectionArgs);
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(URI_PAGINGS, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = DatabaseHelper.getInstance(getContext()).getWritableDatabase().delete(
                DatabaseHelper.TABLE_PAGINGS, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(URI_PAGINGS, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        // A directory MIME type built from the authority and the table name, for the single table
        // served.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + DatabaseHelper.TABLE_PAGINGS;
    }
}
