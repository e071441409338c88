/*
 * Content provider that exposes the downloaded update package read-only and also starts the
 * updater when the process starts. On API 26 and above, onCreate registers a single Updater for
 * activity lifecycle callbacks when the app id resource is not empty. query and openFile accept
 * only the update.apk URI under the package's .app-updater authority and map it to the file the
 * update job leaves in the cache. Inserts, updates and deletes are unsupported.
 */
package studio.beldavan.updater;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import helium314.keyboard.R;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    /**
     * Any other authority or path throws FileNotFoundException, so only that one cache file can be
     * reached.
     */
    public final File apk(Uri uri) throws FileNotFoundException {
        if (!uri.getAuthority().equals(getContext().getPackageName() + ".app-updater")
                || !"/update.apk".equals(uri.getPath())) {
            throw new FileNotFoundException();
        } else {
            return new File(getContext().getCacheDir(), "app-updater/update.apk");
        }
    }

    @Override
    public boolean onCreate() {
        if (Build.VERSION.SDK_INT >= 26) {
            Application app = (Application) getContext().getApplicationContext();
            // Checking Updater.instance first keeps the lifecycle callbacks from being registered
            // twice.
            if (Updater.instance == null
                    && !app.getString(R.string.camille_update_app_id).isEmpty()) {
                app.registerActivityLifecycleCallbacks(Updater.instance = new Updater(app));
            }
        }
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File apk = apk(uri);
            // A null projection returns both the display name and the size column.
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; ++i) {
                // Unknown column names stay null in the row; the size is the file's current
                // length, which is 0 when the file does not exist.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = "update.apk";
                }
                if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = apk.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // The package MIME type is returned for every URI, even ones that openFile would reject.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only mode r is accepted; w, rw and every other mode fail.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only");
        }
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
