// Stand-in for the Play APK Expansion zip library's
// com.android.vending.expansion.zipfile.APEZProvider (not served): a read-only ContentProvider
// serving the entries of the app's main expansion file, main.<versionCode>.<package>.obb in the
// app's obb folder, read with java.util.zip. content://<authority>/<entry path> opens that entry.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class APEZProvider extends ContentProvider {

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Opens the entry named by the URI path. Entries are unpacked once into the cache folder (again
     * when the expansion file is newer) and handed out read-only from there.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Expansion files are read-only: " + uri);
        }
        if (!getAuthority().equals(uri.getAuthority())) {
            throw new FileNotFoundException("Not an expansion file URI: " + uri);
        }
        String path = uri.getPath();
        while (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path == null || path.isEmpty() || path.contains("..")) {
            throw new FileNotFoundException("No expansion entry for " + uri);
        }
        Context context = getContext();
        // Only the main expansion file is read. The library also reads the patch file.
        File obb = getMainExpansionFile(context);
        if (!obb.isFile()) {
            throw new FileNotFoundException("Missing expansion file " + obb);
        }
        // Entries are copied out to the cache here. The library serves descriptors pointing into
        // the expansion file itself.
        File cached = new File(new File(context.getCacheDir(), "apez"), path);
        synchronized (APEZProvider.class) {
            if (!cached.isFile() || cached.lastModified() < obb.lastModified()) {
                unpack(obb, path, cached);
            }
        }
        return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @SuppressWarnings("deprecation")
    private static File getMainExpansionFile(Context context) throws FileNotFoundException {
        String packageName = context.getPackageName();
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException("Unknown package " + packageName);
        }
        File obbDir = context.getObbDir();
        if (obbDir == null) {
            // No obb folder reported (e.g. no shared storage): use its usual place.
            obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        }
        return new File(obbDir, "main." + versionCode + "." + packageName + ".obb");
    }

    private static void unpack(File obb, String entryName, File target) throws FileNotFoundException {
        try (ZipFile zip = new ZipFile(obb)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null || entry.isDirectory()) {
                throw new FileNotFoundException("No entry " + entryName + " in " + obb);
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new FileNotFoundException("Cannot create " + parent);
            }
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (!partial.renameTo(target)) {
                partial.delete();
                throw new FileNotFoundException("Cannot write " + target);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            FileNotFoundException notFound = new FileNotFoundException("Cannot read " + entryName + " from " + obb);
            notFound.initCause(e);
            throw notFound;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always returns null here. The library's query returns a cursor listing the zip entries.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
