package io.quarafen.quarafen.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the app. The storageType codes callers pass:
 * 1 images the app makes (flyers, banners, resized uploads, picked pictures),
 * 3 the user's picture library (Pictures/Quarafen, also what is shared with other apps),
 * 4 flyer thumbnails, effect renderings and flyer media,
 * 5 the cache root holding the folders of 1 and 4.
 */
public class DiskUtils {

    private static final String TAG = "Quarafen - Disk";

    public enum FileFormat {
        GIF("gif"),
        PNG("png"),
        JPG("jpg");

        private final String extension;

        FileFormat(String extension) {
            this.extension = extension;
        }
    }

    /**
     * The folder for storageType, created when missing.
     */
    public static File getStorageDirectory(Context context, int storageType) {
        File directory;
        switch (storageType) {
            case 1:
                directory = new File(getStorageDirectory(context, 5), "images");
                break;
            case 3:
                directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Quarafen");
                break;
            case 4:
                directory = new File(getStorageDirectory(context, 5), "flyers");
                break;
            case 5:
                directory = new File(context.getCacheDir(), "quarafen");
                break;
            default:
                throw new IllegalArgumentException("Unknown storage type: " + storageType);
        }
        directory.mkdirs();
        return directory;
    }

    /**
     * Deletes the folder for storageType with everything in it.
     */
    public static void deleteStorageDirectory(Context context, int storageType) {
        delete(getStorageDirectory(context, storageType));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * A new empty file with a unique name, e.g. IMG_20240131_142501_123.jpg.
     */
    public static File createImageFile(Context context, int storageType, Bitmap.CompressFormat format) throws IOException {
        return newFile(context, storageType, null, extensionOf(format));
    }

    /**
     * The file fileName plus the format's extension; a null fileName gives a new empty file with a
     * unique name.
     */
    public static File createImageFile(Context context, int storageType, String fileName, FileFormat fileFormat) throws IOException {
        return newFile(context, storageType, fileName, fileFormat.extension);
    }

    private static File newFile(Context context, int storageType, String fileName, String extension) throws IOException {
        File directory = getStorageDirectory(context, storageType);
        if (fileName != null) {
            return new File(directory, fileName + "." + extension);
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("IMG_" + timestamp + "_", "." + extension, directory);
    }

    private static String extensionOf(Bitmap.CompressFormat format) {
        if (format == Bitmap.CompressFormat.JPEG) {
            return "jpg";
        }
        return format == Bitmap.CompressFormat.PNG ? "png" : "webp";
    }

    /**
     * Saves the bitmap as a JPEG with a unique name; returns its path, or null if it could not be
     * written.
     */
    public static String saveImage(Context context, Bitmap bitmap, int storageType) {
        return saveImage(context, bitmap, storageType, null, Bitmap.CompressFormat.JPEG, 90);
    }

    /**
     * Saves the bitmap as fileName plus the format's extension (a unique name when fileName is
     * null), replacing an older file of that name; returns its path, or null if it could not be
     * written.
     */
    public static String saveImage(Context context, Bitmap bitmap, int storageType, String fileName,
                                   Bitmap.CompressFormat format, int quality) {
        try {
            File file = newFile(context, storageType, fileName, extensionOf(format));
            saveImage(bitmap, file, format, quality);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not save image", e);
            return null;
        }
    }

    public static void saveImage(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("Could not encode image into " + file);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Writes the text in UTF-8 to fileName in the app's external files folder, which other apps
     * can be given; returns the file, or null if it could not be written.
     */
    public static File saveTextFile(Context context, String text, String fileName) {
        File directory = context.getExternalFilesDir(null);
        if (directory == null || text == null) {
            return null;
        }
        File file = new File(directory, fileName);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + fileName, e);
            return null;
        }
    }

    /**
     * Copies a file of the app into the picture library, under the same name, so that other apps
     * can read it.
     */
    public static File copyToExternal(Context context, String path) throws IOException {
        File source = new File(path);
        File destination = new File(getStorageDirectory(context, 3), source.getName());
        copy(new FileInputStream(source), destination);
        return destination;
    }

    /**
     * Copies a raw video resource to a file (FFmpeg needs a path); returns its path, or null if it
     * could not be copied.
     */
    public static String copyVideoFromRawResource(Context context, int rawResId) {
        File file = new File(getStorageDirectory(context, 4), context.getResources().getResourceEntryName(rawResId) + ".mp4");
        try {
            copy(context.getResources().openRawResource(rawResId), file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not copy video resource", e);
            return null;
        }
    }

    /**
     * The file path behind a picked picture. Content (gallery, documents, cloud photos) is copied
     * into the app's images first, since such a Uri need not point to a file. Null if it could not
     * be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        // e.g. image/png gives png
        String mimeType = resolver.getType(uri);
        String extension = mimeType != null && mimeType.startsWith("image/") ? mimeType.substring(6) : "jpg";
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            File file = newFile(context, 1, null, extension);
            copy(in, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + uri, e);
            return null;
        }
    }

    /**
     * A content Uri for a file in one of the app's folders (res/xml/file_paths.xml), which other
     * apps can be given, e.g. to share it or to let the camera write to it.
     */
    public static Uri getUriFromPath(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    /**
     * Copies the stream into the file and closes it.
     */
    private static void copy(InputStream in, File destination) throws IOException {
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
