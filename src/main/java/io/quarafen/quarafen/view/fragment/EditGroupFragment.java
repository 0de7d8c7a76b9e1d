/*
 * Lets the user rename one chat group stored in Realm and replace its avatar. Arguments supply the
 * group id and an auto-focus flag, and each onStart reloads the group into the name field, avatar
 * and blurred backdrop. Every name edit updates the header, re-runs validation and notifies the
 * host's UpdateListener. An avatar tap goes through a permission check, a camera-or-gallery dialog
 * and a crop activity, then records the local file on the group and starts an upload whose
 * broadcasts are filtered by group id. The host calls saveData, revertData and dataHasBeenEdited,
 * and calls onActivityPostResume to replay a picture dialog that could not be shown earlier.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.image.effects.BlurImageAsyncTask;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.interfaces.UpdateListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.CropImageActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.UploadProgress;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;
import io.realm.Realm;

import java.io.File;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class EditGroupFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "EditGroupFragment";

    /**
     * When true, every fillInDetails call focuses the name field, moves the cursor to the end and
     * opens the keyboard, because the flag is never reset.
     */
    public static final String EXTRA_AUTO_FOCUS = "extra_auto_focus";

    private FullAvatar groupAvatar;
    private ImageView backdrop, editGroupNameIcon, editGroupNameCheck, editGroupNameClear;
    private UploadProgress uploadProgress;
    private TextView groupName;
    private EditText editGroupName;
    private View defaultFocusView;

    private String groupId;
    private UpdateListener updateListener;
    /**
     * Path of the picture in progress. It is set when the camera is launched, from a gallery
     * result or from a crop result, and set to null by any other activity result. It is kept in
     * instance state so a pending camera path survives recreation.
     */
    private String photoPath = null;

    /**
     * oldGroupName is the stored name read in fillInDetails and is the baseline for
     * dataHasBeenEdited and revertData. savedGroupName holds restored field text until
     * fillInDetails applies it once.
     */
    private String oldGroupName, savedGroupName;
    /**
     * Set when showing the picture dialog throws IllegalStateException; onActivityPostResume
     * clears it and shows the dialog.
     */
    private boolean showPicturesOptionsRequested = false;
    private boolean autoFocus = false;
    /**
     * Becomes true only when an upload for this group completes, and is never reset afterwards.
     */
    private boolean photoWasUpdated = false;

    public static EditGroupFragment newInstance(String groupId, boolean autoFocus) {
        EditGroupFragment fragment = new EditGroupFragment();
        Bundle arguments = new Bundle();
        // The key must match the one read in onCreate.
        arguments.putString("extra_group_id", groupId);
        arguments.putBoolean(EXTRA_AUTO_FOCUS, autoFocus);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement UpdateListener fails here at attach time, rather than
            // on the first text change.
            updateListener = (UpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement UpdateListener.");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView and before onStart, so the restored text is applied by
        // fillInDetails rather than here.
        if (savedInstanceState != null) {
            savedGroupName = savedInstanceState.getString("groupName");
            photoPath = savedInstanceState.getString("state_photo_path");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getString("extra_group_id", null);
            autoFocus = arguments.getBoolean(EXTRA_AUTO_FOCUS, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_group, container, false);
        groupAvatar = rootView.findViewById(R.id.group_avatar);
        backdrop = rootView.findViewById(R.id.profile_backdrop);
        editGroupNameIcon = rootView.findViewById(R.id.group_name_icon);
        editGroupNameCheck = rootView.findViewById(R.id.group_name_check);
        editGroupNameClear = rootView.findViewById(R.id.group_name_clear);
        groupName = rootView.findViewById(R.id.group_name);
        editGroupName = rootView.findViewById(R.id.edit_group_name);
        uploadProgress = rootView.findViewById(R.id.upload_progress);
        defaultFocusView = rootView.findViewById(R.id.default_focus_view);

        // The watcher is attached before any setText, so programmatic fills in fillInDetails also
        // update the header, validate and call updateListener.onUpdate.
        editGroupName.addTextChangedListener(new MyTextWatcher(editGroupName));
        editGroupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // When the field loses focus, after 300 ms focus moves to the neutral default
                    // view and the keyboard is hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            defaultFocusView.requestFocus();
                            LayoutUtils.dismissKeyboard(activity);
                        }
                    }, 300);
                }
            }
        });

        editGroupNameClear.setOnClickListener(this);
        editGroupNameCheck.setOnClickListener(this);
        groupAvatar.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from the camera, gallery or crop screens re-reads the
        // group; the empty-field check in fillInDetails keeps this from overwriting text the user
        // already typed.
        fillInDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Upload broadcasts are received only between onResume and onPause. Progress or completion
        // arriving while paused does not reach this fragment.
        uploadReceiver.register(activity);
    }

    /**
     * This is not a lifecycle override; the host must call it after its own post-resume step.
     */
    public void onActivityPostResume() {
        if (showPicturesOptionsRequested) {
            showPicturesOptionsRequested = false;
            showPictureOptions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the text the user typed, not the stored name, so unsaved edits survive recreation.
        outState.putString("groupName", editGroupName.getText().toString());
        outState.putString("state_photo_path", photoPath);
    }

    @Override
    public void onPause() {
        uploadReceiver.unregister(activity);
        super.onPause();
    }

    public void revertData() {
        // Uses its own Realm instance and closes it, unlike saveData, which uses the fragment's
        // getRealm().
        Realm realm = Realm.getDefaultInstance();
        final ChatGroup group = ChatGroup.findById(groupId, realm);
        if (group != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    group.setName(oldGroupName);
                }
            });
        }
        realm.close();
    }

    /**
     * Writes the raw, untrimmed field text without checking validateGroupName. Returns false only
     * when no group matches groupId.
     */
    public boolean saveData() {
        final ChatGroup group = ChatGroup.findById(groupId, getRealm());
        if (group != null) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    group.setName(editGroupName.getText().toString());
                }

            });
            return true;
        }
        return false;
    }

    public boolean dataHasBeenEdited(boolean includesImage) {
        if (includesImage) {
            // True if the name differs or an upload finished. Example: the name is unchanged and
            // photoWasUpdated is true, so !(true && false) gives true. A null oldGroupName makes
            // equals false, so this also reports an edit.
            return !(editGroupName.getText().toString().equals(oldGroupName) && !photoWasUpdated);
        } else {
            return !editGroupName.getText().toString().equals(oldGroupName);
        }
    }

    private void fillInDetails() {
        if (realmIsValid()) {
            ChatGroup group = ChatGroup.findById(groupId, getRealm());
            if (group != null) {
                oldGroupName = group.getName();
                // Restored text takes precedence and is cleared after use, so later onStart calls
                // fall through to the normal path.
                if (TextUtils.safeNullCheck(savedGroupName)) {
                    // Restore to saved state
                    editGroupName.setText(savedGroupName);
                    savedGroupName = null;
                } else if (editGroupName.length() == 0 && "NamedGroup".equals(group.getType())) {
                    // Prefill the current name only for named groups.
                    editGroupName.setText(group.getName());
                }
                if (autoFocus) {
                    // Focus to the edit text, place the cursor after the text and show the keyboard.
                    editGroupName.requestFocus();
                    editGroupName.setSelection(editGroupName.length());
                    LayoutUtils.showKeyboard(activity, editGroupName);
                }
                // Both images default to the remote URL. A locally saved new avatar file that
                // still exists replaces them: the avatar gets a URI built from the path, and the
                // backdrop gets the raw path.
                String imageUri = group.getImageUrl();
                String backdropUri = group.getImageUrl();
                if (TextUtils.safeNullCheck(group.getNewAvatarUri()) && new File(group.getNewAvatarUri()).exists()) {
                    imageUri = DiskUtils.getUriFromPath(activity, group.getNewAvatarUri()).toString();
                    backdropUri = group.getNewAvatarUri();
                }
                groupAvatar.configureGroup(imageUri);
                if (TextUtils.safeNullCheck(backdropUri)) {
                    // The callback sets whatever bitmap it receives, including when an exception
                    // was reported instead.
                    new BlurImageAsyncTask(activity.getApplicationContext(), backdropUri, new ResultCallback<Bitmap, Exception>() {
                        @Override
                        public void done(Bitmap result, Exception exception) {
                            backdrop.setImageBitmap(result);
                        }
                    }).execute();
                }
            }
        }
    }

    private void showPictureOptions() {
        try {
            ListDialog.newInstance(R.array.choose_picture, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 opens the camera and keeps the returned file path for the
                    // REQUEST_TAKE_PICTURE result. Index 1 opens the gallery, whose path is only
                    // known from the result intent.
                    switch (which) {
                        case 0:
                            photoPath = LayoutUtils.startTakingPicture(activity, groupAvatar);
                            break;
                        case 1:
                            LayoutUtils.startChoosingImage(activity, groupAvatar);
                            break;
                        default:
                            break;
                    }
                }
            }).show(activity.getSupportFragmentManager(), "listDialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showPicturesOptionsRequested = true;
        }
    }

    private void uploadAvatar() {
        // With no pending photo path, nothing is stored or uploaded.
        if (photoPath != null) {
            final Realm realm = Realm.getDefaultInstance();
            final ChatGroup group = ChatGroup.findById(groupId, realm);
            if (group != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The local path is recorded first so that fillInDetails, called right
                        // after a crop, can show the new image before the upload finishes.
                        group.setNewAvatarUri(photoPath);
                    }
                });
                // The upload starts only when the group has avatar upload data; otherwise the
                // image is kept only as a local newAvatarUri. The progress bar is reset to 0
                // before it is shown.
                if (group.getAvatarUploadData() != null) {
                    uploadProgress.setProgress(0);
                    uploadProgress.setVisibility(View.VISIBLE);
                    Api.uploadImage(groupId, group.getNewAvatarUri(), "avatar", group.getAvatarUploadData(), activity.getApplicationContext());
                }
            }
            realm.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Granted shows the picture dialog. Never asked or previously denied sends a request
            // whose answer arrives in onRequestPermissionsResult. Disabled shows a snackbar
            // instead.
            case R.id.group_avatar:
                LayoutUtils.dismissKeyboard(activity);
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
                        PermissionUtils.showPermissionSnackbar(activity, groupAvatar, R.string.storage_upload_photo_permission_error);
                    }

                    @Override
                    public void onPermissionGranted() {
                        showPictureOptions();
                    }
                });
                break;
            case R.id.group_name_check:
                // The check icon only hides the keyboard; it saves nothing.
                LayoutUtils.dismissKeyboard(activity);
                break;
            case R.id.group_name_clear:
                // Emptying the text triggers the watcher, so validation hides this clear button
                // and dims the check icon.
                editGroupName.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the watched view's id; only edit_group_name is handled, and other ids do
     * nothing.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.edit_group_name:
                    // The header shows trimmed text, while saveData stores the untrimmed field
                    // value.
                    groupName.setText(editGroupName.getText().toString().trim());
                    validateGroupName();
                    updateListener.onUpdate();
                    break;
            }


        }
    }

    /**
     * Returns false when the trimmed text is empty; for example, "   " trims to "" and gives
     * false, red dimmed check, grey icon and a hidden clear button. Any other text restores full
     * colours and shows the clear button.
     */
    public boolean validateGroupName() {
        if (editGroupName != null && editGroupName.getText().toString().trim().isEmpty()) {
            editGroupNameCheck.setColorFilter(ContextCompat.getColor(activity, R.color.radical_red));
            editGroupNameCheck.setAlpha(0.5f);
            editGroupNameIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
            editGroupNameClear.setVisibility(View.GONE);
            return false;
        } else {
            editGroupNameCheck.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
            editGroupNameCheck.setAlpha(1f);
            editGroupNameIcon.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
            editGroupNameClear.setVisibility(View.VISIBLE);
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Chain of results: a gallery pick converts the URI to a path and opens the crop screen; a
        // camera result opens the crop screen with the path saved before launch. A successful crop
        // takes the cropped path, uploads it and refreshes the views.
        if ((requestCode == RequestCodes.REQUEST_PICK_IMAGE)
                && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            photoPath = DiskUtils.getPathFromUri(activity, data.getData());
            CropImageActivity.startForResultUsing(activity, photoPath, 1);
        } else if ((requestCode == RequestCodes.REQUEST_TAKE_PICTURE)
                && (resultCode == Activity.RESULT_OK)
                && photoPath != null) {
            CropImageActivity.startForResultUsing(activity, photoPath, 1);
        } else if ((requestCode == RequestCodes.REQUEST_CROP_IMAGE)
                && (resultCode == Activity.RESULT_OK)) {
            photoPath = data.getStringExtra("extra_image_path");
            uploadAvatar();
            fillInDetails();
        } else {
            // Any other outcome, including a cancelled crop or camera, discards the pending path
            // so a later crop result cannot upload a stale picture.
            photoPath = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both storage and images request codes lead to the same dialog; only the first grant
        // result is checked, and an empty result array shows nothing.
        if (requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPictureOptions();
            }
        }
    }

    /**
     * Each callback ignores a null UploadInfo and any upload whose id does not equal groupId, so
     * uploads for other groups leave this screen unchanged.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            super.onProgress(context, uploadInfo);
            if (uploadInfo != null && uploadInfo.getUploadId().equals(groupId)) {
                uploadProgress.setProgress(uploadInfo.getProgressPercent());
            }
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            super.onCompleted(context, uploadInfo, serverResponse);
            if (uploadInfo != null && uploadInfo.getUploadId().equals(groupId)) {
                uploadProgress.setVisibility(View.GONE);
                // Marks the photo as changed and notifies the host, so dataHasBeenEdited(true) now
                // reports an edit.
                photoWasUpdated = true;
                updateListener.onUpdate();
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            super.onError(context, uploadInfo, serverResponse, exception);
            if (uploadInfo != null && uploadInfo.getUploadId().equals(groupId)) {
                // On failure, only the progress bar is hidden and the error is logged.
                // photoWasUpdated stays unchanged, and the local newAvatarUri written in
                // uploadAvatar remains on the group.
                uploadProgress.setVisibility(View.GONE);
                Log.e("Quarafen - Edit group", "Avatar upload failed!", exception);
            }
        }
    };

}
