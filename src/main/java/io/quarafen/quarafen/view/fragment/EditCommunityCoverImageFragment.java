/*
 * Lets the user style a community's cover: the font of the community name, an overlay graphic with
 * its opacity, and a custom background photo, all previewed live. The choices stay in fields until
 * validateStep stores them on the Realm Community and marks it "draft". onStart calls
 * initializeData, which loads the saved settings once per view, so later starts keep unsaved
 * choices. A photo goes through a permission check, a ListDialog of options, the camera or the
 * gallery, and then CropImageActivity. onActivityResult follows customImagePath through these
 * steps and uses shownImagePath to roll back when a step is cancelled.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.FontClickListener;
import io.quarafen.quarafen.interfaces.IntClickListener;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.CropImageActivity;
import io.quarafen.quarafen.view.adapter.CoverImageColorAdapter;
import io.quarafen.quarafen.view.adapter.CoverImageFontAdapter;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;
import io.realm.Realm;

public class EditCommunityCoverImageFragment extends BaseFragment {
    public static final String TAG = "EditCommunityCoverImageFragment";

    private Community community;
    private String communityId;
    private TextView coverName;
    private RecyclerView fontsRecyclerview;
    private CoverImageFontAdapter coverImageFontAdapter;
    private RecyclerView colorsRecyclerview;
    private CoverImageColorAdapter coverImageColorAdapter;
    private ImageView opacityIcon;
    private AppCompatSeekBar opacitySlider;
    private TextView opacityValue;
    private ImageView coverGradient;
    private FloatingActionButton cameraButton;
    private SimpleDraweeView coverImage;
    /**
     * Set after the first successful load into the current view, and reset in onCreateView so a
     * newly built view is filled again.
     */
    private boolean dataHasBeenInitialized = false;
    /**
     * Set when the picture dialog could not be shown. onActivityPostResume then shows it once and
     * clears the flag.
     */
    private boolean showPicturesOptionsRequested = false;
    /**
     * The image path that is pending or chosen. It can briefly hold a camera target or an
     * uncropped pick before the crop result replaces it.
     */
    private String customImagePath = null;
    /**
     * The path currently shown in the preview, which onActivityResult restores when a capture,
     * pick or crop does not succeed.
     */
    private String shownImagePath = null;

    public EditCommunityCoverImageFragment() {
        // Required no-arg constructor
    }

    /**
     * The community id is stored in the arguments so it survives recreation, and onCreate reads it
     * back under the same key.
     */
    public static EditCommunityCoverImageFragment newInstance(String communityId) {
        EditCommunityCoverImageFragment fragment = new EditCommunityCoverImageFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            communityId = args.getString("extra_community_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_community_cover_image, container, false);

        coverName = view.findViewById(R.id.cover_name);
        fontsRecyclerview = view.findViewById(R.id.fonts_recyclerview);
        colorsRecyclerview = view.findViewById(R.id.colors_recyclerview);
        opacityIcon = view.findViewById(R.id.opacity_icon);
        opacitySlider = view.findViewById(R.id.opacity_slider);
        opacityValue = view.findViewById(R.id.opacity_value);
        coverGradient = view.findViewById(R.id.cover_gradient);
        cameraButton = view.findViewById(R.id.fab_add_image);
        coverImage = view.findViewById(R.id.cover_image);

        // A recreated view holds no loaded state, so the next onStart must fill it from the stored
        // community.
        dataHasBeenInitialized = false;

        // The adapters must exist before initializeData runs, since it sets their selected
        // positions. It skips any adapter that is still null.
        setupAdapters();

        opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 40 shows "40%" and sets the gradient alpha to 0.4.
                opacityValue.setText(progress + "%");
                coverGradient.setAlpha((float) progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not needed
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the permission was never asked or was denied before, it is requested, and the
                // answer arrives in onRequestPermissionsResult. If it is disabled, a snackbar
                // explains the error. If it is already granted, the options open at once.
                PermissionUtils.checkImagesGalleryPermission(activity,
                        new PermissionUtils.PermissionCallback() {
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
                                PermissionUtils.showPermissionSnackbar(activity, cameraButton,
                                        R.string.storage_upload_photo_permission_error);
                            }

                            @Override
                            public void onPermissionGranted() {
                                showPictureOptions();
                            }
                        });
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again when the camera, gallery or crop activity returns, and
        // dataHasBeenInitialized keeps those returns from resetting the user's choices.
        initializeData();
    }

    @Override
    public void onResume() {
        super.onResume();

        LayoutUtils.dismissKeyboard(activity);
    }

    /**
     * Retries the picture dialog that failed with IllegalStateException in showPictureOptions.
     */
    public void onActivityPostResume() {
        if (showPicturesOptionsRequested) {
            showPicturesOptionsRequested = false;
            showPictureOptions();
        }
    }

    private void setupAdapters() {
        // Picking a font previews it at once by restyling the cover name.
        coverImageFontAdapter = new CoverImageFontAdapter(activity,
                new FontClickListener() {
                    @Override
                    public void onClick(View view, String fontFilename, boolean isAllCaps) {
                        setCoverName(fontFilename, isAllCaps);
                    }
                });
        fontsRecyclerview.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false));
        fontsRecyclerview.setAdapter(coverImageFontAdapter);

        // Picking a colour previews that overlay at once and turns the opacity controls on or off.
        coverImageColorAdapter = new CoverImageColorAdapter(activity,
                new IntClickListener() {
                    @Override
                    public void onClick(View view, int resId) {
                        setOverlayResource(resId);
                    }
                });
        colorsRecyclerview.addItemDecoration(
                new CoverImageColorAdapter.MarginDecoration(activity));
        // A horizontal grid with two rows.
        colorsRecyclerview.setLayoutManager(
                new GridLayoutManager(activity, 2, GridLayoutManager.HORIZONTAL, false));
        colorsRecyclerview.setHasFixedSize(true);
        colorsRecyclerview.setAdapter(coverImageColorAdapter);
    }

    public void initializeData() {
        try {
            // The lookup runs on every start, even when the fields are already loaded, so
            // validateStep gets a current reference. Exceptions are printed and ignored.
            community = Community.findById(communityId, getRealm());

            if (community != null && !dataHasBeenInitialized) {
                setCoverName(community.getCoverImageFontFile(), community.isCoverImageFontAllCaps());
                if (coverImageFontAdapter != null) {
                    coverImageFontAdapter.setSelectedPosition(community.getCoverImageFontPosition());
                }

                setOverlayResource(community.getCoverImageOverlayResId());
                if (coverImageColorAdapter != null) {
                    coverImageColorAdapter.setSelectedPosition(
                            community.getCoverImageOverlayPosition());
                }

                // SeekBar only notifies its listener when the progress changes. The alpha is
                // therefore also set directly, which covers a stored value equal to the current
                // progress.
                opacitySlider.setProgress(community.getCoverImageOpacityValue());
                coverGradient.setAlpha((float) community.getCoverImageOpacityValue() / 100.0f);

                dataHasBeenInitialized = true;

                customImagePath = community.getCoverImageCustomPath();
                // Also sets shownImagePath, so a later cancelled photo step rolls back to the
                // stored image.
                setCustomImage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setCoverName(String fontFilename, boolean isAllCaps) {
        // Needs a font filename, a loaded community and a name accepted by
        // TextUtils.safeNullCheck. Otherwise the cover name is blanked, which is what happens if a
        // font is picked before the community loads.
        if (TextUtils.safeNullCheck(fontFilename) && community != null
                && TextUtils.safeNullCheck(community.getName())) {
            coverName.setTypeface(FontCache.getTypeface(activity, fontFilename));
            coverName.setAllCaps(isAllCaps);
            coverName.setText(community.getName());
        } else {
            coverName.setText("");
        }
    }

    private void setOverlayResource(int overlayResId) {
        // The blank overlay clears the gradient and disables the opacity slider, dimming its icon
        // and value to 0.3. The slider's progress is still saved by validateStep.
        if (overlayResId == R.drawable.ic_overlay_blank_72dp) {
            coverGradient.setImageResource(android.R.color.transparent);
            opacitySlider.setEnabled(false);
            opacitySlider.setClickable(false);
            opacityIcon.setAlpha(0.3f);
            opacityValue.setAlpha(0.3f);
        } else {
            coverGradient.setImageResource(overlayResId);
            opacitySlider.setEnabled(true);
            opacitySlider.setClickable(true);
            opacityIcon.setAlpha(1.0f);
            opacityValue.setAlpha(1.0f);
        }
    }

    private void setCustomImage() {
        // Keeps shownImagePath in step with the preview, which makes it the rollback target for
        // onActivityResult.
        shownImagePath = customImagePath;
        if (TextUtils.safeNullCheck(customImagePath)) {
            // DiskUtils turns the stored path into a Uri for Fresco's view. A null Uri clears the
            // image.
            Uri imageUri = DiskUtils.getUriFromPath(activity, customImagePath);
            coverImage.setImageURI(imageUri);
        } else {
            coverImage.setImageURI((Uri) null);
        }
    }

    /**
     * Returns false when the Realm is invalid, the community cannot be found or saving fails.
     */
    public boolean validateStep() {
        LayoutUtils.dismissKeyboard(activity);

        if (realmIsValid()) {
            try {
                if (community == null) {
                    // Covers a call made before onStart found the community.
                    community = Community.findById(communityId, getRealm());
                }

                if (community == null) return false;

                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (coverImageFontAdapter != null) {
                            community.setCoverImageFontPosition(
                                    coverImageFontAdapter.getSelectedPosition());
                            community.setCoverImageFontFile(
                                    coverImageFontAdapter.getSelectedFilename());
                            community.setCoverImageFontAllCaps(
                                    coverImageFontAdapter.isSelectedFontAllCaps());
                        }

                        // The opacity is saved even when the blank overlay has disabled the
                        // slider.
                        community.setCoverImageOpacityValue(opacitySlider.getProgress());

                        if (coverImageColorAdapter != null) {
                            community.setCoverImageOverlayPosition(
                                    coverImageColorAdapter.getSelectedPosition());
                            community.setCoverImageOverlayResId(
                                    coverImageColorAdapter.getSelectedResId());
                        }

                        // A null path is written as well, which removes a stored custom image
                        // after the user picks "remove".
                        community.setCoverImageCustomPath(customImagePath);

                        community.setState("draft");
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    private void showPictureOptions() {
        try {
            if (activity != null) {
                // The list that includes removal is offered only when a custom image path is set.
                ListDialog picturesDialog = ListDialog.newInstance(
                        TextUtils.safeNullCheck(customImagePath)
                                ? R.array.choose_remove_picture
                                : R.array.choose_picture,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // The path returned here is what the REQUEST_TAKE_PICTURE result later
                                        // hands to the crop screen.
                                        customImagePath = LayoutUtils.startTakingPicture(activity, cameraButton);
                                        break;
                                    case 1:
                                        LayoutUtils.startChoosingImage(activity, cameraButton);
                                        break;
                                    // Clearing the path and refreshing the preview also clears
                                    // shownImagePath, so the removal holds after later activity
                                    // results.
                                    case 2:
                                        customImagePath = null;
                                        setCustomImage();
                                        break;
                                }
                            }
                        });
                // Showing the dialog after the activity has saved its state throws
                // IllegalStateException, which is caught below.
                picturesDialog.show(activity.getSupportFragmentManager(), "listDialog");
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            // The dialog is shown later by onActivityPostResume instead.
            showPicturesOptionsRequested = true;
        }
    }

    /** CreateCommunityActivity hands this step the answer to the images permission: allowed, the picture options show. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either storage or images request code counts, but only if the first result is a grant. A
        // denial leaves everything unchanged.
        if ((requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES)
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPictureOptions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_PICK_IMAGE: image chosen, REQUEST_TAKE_PICTURE: picture taken, REQUEST_CROP_IMAGE: image cropped
        if ((requestCode == RequestCodes.REQUEST_PICK_IMAGE) &&
                (resultCode == Activity.RESULT_OK) &&
                (data != null) && (data.getData() != null)) {
            // A picked image also goes through cropping. Its path is stored now and replaced by
            // the cropped path when REQUEST_CROP_IMAGE returns.
            customImagePath = DiskUtils.getPathFromUri(activity, data.getData());
            // The picked image and the taken picture both go to the crop screen with the same
            // 1.78f value, so both are cropped alike.
            CropImageActivity.startForResultUsing(activity,
                    customImagePath,
                    1.78f);
        } else if ((requestCode == RequestCodes.REQUEST_TAKE_PICTURE) &&
                (resultCode == Activity.RESULT_OK) &&
                (customImagePath != null)) {
            CropImageActivity.startForResultUsing(activity,
                    customImagePath,
                    1.78f);
        } else if ((requestCode == RequestCodes.REQUEST_CROP_IMAGE) &&
                (resultCode == Activity.RESULT_OK)) {
            // The cropped path replaces the pending one. setCustomImage then updates the preview
            // and shownImagePath.
            customImagePath = data.getStringExtra("extra_image_path");
            setCustomImage();
        } else {
            // Rolls back a path set during a step that did not succeed. For example, if the camera
            // is cancelled, the capture target from startTakingPicture is dropped. If a gallery
            // pick is followed by a cancelled crop, the uncropped path is replaced by the image
            // still shown.
            customImagePath = shownImagePath;
        }
    }
}
