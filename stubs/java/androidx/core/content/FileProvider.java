/*
 * Stand-in for androidx.core's FileProvider, which no reachable registry serves. getUriForFile maps
 * a file to content://<authority>/<name>/<path> from the provider's FILE_PROVIDER_PATHS xml in the
 * manifest; openFile hands the mapped file back to the app that got the URI (the camera).
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the paths xml again on every getUriForFile and openFile call, where androidx caches the
 * parsed roots per authority.
 */
public class FileProvider extends ContentProvider {
    private static final String META = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String base = root.getValue().getCanonicalPath();
                if (path.startsWith(base + "/")) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(base.length() + 1), "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    /** Navngivne rødder fra paths-xml'en. */
    private static Map<String, File> roots(Context context, String authority) throws IOException {
        Map<String, File> out = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        try (XmlResourceParser p = info.loadXmlMetaData(pm, META)) {
            if (p == null) throw new IllegalArgumentException("Missing " + META + " meta-data");
            for (int ev = p.next(); ev != XmlResourceParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlResourceParser.START_TAG) continue;
                File base = null;
                switch (p.getName()) {
                    case "root-path": base = new File("/"); break;
                    case "files-path": base = context.getFilesDir(); break;
                    case "cache-path": base = context.getCacheDir(); break;
                    case "external-path": base = Environment.getExternalStorageDirectory(); break;
                    case "external-files-path": base = context.getExternalFilesDir(null); break;
                    case "external-cache-path": base = context.getExternalCacheDir(); break;
                    default: break;
                }
                String name = p.getAttributeValue(null, "name");
                String sub = p.getAttributeValue(null, "path");
                if (base != null && name != null) out.put(name, sub == null ? base : new File(base, sub));
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        return out;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
            if (root == null) throw new FileNotFoundException(uri.toString());
            String rel = uri.getEncodedPath().substring(uri.getPathSegments().get(0).length() + 2);
            return ParcelFileDescriptor.open(new File(root, Uri.decode(rel)), ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Only a name ending in .jpg gets a real MIME type here; androidx looks the extension up in
     * MimeTypeMap.
     */
    @Override public String getType(Uri uri) { return uri.getPath().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream"; }
    /**
     * Returns no cursor, where androidx answers with the file's display name and size.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    /**
     * Deletes nothing and reports 0 rows, where androidx deletes the mapped file.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("No external updates"); }
}
