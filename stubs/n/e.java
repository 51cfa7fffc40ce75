// Stand-in for androidx core's FileProvider path strategy: roots by name, URIs to files.
package n;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** The file provider's roots for one authority: a is the authority, b maps root names to canonical directories. */
public final class e {
    public final String a;
    public final HashMap<String, File> b = new HashMap<>();

    public e(String authority) {
        this.a = authority;
    }

    /** True when filePath is rootPath itself or lies under it (a trailing "/" on rootPath is ignored). */
    public static boolean a(String filePath, String rootPath) {
        String root = rootPath.endsWith("/") ? rootPath.substring(0, rootPath.length() - 1) : rootPath;
        return filePath.equals(root) || filePath.startsWith(root + "/");
    }

    /** The file a content URI of this authority names; refuses one that resolves outside its root. */
    public File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        File root = split < 0 ? null : b.get(Uri.decode(path.substring(1, split)));
        if (root == null) {
            throw new IllegalArgumentException("no shared folder for " + uri);
        }
        File file;
        try {
            file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        if (!a(file.getPath(), root.getPath())) {
            throw new SecurityException("the file lies outside its shared folder");
        }
        return file;
    }
}
