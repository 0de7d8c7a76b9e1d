package io.quarafen.quarafen.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.DownloadImageAsyncTask;
import io.quarafen.quarafen.jobqueue.ImageProcessingQueue;
import io.quarafen.quarafen.jobqueue.jobs.ResizeImageForSharingJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class ImageUtils {

    private static final String TAG = "Quarafen - Images";

    /**
     * The MIME type told by the file extension, e.g. image/jpeg for photo.JPG; null for a null path
     * or an unknown extension.
     */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        return URLConnection.guessContentTypeFromName("file." + getExtension(path).toLowerCase());
    }

    /**
     * The type the content provider reports, else the one told by the extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        return mimeType != null ? mimeType : getMimeType(uri.getPath());
    }

    /**
     * The text after the last dot of the file name, e.g. png for /a/b.png; empty when there is none.
     */
    public static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * An android.resource Uri for a resource of the app, which other apps can open.
     */
    public static Uri getUriToResource(Context context, int resId) {
        Resources resources = context.getResources();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resId))
                .appendPath(resources.getResourceTypeName(resId))
                .appendPath(resources.getResourceEntryName(resId))
                .build();
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers width x height, so
     * large pictures are never loaded at full size. Null if the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes a copy of the picture whose longer side is at most maxSize, turned upright as its EXIF
     * orientation says, into storageType's folder (named after type, e.g. default_123.jpg). PNGs
     * stay PNGs, other pictures become JPEGs; GIFs are returned as they are, to keep their
     * animation. Returns the new path, or null if the picture can't be read or written.
     */
    public static String resizeImage(String filePath, String type, int maxSize, int storageType, Context context) {
        if (!DiskUtils.fileExists(filePath)) {
            return null;
        }
        String mimeType = getMimeType(filePath);
        if ("image/gif".equals(mimeType)) {
            return filePath;
        }

        Bitmap bitmap = decodeSampledBitmapFromFile(filePath, maxSize, maxSize);
        if (bitmap == null) {
            return null;
        }
        try {
            Matrix matrix = new Matrix();
            float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            boolean png = "image/png".equals(mimeType);
            File file = File.createTempFile(type + "_", png ? ".png" : ".jpg", DiskUtils.getStorageDirectory(context, storageType));
            DiskUtils.saveImage(resized, file, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85);
            if (resized != bitmap) {
                resized.recycle();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not resize " + filePath, e);
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * resizeImage on the image processing queue; the callback runs there, with the new path or an
     * exception.
     */
    public static void resizeImageInBackground(Context context, String filePath, int storageType, ResultCallback<String, Exception> callback) {
        ImageProcessingQueue.getInstance(context.getApplicationContext()).addJobInBackground(
                new ResizeImageForSharingJob(context.getApplicationContext(), filePath, storageType, callback));
    }

    /**
     * Downloads the picture and saves it in the picture library; the callback gets its path, or
     * an IOException when it could not be downloaded or saved.
     */
    public static void downloadImage(final Context context, final String url, final ResultCallback<String, Exception> callback) {
        new DownloadImageAsyncTask(url, new ResultCallback<Bitmap, Exception>() {
            @Override
            public void done(Bitmap bitmap, Exception error) {
                String path = null;
                if (bitmap != null) {
                    path = DiskUtils.saveImage(context, bitmap, 3);
                    bitmap.recycle();
                }
                if (callback != null) {
                    callback.done(path, path == null ? new IOException("Could not download image " + url) : null);
                }
            }
        }).execute();
    }
}
