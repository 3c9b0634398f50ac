/*
 * Holds a fake media store for Robolectric. insert gives each row an id and fills in a relative
 * path and a media type from the URI, update and delete act on the row that the URI's id names,
 * and query filters rows by a few selection shapes. openFile backs each row with a file named by
 * its id, so bytes written through it can be read back.
 */
package dev.gallanor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric has no MediaStore: this provider, registered under "media", keeps the rows and
 * bytes the app writes and reads through it (Downloads, Pictures, Movies, the files table), in
 * memory and in a folder of its own.
 */
public class MediaShelf extends ContentProvider {
    final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and only grow, so no row ever has the -1 that id gives for a URI without one.
     */
    private long next = 1;
    private File dir;

    @Override public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media-shelf");
        dir.mkdirs();
        return true;
    }

    /**
     * A collection URI, such as one ending in downloads, has a non-numeric last segment, so
     * parseId throws and the result is -1, which matches no row.
     */
    private static long id(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The second path segment names the collection, so an insert into external/downloads gets
        // Download/ and any other collection gets Pictures/.
        String collection = uri.getPathSegments().get(1);
        if (!row.containsKey("relative_path"))
            row.put("relative_path", collection.equals("downloads") ? "Download/" : "Pictures/");
        if (!row.containsKey("media_type"))
            row.put("media_type", uri.getPath().contains("/video/") ? 3 : uri.getPath().contains("/images/") ? 1 : 0);
        long id = next++;
        row.put("_id", id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(id(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return rows.remove(id(uri)) == null ? 0 : 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(id(uri))) throw new FileNotFoundException(uri.toString());
        File file = new File(dir, Long.toString(id(uri)));
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The rows a query names: one by its id, those equal to "column = ?" pairs, or of a media type listed in "IN (...)". */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<ContentValues> found = new ArrayList<>();
        // Copying into a TreeMap walks the rows in id order.
        for (ContentValues row : new TreeMap<>(rows).values()) {
            if (id(uri) >= 0 && row.getAsLong("_id") != id(uri)) continue;
            boolean keep = true;
            // For "a = ? AND b = ?" the terms and args pair up by position, and a row stays only
            // if each named column's value, as a string, equals its arg.
            if (selection != null && selection.contains("= ?")) {
                String[] terms = selection.split(" AND ");
                for (int i = 0; i < terms.length; i++)
                    keep &= args[i].equals(row.getAsString(terms[i].replace(" = ?", "").trim()));
            } else if (selection != null && selection.contains(" IN (")) {
                // The row's media type is searched for as text in the selection, so "media_type IN
                // (1,3)" keeps types 1 and 3.
                keep = selection.contains(String.valueOf(row.getAsInteger("media_type")));
            }
            if (keep) found.add(row);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            // Columns follow the projection's order, and a column the row lacks is null.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        ContentValues row = rows.get(id(uri));
        return row == null ? null : row.getAsString("mime_type");
    }
}
