// Stand-in for androidx.core's FileProvider: getProviderInfo(context, authority) reads the roots from the paths
// resource that the manifest's <provider> names under android.support.FILE_PROVIDER_PATHS, and the
// provider serves those files read-only by content Uri (root name, then the path below it).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.xmlpull.v1.XmlPullParser;

import provider.ProviderInfo;

public class FileProvider extends ContentProvider {

    public static ProviderInfo getProviderInfo(Context context, String authority) {
        ProviderInfo info = new ProviderInfo(authority);
        android.content.pm.ProviderInfo provider = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (provider == null) {
            throw new IllegalArgumentException("No provider for " + authority);
        }
        try (XmlResourceParser parser = provider.loadXmlMetaData(context.getPackageManager(),
                "android.support.FILE_PROVIDER_PATHS")) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                File base = "cache-path".equals(parser.getName()) ? context.getCacheDir()
                        : "files-path".equals(parser.getName()) ? context.getFilesDir() : null;
                if (base != null) {
                    String path = parser.getAttributeValue(null, "path");
                    info.roots.put(parser.getAttributeValue(null, "name"),
                            new File(base, path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + authority + " paths", e);
        }
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ProviderInfo info = getProviderInfo(getContext(), uri.getAuthority());
        File root = (File) info.roots.get(uri.getPathSegments().get(0));
        String below = uri.getEncodedPath().substring(uri.getPathSegments().get(0).length() + 2);
        File file = root == null ? null : new File(root, Uri.decode(below));
        if (file == null || !ProviderInfo.contains(file.getAbsolutePath(), root.getPath())) {
            throw new FileNotFoundException(uri.toString());
        }
        // Always read-only here, whatever the mode; androidx opens the file by the mode given.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Null in this stub; androidx returns a cursor with the file's name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed in this stub; androidx derives the type from the file's extension.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Throws in this stub; androidx deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
