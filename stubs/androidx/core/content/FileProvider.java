// Stand-in for androidx core's FileProvider and its SimplePathStrategy, with the one root tag the shipped paths use (cache-path).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's file provider: serves files under the roots its android.support.FILE_PROVIDER_PATHS
 * meta-data (a {@code <paths>} resource) names, as content://authority/root-name/relative-path.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    private String authority;

    /** Reads the roots of the provider with this authority from its meta-data. */
    public static SimplePathStrategy getPathStrategy(Context context, String authority) {
        PackageManager packages = context.getPackageManager();
        ProviderInfo info = packages.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("no provider is declared for " + authority);
        }
        XmlResourceParser in = info.loadXmlMetaData(packages, META_DATA);
        if (in == null) {
            throw new IllegalArgumentException("the provider declares no " + META_DATA);
        }
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        try {
            for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = in.getAttributeValue(null, "name");
                String path = in.getAttributeValue(null, "path");
                // Only cache-path roots are kept here; androidx also maps root-path, files-path,
                // external-path and the other external tags.
                File base = "cache-path".equals(in.getName()) ? context.getCacheDir() : null;
                if (base == null) {
                    continue;
                }
                if (TextUtils.isEmpty(name)) {
                    throw new IllegalArgumentException("a shared folder needs a name");
                }
                strategy.mRoots.put(name, (path != null ? new File(base, path) : base).getCanonicalFile());
            }
        } catch (IOException | XmlPullParserException ex) {
            throw new IllegalArgumentException("unreadable " + META_DATA + " paths", ex);
        } finally {
            in.close();
        }
        return strategy;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Makes none of androidx's checks, which throw SecurityException when the provider is
        // exported or doesn't grant URI permissions.
        super.attachInfo(context, info);
        authority = info.authority.split(";")[0];
    }

    private File fileOf(Uri uri) {
        // Parses the paths meta-data again on every call, while androidx caches one strategy per
        // authority.
        return getPathStrategy(getContext(), authority).getFileForUri(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        // Requested columns other than DISPLAY_NAME and SIZE stay in the cursor with null values,
        // while androidx drops them.
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileOf(uri).getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("this provider only reads");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("this provider only reads");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, while androidx deletes the file and returns 1, or 0 when the deletion
        // fails.
        throw new UnsupportedOperationException("this provider only reads");
    }

    /**
     * The file provider's roots for one authority: mAuthority is the authority, mRoots maps root
     * names to canonical directories.
     */
    public static final class SimplePathStrategy {
        public final String mAuthority;
        public final HashMap<String, File> mRoots = new HashMap<>();

        public SimplePathStrategy(String authority) {
            this.mAuthority = authority;
        }

        /** True when filePath is rootPath itself or lies under it (a trailing "/" on rootPath is ignored). */
        public static boolean belongsToRoot(String filePath, String rootPath) {
            String root = rootPath.endsWith("/") ? rootPath.substring(0, rootPath.length() - 1) : rootPath;
            return filePath.equals(root) || filePath.startsWith(root + "/");
        }

        /** The file a content URI of this authority names; refuses one that resolves outside its root. */
        public File getFileForUri(Uri uri) {
            String path = uri.getEncodedPath();
            int split = path.indexOf('/', 1);
            File root = split < 0 ? null : mRoots.get(Uri.decode(path.substring(1, split)));
            if (root == null) {
                throw new IllegalArgumentException("no shared folder for " + uri);
            }
            File file;
            try {
                file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
            } catch (IOException ex) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
            }
            if (!belongsToRoot(file.getPath(), root.getPath())) {
                throw new SecurityException("the file lies outside its shared folder");
            }
            return file;
        }
    }
}
