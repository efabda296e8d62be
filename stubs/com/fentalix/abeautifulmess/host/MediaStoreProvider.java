/*
 * Stand-in for the device's media provider (MediaStore), for runs and tests under Robolectric,
 * where no provider answers. It answers image queries from the image files under external
 * storage's DCIM folder: _data, _id, orientation (from EXIF) and date_added, the whole table for
 * .../images/media and one row for .../images/media/<id>, and opens a row's file. The host
 * registers it (Robolectric.setupContentProvider); the app's manifest does not.
 */
package com.fentalix.abeautifulmess.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds every answer afresh from a DCIM scan, so a row's _id is its position in the sorted path
 * list and shifts when files are added or removed, unlike MediaStore's lasting row ids.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] ALL_COLUMNS = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
            MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_ADDED };

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The image files under DCIM sorted by path; a file's _id is its position here plus one.
     */
    private static List<File> images() {
        List<File> found = new ArrayList<File>();
        collect(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM), found);
        Collections.sort(found);
        return found;
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collect(f, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                found.add(f);
            }
        }
    }

    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The row id in a .../media/<id> uri, or -1 for the whole table.
     */
    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : ALL_COLUMNS;
        final List<File> files = images();
        long only = rowId(uri);
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < files.size(); i++) {
            if (only == -1 || only == i + 1) {
                rows.add(i);
            }
        }
        if (sortOrder != null && sortOrder.startsWith(MediaStore.Images.Media.DATE_ADDED)) {
            final int direction = sortOrder.toUpperCase().endsWith("DESC") ? -1 : 1;
            Collections.sort(rows, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return direction * Long.compare(files.get(a).lastModified(), files.get(b).lastModified());
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int row : rows) {
            File file = files.get(row);
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                if (columns[c].equals(MediaStore.Images.Media.DATA)) {
                    values[c] = file.getAbsolutePath();
                } else if (columns[c].equals(MediaStore.Images.Media._ID)) {
                    values[c] = (long) row + 1;
                } else if (columns[c].equals(MediaStore.Images.Media.ORIENTATION)) {
                    values[c] = orientation(file);
                } else if (columns[c].equals(MediaStore.Images.Media.DATE_ADDED)) {
                    // date_added here is the file's modification time in seconds, not when
                    // MediaStore indexed it.
                    values[c] = file.lastModified() / 1000;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> files = images();
        long id = rowId(uri);
        if (id < 1 || id > files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode argument is ignored and the file always opens read-only.
        return ParcelFileDescriptor.open(files.get((int) id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and updates change nothing here, unlike MediaStore.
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
