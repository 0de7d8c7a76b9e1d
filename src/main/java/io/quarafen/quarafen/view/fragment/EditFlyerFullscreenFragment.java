/*
 * Shows a fullscreen pager of flyer designs for one event, lets the user pick a design and
 * optionally attach a cropped photo, and writes the choice to Realm. onCreate reads the arguments,
 * onCreateView wires the buttons and the tap detector, and onStart loads the event, binds the
 * gallery's designs to the adapter and jumps to the stored design. The selected design is read
 * from the pager position and saved to the event's flyer before the host activity is asked to
 * finish with a result code. Photos go through a take-or-pick dialog, then activity results, then
 * a crop step, after which the path is stored on the flyer and a thumbnail job is queued. For
 * design 8 the next button is greyed out and detached until TextUtils.safeNullCheck accepts
 * customImagePath.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.transitionseverywhere.Explode;
import com.transitionseverywhere.TransitionManager;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.jobqueue.ImageProcessingQueue;
import io.quarafen.quarafen.jobqueue.jobs.GenerateFlyerThumbnailsJob;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.CropImageActivity;
import io.quarafen.quarafen.view.activity.EditFlyerFullscreenActivity;
import io.quarafen.quarafen.view.adapter.FlyerPagerAdapter;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Date;

/**
 * Must be hosted by an EditFlyerFullscreenActivity; onAttach throws otherwise, and the host is
 * expected to forward back presses, window focus changes and post-resume calls.
 */
public class EditFlyerFullscreenFragment extends BaseFragment {
    public static final String TAG = EditFlyerFullscreenFragment.class.getSimpleName();

    /**
     * Public argument key for the starting design; the other argument keys are string literals
     * used only inside this class.
     */
    public static final String EXTRA_DESIGN_NUMBER = "extra_design_number";

    private EditFlyerFullscreenActivity activity;
    /**
     * Reloaded from Realm by eventId in every onStart, so it reflects changes made while the
     * fragment was stopped.
     */
    private Event event;

    private ViewPager viewPager;
    private FlyerPagerAdapter flyerPagerAdapter;
    private FrameLayout rootLayout;
    private View toolbar;
    private ImageView cameraButton;
    private View nextButton;
    private TextView nextButtonText;

    /**
     * currentGallery chooses which stored designs are listed in the pager.
     */
    private String eventId, currentGallery;
    /**
     * Pager positions map one-to-one onto this list; its change listener is added in updateList
     * and removed in onStop.
     */
    private RealmResults<FlyerDesign> realmActiveFlyers;

    /**
     * Fallback design when the pager position cannot be mapped to the list; this value is what
     * saveDesignNumber writes.
     */
    private int currentFlyerDesignNumber;

    /**
     * Feeds the enable rule for design 8 and is the value that setCustomImage writes to the flyer.
     */
    private String customImagePath = null;
    /**
     * Camera output path kept until the photo result arrives; it is saved in instance state so it
     * survives recreation while the camera app is open.
     */
    private String originalTakenImagePath = null;

    /**
     * Set when the dialog could not be shown because state was already saved; onActivityPostResume
     * shows it later.
     */
    private boolean showPicturesOptionsRequested = false;
    /**
     * onStart runs on every return to the foreground, so this flag limits the automatic photo
     * prompt to the first start of this instance.
     */
    private boolean justLaunched = true;
    /**
     * Tracks whether the toolbar and next button are shown; a single tap flips it.
     */
    private boolean visibleButtons = true;
    private boolean isCreatingEvent=false;

    /**
     * Design 0 here means no design was chosen, so onStart adopts the one stored on the flyer.
     */
    public static EditFlyerFullscreenFragment newInstance(String eventId) {
        return newInstance(eventId, 0, "quarafen",false);
    }

    /**
     * A nonzero currentFlyerDesignNumber is written to the flyer in onStart, overriding the stored
     * design.
     */
    public static EditFlyerFullscreenFragment newInstance(String eventId, int currentFlyerDesignNumber,
                                                          String currentGallery,boolean isCreatingEvent) {
        EditFlyerFullscreenFragment fragment = new EditFlyerFullscreenFragment();
        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        args.putInt(EXTRA_DESIGN_NUMBER, currentFlyerDesignNumber);
        args.putString("extra_gallery", currentGallery);
        args.putBoolean("extra_is_creating_event", isCreatingEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (EditFlyerFullscreenActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must extend EditFlyerFullscreenActivity");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a pending camera path so the later photo result can still be sent to crop.
        if (savedInstanceState != null) {
            originalTakenImagePath = savedInstanceState.getString("state_photo_path");
        }
        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getString("extra_event_id", null);
            currentFlyerDesignNumber = args.getInt(EXTRA_DESIGN_NUMBER, 0);
            currentGallery = args.getString("extra_gallery", "quarafen");
            isCreatingEvent = args.getBoolean("extra_is_creating_event", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_flyer_fullscreen, container, false);

        rootLayout = rootView.findViewById(R.id.root_layout);
        viewPager = rootView.findViewById(R.id.flyer_pager);
        toolbar = rootView.findViewById(R.id.toolbar);
        cameraButton = rootView.findViewById(R.id.camera_button);
        ImageView closeButton = rootView.findViewById(R.id.close_button);
        nextButton = rootView.findViewById(R.id.next_button);
        nextButtonText = rootView.findViewById(R.id.next_text);
        ImageView nextIcon = rootView.findViewById(R.id.next_icon);

        // Checks gallery permission first; a grant shows the dialog at once, while a request
        // prompt is answered through onRequestPermissionsResult.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
                    @Override public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(activity, permission);
                    }

                    @Override public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(activity, permission);
                    }

                    @Override public void onPermissionDisabled() {
                        PermissionUtils.showPermissionSnackbar(activity, cameraButton, R.string.storage_upload_photo_permission_error);
                    }

                    @Override public void onPermissionGranted() {
                        showPictureOptions();
                    }
                });
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                quitActivity(false);
            }
        });

        // Creating an event shows an arrow and a continue label; editing shows a save label. Both
        // paths finish with RESULT_OK.
        nextIcon.setVisibility(isCreatingEvent ? View.VISIBLE : View.GONE);
        nextButtonText.setText(isCreatingEvent ? R.string.select_and_continue : R.string.select_and_save);
        // Attached here unconditionally; setButtonEnabled may later detach it.
        nextButtonText.setOnClickListener(nextButtonListener);

        final GestureDetector tapGestureDetector = new GestureDetector(activity, new TapGestureListener());
        // The detector only observes touches; returning false leaves swipes to the ViewPager.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                //Not consumed by viewPager swipe
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Only creates an empty adapter; the designs are supplied in onStart through updateList.
        setupViewpager();

        return rootView;
    }

    /**
     * ORs the hide-navigation, fullscreen and sticky immersive flags onto the current flags, each
     * only on SDK levels that define it, so unrelated flags are kept.
     */
    public void hideSystemUI() {
        int uiOption = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOption);
    }

    /**
     * Without an attached activity no adapter is created, which is why later adapter uses check
     * for null.
     */
    private void setupViewpager() {
        if (activity != null) {
            flyerPagerAdapter = new FlyerPagerAdapter(getChildFragmentManager(),
                    Flyer.getOptimizedDimensionsForScreen(activity.getApplicationContext(), true));
            viewPager.setAdapter(flyerPagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                // Reads the design id rather than the position, because position and design id
                // differ whenever the list is not numbered from zero.
                @Override public void onPageSelected(int position) {
                    //Custom design needs an image before the button is enabled
                    setButtonEnabled(getSelectedDesignNumber() != 8 || TextUtils.safeNullCheck(customImagePath));
                }

                @Override public void onPageScrollStateChanged(int i) {
                }
            });
        }
    }

    /**
     * Disabling swaps in the grey background and removes the click listener; the button itself
     * stays visible.
     */
    private void setButtonEnabled(boolean isEnabled) {
        nextButtonText.setBackgroundResource(isEnabled ? R.drawable.button_fullwidth_green_ripple : R.drawable.button_fullwidth_grey_ripple);
        nextButtonText.setOnClickListener(isEnabled ? nextButtonListener : null);
    }

    /**
     * Re-queries the designs on every call and adds a change listener that refreshes the pager
     * when the stored designs change; nothing happens if Realm is not valid.
     */
    public void updateList() {
        if (realmIsValid()) {
            realmActiveFlyers = FlyerDesign.findAllSortedByGallery(currentGallery, getRealm());
            realmActiveFlyers.addChangeListener(new RealmChangeListener<RealmResults<FlyerDesign>>() {
                @Override public void onChange(RealmResults<FlyerDesign> element) {
                    try {
                        if (flyerPagerAdapter != null) flyerPagerAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            });

            if (flyerPagerAdapter != null) {
                flyerPagerAdapter.setFlyers(realmActiveFlyers);
                flyerPagerAdapter.setEvent(event);
                flyerPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Runs before updateList so the adapter receives the freshly loaded event.
        event = Event.findById(eventId, getRealm());
        updateList();
        if (event != null && event.getFlyer() != null) {
            // Example: started with design 5 saves 5 to the flyer and then shows design 5; started
            // with 0 while the flyer stores 3 adopts 3 and shows it.
            if (currentFlyerDesignNumber == 0) {
                currentFlyerDesignNumber = event.getFlyer().getDesignNumber();
            } else {
                saveDesignNumber();
            }
            // Read back after saveDesignNumber, so it equals the passed-in design when one was
            // given.
            int designNumber = event.getFlyer().getDesignNumber();
            showFlyer(designNumber);
            // customImagePath is seeded from the stored local path so the enable rule knows whether
            // design 8 already has an image.
            customImagePath = event.getFlyer().getCustomImageLocalPath();
            //If the custom design has no image yet, offer the picture options once on launch
            if (justLaunched && designNumber == 8 && !TextUtils.safeNullCheck(customImagePath)) {
                // Cleared before the permission check so later starts do not prompt again.
                justLaunched = false;
                PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
                    @Override public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(activity, permission);
                    }

                    @Override public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(activity, permission);
                    }

                    @Override public void onPermissionDisabled() {
                        PermissionUtils.showPermissionSnackbar(activity, cameraButton, R.string.storage_upload_photo_permission_error);
                    }

                    @Override public void onPermissionGranted() {
                        showPictureOptions();
                    }
                });
            }
        }
    }

    /**
     * Immersive mode is reapplied on every resume because system UI can reappear while paused.
     */
    @Override public void onResume() {
        super.onResume();
        hideSystemUI();
        if (activity != null)
            Mixpanel.getInstance(activity).track("Create invite: Design (fullscreen)");
    }

    /**
     * Fragment has no such callback, so this runs only when the host forwards it.
     */
    public void onWindowFocusChanged(boolean focus) {
        if (focus) {
            hideSystemUI();
        }
    }

    @Override public void onStop() {
        // Stops Realm notifications while not visible; the next onStart adds a fresh listener
        // through updateList.
        if (realmActiveFlyers != null) realmActiveFlyers.removeChangeListeners();
        super.onStop();
    }

    /**
     * Persists the currently shown design before delegating the back press to the host.
     */
    public void onBackPressed() {
        currentFlyerDesignNumber = getSelectedDesignNumber();
        saveDesignNumber();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Example: with design ids [1, 4, 8] and page 2 selected this returns 8; with page 3 the index
     * is out of range and currentFlyerDesignNumber is returned instead.
     */
    private int getSelectedDesignNumber() {
        return realmActiveFlyers != null && realmActiveFlyers.isValid() && viewPager != null && viewPager.getCurrentItem() < realmActiveFlyers.size() ? realmActiveFlyers.get(
                viewPager.getCurrentItem()).getId() : currentFlyerDesignNumber;
    }

    /**
     * Jumps without animation so the starting design appears directly.
     */
    private void showFlyer(int designNumber) {
        int position = getFlyerPosition(designNumber);
        if (viewPager != null) viewPager.setCurrentItem(position, false);
    }

    /**
     * Linear search by id; an unknown id, an invalid list or an exception all yield 0, the first
     * page. Example: ids [1, 4, 8] and design 4 give position 1.
     */
    private int getFlyerPosition(int designNumber) {
        try {
            if (realmActiveFlyers != null && realmActiveFlyers.isValid()) {
                for (int i = 0; i < realmActiveFlyers.size(); i++) {
                    if (realmActiveFlyers.get(i).getId() == designNumber) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The dialog gains a third remove option when the flyer already has a local path or remote
     * URL; choices 0, 1 and 2 are take, pick and remove.
     */
    private void showPictureOptions() {
        try {
            if (activity != null) {
                ListDialog.newInstance(
                        event != null && event.getFlyer() != null && (TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath())
                                || TextUtils.safeNullCheck(event.getFlyer().getCustomImageUrl())) ? R.array.choose_remove_picture
                                : R.array.choose_picture, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: //Take picture
                                                // The returned path is where the camera will write,
                                                // kept for the crop step in onActivityResult.
                                                originalTakenImagePath = LayoutUtils.startTakingPicture(activity, cameraButton);
                                                break;
                                            case 1: //Choose from Gallery
                                                LayoutUtils.startChoosingImage(activity, cameraButton);
                                                break;
                                            case 2: //Remove picture
                                                // Clearing the path makes setCustomImage store null
                                                // and mark the image as removed.
                                                customImagePath = null;
                                                setCustomImage();
                                                if (flyerPagerAdapter != null) flyerPagerAdapter.notifyDataSetChanged();
                                                //if was custom design then disable button
                                                setButtonEnabled(!(getSelectedDesignNumber() == 8 && !TextUtils.safeNullCheck(customImagePath)));
                                                break;
                                        }
                                    }
                                }).show(activity.getSupportFragmentManager(), "listDialog");
            }
        } catch (IllegalStateException e) {
            // Showing a dialog after instance state is saved throws here, so the request is
            // deferred instead of lost.
            e.printStackTrace();
            showPicturesOptionsRequested = true;
        }
    }

    /**
     * Called by the host after it resumes, when showing a dialog is allowed again.
     */
    public void onActivityPostResume() {
        if (showPicturesOptionsRequested) {
            showPicturesOptionsRequested = false;
            showPictureOptions();
        }
    }

    /**
     * Returns false and saves nothing when Realm is not valid or the event or flyer is missing.
     */
    public boolean validateStep() {
        currentFlyerDesignNumber = getSelectedDesignNumber();
        return saveDesignNumber();
    }

    /**
     * The transaction runs synchronously, so the new design is committed when this returns true.
     */
    private boolean saveDesignNumber() {
        if (realmIsValid() && event != null && event.getFlyer() != null) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override public void execute(Realm realm) {
                    event.getFlyer().setDesignNumber(currentFlyerDesignNumber);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Creates the flyer inside the same transaction if the event has none, and clears the remote
     * URL so only the local path remains.
     */
    private void setCustomImage() {
        if (realmIsValid() && event != null) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override public void execute(Realm realm) {
                    if (event.getFlyer() == null) {
                        event.setFlyer(realm.createObject(Flyer.class));
                        event.getFlyer().setEventId(eventId);
                    }
                    event.getFlyer().setCustomImageLocalPath(customImagePath);
                    event.getFlyer().setCustomImageMimeType(ImageUtils.getMimeType(customImagePath));
                    event.getFlyer().setCustomImageUrl(null);
                    // A null path marks the image as removed; the signature gets a new timestamp
                    // on each call.
                    event.getFlyer().setCustomImageRemoved(customImagePath == null);
                    event.setCriticalInfoUpdatedAt(new Date());
                    event.getFlyer().setCustomImageSignature(System.currentTimeMillis());
                }
            });
            if (flyerPagerAdapter != null) flyerPagerAdapter.setEvent(event);

            // Queued after the transaction has committed, once per image change or removal.
            ImageProcessingQueue.getInstance(activity.getApplicationContext()).addJobInBackground(new GenerateFlyerThumbnailsJob(eventId));
        }
    }

    /**
     * Next means confirm: the host gets RESULT_OK.
     */
    private View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            quitActivity(true);
        }
    };

    private void toggleButtons() {
        showButtons(!visibleButtons);
    }

    /**
     * The early return skips the transition when nothing changes; otherwise both views animate
     * together with an explode effect.
     */
    private void showButtons(boolean visible) {
        if (visible == visibleButtons) return;
        visibleButtons = visible;
        TransitionManager.beginDelayedTransition(rootLayout, new Explode().setInterpolator(new AccelerateDecelerateInterpolator()));
        toolbar.setVisibility(visibleButtons ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(visibleButtons ? View.VISIBLE : View.GONE);
    }

    /**
     * The selected design is saved whether the result is OK or cancelled; the return value of
     * validateStep is not used.
     */
    private void quitActivity(boolean resultOk) {
        validateStep();
        int resultCode = resultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        if (activity != null) {
            activity.quitActivity(resultCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera path is saved; the other state comes from arguments and Realm.
        outState.putString("state_photo_path", originalTakenImagePath);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked Uri is turned into a file path and sent to crop. Note that customImagePath is
        // already set before cropping finishes.
        if (requestCode == RequestCodes.REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            customImagePath = DiskUtils.getPathFromUri(activity, data.getData());
            CropImageActivity.startForResultUsing(activity, customImagePath);
        } else if (requestCode == RequestCodes.REQUEST_TAKE_PICTURE && resultCode == Activity.RESULT_OK && originalTakenImagePath != null) {
            CropImageActivity.startForResultUsing(activity, originalTakenImagePath);
            originalTakenImagePath = null;
        } else if (requestCode == RequestCodes.REQUEST_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            // The cropped file path comes back under this extra and is written to the flyer at
            // once.
            customImagePath = data.getStringExtra("extra_image_path");
            setCustomImage();
            if (flyerPagerAdapter != null)
                flyerPagerAdapter.notifyDataSetChanged();
        } else {
            // Any other result, including a cancel, resets customImagePath to the stored local
            // path. The stored flyer is not changed.
            customImagePath = event != null && event.getFlyer() != null ? event.getFlyer().getCustomImageLocalPath() : null;
        }
        // Runs after every result, including unrelated request codes. Example: design 8 selected,
        // crop cancelled, no stored path, so the button is disabled.
        setButtonEnabled(!(getSelectedDesignNumber() == 8 && !TextUtils.safeNullCheck(customImagePath)));
    }

    /**
     * Both storage and image request codes lead to the dialog; only the first grant result is
     * checked.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPictureOptions();
            }
        }
    }

    /**
     * A single tap shows or hides the toolbar and next button; a double tap closes with
     * RESULT_CANCELED, still saving the selected design.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onSingleTapUp(MotionEvent e) {
            toggleButtons();
            return super.onSingleTapUp(e);
        }

        @Override public boolean onDoubleTap(MotionEvent e) {
            quitActivity(false);
            return super.onDoubleTap(e);
        }
    }
}
