// Stand-in for the device's media store (the "media" authority of MediaStore, a system provider
// that Robolectric does not have): a plain ContentProvider keeping the rows inserted into its
// collections (Movies, Pictures...) in memory and each row's file in the app's cache directory.
// It answers insert, update, query and openFile ("w" to save, "r" to read back).
package stubmedia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    /** Each row's collection (its path, as "external_primary/video/media") and columns, by _id. */
    private final Map<Long, String> collections = new LinkedHashMap<>();
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        collections.put(id, uri.getPath());
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(id(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /** The rows of a collection, or the one row of an item's address; columns _id and those inserted. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Long one = id(uri);
        List<Long> ids = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        columns.add(BaseColumns._ID);
        for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
            if (one != null ? !one.equals(e.getKey()) : !uri.getPath().equals(collections.get(e.getKey()))) continue;
            ids.add(e.getKey());
            for (String key : e.getValue().keySet()) if (!columns.contains(key)) columns.add(key);
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns.toArray(new String[0]));
        for (long id : ids) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : cursor.getColumnNames()) row.add(column.equals(BaseColumns._ID) ? id : rows.get(id).get(column));
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = id(uri);
        synchronized (this) {
            if (id == null || !rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        }
        File dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, String.valueOf(id)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The _id of an item's address (a collection's address followed by a number), else null. */
    private synchronized Long id(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return null;
        long id = Long.parseLong(last);
        return rows.containsKey(id) && uri.getPath().equals(collections.get(id) + "/" + id) ? id : null;
    }
}
