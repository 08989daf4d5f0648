// Stand-in for Android's MediaStore (the system media provider, authority "media") and for the
// media documents provider that the document picker hands its uris out of
// (content://com.android.providers.media.documents/document/image:ID), which Robolectric lacks.
// Only what this app calls: insert of an image row (mime_type, _data), queries of
// content://media/external/images/media (all rows, one row by uri, or "_id=?") giving _id, _data,
// mime_type, date_added (seconds) and orientation, the image files by media or document uri,
// thumbnails through ContentResolver.loadThumbnail (MediaStore.Images.Thumbnails.getThumbnail)
// and delete. Rows live in this instance; tests and runs register one instance for both
// authorities: Robolectric.setupContentProvider(MediaStoreProvider.class,
// "media;com.android.providers.media.documents").
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.ORIENTATION
    };

    /**
     * One row per image, in COLUMNS order.
     */
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Integer orientation = values.getAsInteger(MediaStore.Images.Media.ORIENTATION);
        long id = nextId++;
        rows.add(new Object[] {
            id, values.getAsString(MediaStore.Images.Media.DATA), values.getAsString(MediaStore.Images.Media.MIME_TYPE),
            System.currentTimeMillis() / 1000, orientation == null ? 0 : orientation
        });
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * sortOrder is ignored here, so rows always come back in insert order, unlike MediaStore,
     * which sorts them as the sortOrder asks.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : matching(uri, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = Arrays.asList(COLUMNS).indexOf(columns[i]);
                values[i] = index < 0 ? null : row[index];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Object[]> found = matching(uri, selection, selectionArgs);
        for (Object[] row : found) {
            new File((String) row[1]).delete();
        }
        rows.removeAll(found);
        return found.size();
    }

    /**
     * Updates change nothing and always report 0 rows in this stub, unlike MediaStore, which
     * writes the values to the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        List<Object[]> found = matching(uri, null, null);
        return found.isEmpty() ? null : (String) found.get(0)[2];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * With ContentResolver.EXTRA_SIZE (as loadThumbnail asks) serves a JPEG thumbnail that fits
     * that size, else the file itself.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
        if (size == null) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        Bitmap image;
        try (FileInputStream stream = new FileInputStream(file(uri))) {
            image = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (image == null) {
            throw new FileNotFoundException(uri.toString());
        }
        float scale = Math.min(1f, Math.min((float) size.x / image.getWidth(), (float) size.y / image.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
            Math.max(1, Math.round(image.getHeight() * scale)), true);
        File thumbnailFile = new File(getContext().getCacheDir(), "thumbnail_" + ContentUris.parseId(mediaUri(uri)) + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(thumbnailFile)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnailFile, ParcelFileDescriptor.MODE_READ_ONLY),
            0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<Object[]> found = matching(uri, null, null);
        if (found.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File((String) found.get(0)[1]);
    }

    /**
     * A document uri ".../document/image:ID" names the media row ID.
     */
    private Uri mediaUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && segments.get(0).equals("document")) {
            String documentId = segments.get(1);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(documentId.substring(documentId.lastIndexOf(':') + 1)));
        }
        return uri;
    }

    /**
     * Rows named by the uri's id, else by a selection "_id=?", else all.
     */
    private synchronized List<Object[]> matching(Uri uri, String selection, String[] selectionArgs) {
        Uri media = mediaUri(uri);
        String id = null;
        if (!media.getLastPathSegment().equals("media")) {
            id = media.getLastPathSegment();
        } else if (selection != null) {
            // Any selection other than "_id=?" throws IllegalArgumentException in this stub,
            // whereas MediaStore accepts general SQL selections with their arguments.
            if (!selection.equals(MediaStore.Images.Media._ID + "=?")) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            id = selectionArgs[0];
        }
        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] row : rows) {
            if (id == null || row[0].toString().equals(id)) {
                found.add(row);
            }
        }
        return found;
    }
}
