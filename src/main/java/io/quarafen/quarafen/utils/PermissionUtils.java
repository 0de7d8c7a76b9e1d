/*
 * Wraps Android runtime permission checks and requests for a fixed set of permissions, each tied
 * to a request code that comes back to the activity's permission result handler. checkPermission
 * sorts a permission into one of four callback outcomes: granted, denied with a rationale to show,
 * never asked, or refused without a rationale after an earlier request. A per-permission
 * first-time flag kept through AuthUtils separates the last two, because the platform reports no
 * rationale in both cases. After a refusal, showPermissionSnackbar offers a button that opens this
 * app's settings screen.
 */
package io.quarafen.quarafen.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.quarafen.quarafen.R;

public class PermissionUtils {

    public static final int PERMISSION_REQUEST_STORAGE = 200;
    public static final int PERMISSION_REQUEST_CONTACTS = 201;
    public static final int PERMISSION_REQUEST_LOCATION = 202;
    public static final int PERMISSION_REQUEST_IMAGES = 203;
    public static final int PERMISSION_REQUEST_NOTIFICATION = 204;

    public enum Permission {

        /**
         * The request ids 200 to 204 are distinct, so a result handler can tell which permission a
         * reply belongs to.
         */
        STORAGE(PERMISSION_REQUEST_STORAGE, "android.permission.WRITE_EXTERNAL_STORAGE"),
        CONTACTS(PERMISSION_REQUEST_CONTACTS, "android.permission.READ_CONTACTS"),
        LOCATION(PERMISSION_REQUEST_LOCATION, "android.permission.ACCESS_FINE_LOCATION"),
        IMAGES(PERMISSION_REQUEST_IMAGES, "android.permission.READ_MEDIA_IMAGES"),
        POST_NOTIFICATION(PERMISSION_REQUEST_NOTIFICATION, "android.permission.POST_NOTIFICATIONS");

        public int requestId;
        public String slug;

        Permission(int requestId, String slug) {
            this.requestId = requestId;
            this.slug = slug;
        }

        @Override
        public String toString() {
            // Returns the manifest permission string, so every platform call below receives it
            // through toString().
            return slug;
        }
    }

    public static boolean isPermissionGranted(Activity activity, Permission permission) {
        return ActivityCompat.checkSelfPermission(activity, permission.toString()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, Permission permission) {
        // Once contacts may be read, AddQuarafenToContactsJob also writes the app's number to them.
        String[] permissions = permission == Permission.CONTACTS
                ? new String[]{permission.toString(), "android.permission.WRITE_CONTACTS"}
                : new String[]{permission.toString()};
        // For CONTACTS, the result arrives under the CONTACTS request id with two entries in its
        // arrays, the read permission first.
        ActivityCompat.requestPermissions(activity, permissions, permission.requestId);
    }

    public static void goToPermissionSettings(Activity activity) {
        // A null activity makes this a no-op.
        if (activity != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                activity.startActivity(intent);
            }
        }
    }

    public static void showPermissionSnackbar(final Activity activity, View rootView, @StringRes int message) {

        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).
                setAction(R.string.settings, view -> goToPermissionSettings(activity));

        // Set text color
        snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.textColorAccent));

        snackbar.show();
    }

    public static void checkImagesGalleryPermission(Activity activity, final PermissionCallback callback) {
        // From API 33 onward, gallery access needs READ_MEDIA_IMAGES. Below that, the storage
        // permission is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkPermission(activity, Permission.IMAGES, callback);
        } else {
            checkPermission(activity, Permission.STORAGE, callback);
        }
    }

    public static void checkPermission(Activity activity, Permission permission, final PermissionCallback callback) {
        if (isPermissionGranted(activity, permission)) {
            callback.onPermissionGranted(); // granted
        } else {
            // True when the user denied the permission before but may still be asked again with an
            // explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.toString())) {
                callback.onPermissionPreviouslyDenied(permission); // denied
            } else {
                if (AuthUtils.get(activity).isFirstTimeAskingPermission(permission.toString())) {
                    // The flag is cleared before the callback runs. Example: the first call with
                    // no grant and no rationale goes to onPermissionNeverAsked. A later call in
                    // the same state goes to onPermissionDisabled.
                    AuthUtils.get(activity).setFirstTimeAskingPermission(permission.toString(), false);
                    callback.onPermissionNeverAsked(permission); // never asked
                } else {
                    callback.onPermissionDisabled(); // denied
                }
            }
        }
    }


    public interface PermissionCallback {

        void onPermissionGranted();

        void onPermissionPreviouslyDenied(Permission permission);

        void onPermissionDisabled();

        void onPermissionNeverAsked(Permission permission);
    }
}
