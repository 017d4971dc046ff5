/*
 * Serves photo files from the web-upload folder in the app cache through content URIs under the
 * package name plus .uploads. resolve() validates each URI and maps it to a file, and openFile,
 * getType and query use it. Any failure surfaces as FileNotFoundException, which getType and query
 * turn into null. insert, delete and update are not supported.
 */
package local.shell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UploadProvider extends ContentProvider {
    public static File directory(Context context) {
        return new File(context.getCacheDir(), "web-upload");
    }

    private File resolve(Uri input) throws FileNotFoundException {
        String name = input.getLastPathSegment();
        // Accepts only content URIs with this exact authority and a single path segment, with no
        // query or fragment. The name must be 36 lowercase hex digits or hyphens followed by .jpg.
        if (!"content".equals(input.getScheme())
            || !(getContext().getPackageName() + ".uploads").equals(input.getAuthority())
            || input.getPathSegments().size() != 1
            || input.getQuery() != null
            || input.getFragment() != null
            || name == null
            || !name.matches("[a-f0-9-]{36}\\.jpg")) {
            throw new FileNotFoundException("Invalid photo URI");
        }
        File base = directory(getContext());
        File result = new File(base, name);
        try {
            // The canonical parent must be the canonical folder, which rejects names that resolve
            // elsewhere, such as through a symbolic link; the file must also already exist.
            if (!result.getCanonicalFile().getParentFile().equals(base.getCanonicalFile())
                || !result.isFile()) {
                throw new FileNotFoundException("Missing photo");
            }
        } catch (IOException exception) {
            // A canonicalization error reports as not found, keeping the method's single failure
            // type.
            throw new FileNotFoundException("Invalid photo path");
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, because the folder is recomputed from the context on every call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri input, String mode) throws FileNotFoundException {
        int flags;
        if ("r".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("rw".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_READ_WRITE;
        } else if ("rwt".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new FileNotFoundException("Unsupported mode");
        }
        // resolve() runs only after the mode is accepted, so a bad mode fails first even for a
        // valid URI.
        return ParcelFileDescriptor.open(resolve(input), flags);
    }

    @Override
    public String getType(Uri uri) {
        try {
            resolve(uri);
            // Every valid name ends in .jpg, so one type covers all files served.
            return "image/jpeg";
        } catch (FileNotFoundException exception) {
            return null;
        }
    }

    @Override
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] arguments,
        String order
    ) {
        try {
            File file = resolve(uri);
            // A null projection defaults to name and size; unknown columns stay null, and
            // selection, arguments and order are ignored.
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            // Exactly one row, for the single resolved file.
            MatrixCursor result = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = file.getName();
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = file.length();
                }
            }
            result.addRow(row);
            return result;
        } catch (FileNotFoundException exception) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
