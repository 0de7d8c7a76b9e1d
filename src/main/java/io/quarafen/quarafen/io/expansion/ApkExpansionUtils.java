/*
 * Finds the app's main and patch expansion (.obb) files on external storage. It also builds
 * content URIs for drawable images that ZipContentProvider serves from those files. An image path
 * picks its density folder from the screen density, except thumbnails, which always use mdpi.
 */
package io.quarafen.quarafen.io.expansion;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Vector;

/**
 * Helpers for the "expansion files" of the .APK,
 * which contain images.
 */
public class ApkExpansionUtils {

    /**
     * This is appended to the external storage root and then the package name, giving for example
     * <root>/Android/obb/<package>.
     */
    private static final String EXP_PATH = "/Android/obb/";

    private static final String DRAWABLE_HDPI = "/drawable-hdpi/";
    private static final String DRAWABLE_MDPI = "/drawable-mdpi/";
    private static final String DRAWABLE_XHDPI = "/drawable-xhdpi/";
    private static final String DRAWABLE_XXHDPI = "/drawable-xxhdpi/";
    private static final String DRAWABLE_XXXHDPI = "/drawable-xxxhdpi/";

    /**
     * Returns up to two paths, main first and then patch. The array is empty when storage is not
     * mounted, the folder is missing, both versions are 0 or less, or neither file exists; for
     * example, main version 3 of package p looks for main.3.p.obb.
     */
    public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
        String packageName = ctx.getPackageName();
        Vector<String> ret = new Vector<>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Build the full path to the app's expansion files
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + EXP_PATH + packageName);

            // Check that expansion file path exists
            if (expPath.exists()) {
                if ( mainVersion > 0 ) {
                    String strMainPath = expPath + File.separator + "main." + mainVersion + "." + packageName
                            + ".obb";
                    File main = new File(strMainPath);
                    if ( main.isFile() ) {
                        ret.add(strMainPath);
                    }
                }
                if ( patchVersion > 0 ) {
                    String strPatchPath = expPath + File.separator + "patch." + patchVersion + "." + packageName
                            + ".obb";
                    File patch = new File(strPatchPath);
                    if ( patch.isFile() ) {
                        ret.add(strPatchPath);
                    }
                }
            }
        }
        // The Vector is copied into an array sized exactly to the number of files found.
        String[] retArray = new String[ret.size()];
        ret.toArray(retArray);
        return retArray;
    }

    /**
     * @return content URI of the image in the drawable folder
     */
    public static Uri getDrawableUri(Context ctx, String iconName, boolean thumbnail) {
        // For example, thumbnail true with iconName "a.png" gives "res/drawable-mdpi/a.png".
        String path = "res" + getDrawableDensityFolder(ctx, thumbnail) + iconName;
        return ZipContentProvider.buildUri(path);
    }

    /**
     * Checks for current screen density and returns the matching folder.
     * Thumbnails always use the mdpi folder.
     */
    private static String getDrawableDensityFolder(Context ctx, boolean thumbnail) {
        String path = ApkExpansionUtils.DRAWABLE_MDPI;
        if (!thumbnail) {
            // Each upper bound is exclusive: 1.0 gives mdpi, 1.5 gives hdpi, 2.625 gives xhdpi,
            // 3.0 gives xxhdpi, and 4.0 or more gives xxxhdpi.
            float density = ctx.getResources().getDisplayMetrics().density;
            if (density < 1.5f) {
                path = ApkExpansionUtils.DRAWABLE_MDPI;
            } else if (density < 2.0f) {
                path = ApkExpansionUtils.DRAWABLE_HDPI;
            } else if (density < 3.0f) {
                path = ApkExpansionUtils.DRAWABLE_XHDPI;
            } else if (density < 4.0f) {
                path = ApkExpansionUtils.DRAWABLE_XXHDPI;
            } else path = ApkExpansionUtils.DRAWABLE_XXXHDPI;
        }
        return path;
    }

}
