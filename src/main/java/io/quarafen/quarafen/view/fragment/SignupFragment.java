/*
 * A tap on the avatar checks gallery permission and, once it is granted, offers a dialog to take a
 * picture or choose one. The chosen or taken picture goes to the crop screen, and the cropped file
 * becomes avatarPath and is shown. The camera's target path survives re-creation through the saved
 * state. A dialog refused because the state was already saved is shown again from
 * onActivityPostResume. validateForm tints the fields and retrieveUserData reads them into a new
 * User.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.CropImageActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;

/**
 * First step of signing up: first and last name, a US phone number and an optional avatar. The
 * host reads the form with validateForm and retrieveUserData, and passes on the activity and
 * permission results of the avatar pick, and its post-resume.
 */
public class SignupFragment extends BaseFragment {

    private TextView introView;
    private FullAvatar avatarView;
    private EditText editFirstname, editLastname, editPhone;

    /**
     * 0 means no intro text was set, so the layout's own text stays.
     */
    @StringRes
    private int introTextRes = 0;
    /**
     * photoPath is where the camera is told to write, kept only until the next activity result;
     * avatarPath is the cropped image, null until a crop succeeds, and is handed to the User as
     * the new avatar.
     */
    private String photoPath, avatarPath;
    /**
     * Set when the picture dialog could not be shown because the state was already saved.
     */
    private boolean showPicturesOptionsRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup, container, false);
        // The camera result can arrive after the fragment is re-created, so the target path is
        // restored from the saved state.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("state_photo_path");
        }

        introView = rootView.findViewById(R.id.signup_intro);
        avatarView = rootView.findViewById(R.id.signup_avatar);
        editFirstname = rootView.findViewById(R.id.edit_firstname);
        editLastname = rootView.findViewById(R.id.edit_lastname);
        editPhone = rootView.findViewById(R.id.edit_phone);

        // Applies an intro text that was set before this view was made.
        if (introTextRes != 0) {
            introView.setText(introTextRes);
        }
        showAvatar();

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutUtils.dismissKeyboard(activity);
                // Never-asked and previously denied both lead to a request whose answer arrives in
                // onRequestPermissionsResult; a disabled permission only shows a snackbar; granted
                // opens the picture dialog at once.
                PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(activity, permission);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(activity, permission);
                    }

                    @Override
                    public void onPermissionDisabled() {
                        PermissionUtils.showPermissionSnackbar(activity, avatarView, R.string.storage_upload_photo_permission_error);
                    }

                    @Override
                    public void onPermissionGranted() {
                        showPictureOptions();
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * The host calls this after it has resumed, to show a picture dialog that could not be shown
     * earlier.
     */
    public void onActivityPostResume() {
        if (showPicturesOptionsRequested) {
            // The flag is cleared before the retry, so a second refusal sets it again and waits
            // for the next resume.
            showPicturesOptionsRequested = false;
            showPictureOptions();
        }
    }

    /**
     * May come before the view exists; the text is then set when it is made.
     */
    public void setIntroText(@StringRes int textRes) {
        introTextRes = textRes;
        if (introView != null) {
            introView.setText(textRes);
        }
    }

    public boolean validateForm() {
        LayoutUtils.dismissKeyboard(activity);
        // Both checks run, so that every field in error is tinted.
        boolean validName = validate(editFirstname, !editFirstname.getText().toString().trim().isEmpty());
        // The last name is not checked and may stay empty.
        boolean validPhone = validate(editPhone, TextUtils.isValidPhoneNumber(editPhone.getText().toString().trim()));
        return validName && validPhone;
    }

    /**
     * The phone number is stored as the server writes it: its digits with the country code 1 in
     * front, e.g. "(555) 123-4567" gives "15551234567".
     */
    public User retrieveUserData() {
        User user = new User();
        user.setFirstname(editFirstname.getText().toString().trim());
        user.setLastname(editLastname.getText().toString().trim());
        user.setPrimaryContactMethod(ContactMethod.fromValue(
                TextUtils.formatPhoneNumberForServer(editPhone.getText().toString()), ContactMethod.TYPE_PHONE));
        user.setNewAvatarUri(avatarPath);
        return user;
    }

    private boolean validate(EditText field, boolean valid) {
        LayoutUtils.tintView(field, valid ? ContextCompat.getColor(activity, R.color.edittext_line_color_default) : Color.RED);
        return valid;
    }

    private void showAvatar() {
        if (avatarPath != null) {
            avatarView.configureUser("", true, DiskUtils.getUriFromPath(activity, avatarPath).toString());
        } else {
            avatarView.configureEmpty();
        }
    }

    private void showPictureOptions() {
        try {
            ListDialog.newInstance(R.array.choose_picture, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 starts the camera and keeps the returned path for its result; item 1
                    // starts choosing an existing image.
                    if (which == 0) {
                        photoPath = LayoutUtils.startTakingPicture(activity, avatarView);
                    } else if (which == 1) {
                        LayoutUtils.startChoosingImage(activity, avatarView);
                    }
                }
            }).show(activity.getSupportFragmentManager(), "listDialog");
        } catch (IllegalStateException e) {
            // The state is saved: the dialog is shown from onActivityPostResume.
            showPicturesOptionsRequested = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state_photo_path", photoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_PICK_IMAGE: picture chosen, REQUEST_TAKE_PICTURE: picture taken, REQUEST_CROP_IMAGE: picture cropped.
        if (requestCode == RequestCodes.REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The picked image's URI is turned into a file path before cropping.
            CropImageActivity.startForResultUsing(activity, DiskUtils.getPathFromUri(activity, data.getData()), 1);
        } else if (requestCode == RequestCodes.REQUEST_TAKE_PICTURE && resultCode == Activity.RESULT_OK && photoPath != null) {
            CropImageActivity.startForResultUsing(activity, photoPath, 1);
        } else if (requestCode == RequestCodes.REQUEST_CROP_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            // The crop screen returns the cropped file's path in EXTRA_IMAGE_PATH; it becomes the
            // avatar and is shown at once.
            avatarPath = data.getStringExtra(CropImageActivity.EXTRA_IMAGE_PATH);
            showAvatar();
        }
        // photoPath is cleared after every result, cancelled or not and whatever its request code,
        // so each camera launch uses its path once.
        photoPath = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Gallery access is asked as the images permission from Android 13 on, as storage before.
        if ((requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES)
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first grant result is checked; a grant opens the picture dialog that the
            // tap asked for.
            showPictureOptions();
        }
    }
}
