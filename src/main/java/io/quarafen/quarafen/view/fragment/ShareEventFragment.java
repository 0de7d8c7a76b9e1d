/*
 * Shows a set of share buttons for one event and sends that event to the chosen app. The event id
 * comes in through the arguments in onCreate, the Event is loaded from Realm in onStart, and
 * onClick sends each button to SocialUtils with a target package name. Instagram sharing first
 * asks for the image gallery permission and only shares once it is granted. The sharingWith flags
 * remember which flow was waiting on a permission, so onRequestPermissionsResult can start it
 * again after the user answers. Taps do nothing until onStart has found the event.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;

/**
 * Fragment used to share an event on various social media platforms.
 * Use the {@link ShareEventFragment#newInstance} factory method
 * to create an instance of this fragment.
 */
public class ShareEventFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "ShareEventFragment";

    /***********************************************************************************************
     * Members
     **********************************************************************************************/

    // View
    private ViewGroup rootLayout;
    /**
     * Shared HUD overlay: it shows loading while a share is prepared and a done message after a
     * copy.
     */
    private HudAlert hudView;

    // Member
    private String eventId;
    /**
     * Set when the Instagram flow starts and cleared only once the permission is granted, so a
     * permission result arriving later knows to resume Instagram sharing.
     */
    private boolean sharingWithInstagram = false;
    /**
     * Same role as sharingWithInstagram, for the email flow.
     */
    private boolean sharingWithEmail = false;
    /**
     * Same role as sharingWithInstagram, for the SMS flow.
     */
    private boolean sharingWithSms = false;

    /***********************************************************************************************
     * Model
     **********************************************************************************************/

    private Event event;

    /***********************************************************************************************
     * Factory method
     **********************************************************************************************/

    /**
     * Builds a new instance of the ShareEventFragment.
     *
     * @param eventId The event id we want to share.
     * @return A new instance of the fragment ShareEventFragment.
     */
    public static ShareEventFragment newInstance(String eventId) {
        ShareEventFragment fragment = new ShareEventFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate, or eventId stays null and no event is
        // found.
        args.putString("extra_event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    /***********************************************************************************************
     * Constructor
     **********************************************************************************************/

    public ShareEventFragment() {
        // Required empty public constructor
    }

    /**************************************************************************
     * Life cycle
     **************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to null when the key is missing; onStart then queries with an empty id
            // instead.
            eventId = bundle.getString("extra_event_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_share_event, container, false);

        // Field
        rootLayout = fragmentView.findViewById(R.id.root_layout);
        hudView = fragmentView.findViewById(R.id.hud_fragment);

        // Listener
        fragmentView.findViewById(R.id.share_via_facebook).setOnClickListener(this);
        // All eight share buttons use this fragment as their listener, so onClick tells them apart
        // by view id.
        fragmentView.findViewById(R.id.share_via_messenger).setOnClickListener(this);
        fragmentView.findViewById(R.id.share_via_instagram).setOnClickListener(this);
        fragmentView.findViewById(R.id.share_via_twitter).setOnClickListener(this);
        fragmentView.findViewById(R.id.share_via_groupme).setOnClickListener(this);
        fragmentView.findViewById(R.id.share_via_whatsapp).setOnClickListener(this);
        fragmentView.findViewById(R.id.share_via_copy).setOnClickListener(this);
        fragmentView.findViewById(R.id.share_via_more).setOnClickListener(this);

        // rootLayout and hudView are set above before any click can run, and the helpers rely on
        // them being set.
        return fragmentView;
    }

    /**********************************************************************************************
     * Lifecycle
     **********************************************************************************************/

    @Override
    public void onStart() {
        // The event is looked up again on every start. A null id is replaced by an empty string.
        // When no Event matches, findFirst returns null, which leaves event null and makes onClick
        // ignore taps.
        super.onStart();

        // Model
        event = getRealm()
                .where(Event.class)
                .equalTo("id", eventId == null? "" : eventId)
                .findFirst();
    }

    /***********************************************************************************************
     * Helper
     **********************************************************************************************/

    /**
     * Method called when the Copy Link button is clicked.
     */
    private void shareEventWithCopy() {
        // The link is copied only when there is an event and its share link passes safeNullCheck;
        // otherwise the tap does nothing and no HUD is shown.
        if (event != null && TextUtils.safeNullCheck(event.getShareLink())) {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

            // getSystemService may return null, and in that case the copy and the confirmation are
            // skipped without any message.
            if (clipboard != null) {
                // The clip label is "link" and the clip text is the raw share link.
                clipboard.setPrimaryClip(ClipData.newPlainText("link", event.getShareLink()));
                // A DONE HUD is shown straight away with no loading step, because the clipboard
                // write is synchronous.
                AlertUtils.showHud(hudView, HudAlert.DONE, getString(R.string.link_copied),
                        false, null);
            }
        }
    }

    /**
     * Method that tries sharing the event on Instagram.
     */
    private void shareEventWithInstagram() {
        // The flag is set before the check, so that if the check ends in a system permission
        // dialog, onRequestPermissionsResult can call this method again.
        sharingWithInstagram = true;
        // The result arrives through exactly one of the four callbacks below, depending on the
        // current permission state.
        PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                // Never asked yet: the system dialog is requested, and the answer comes back
                // through onRequestPermissionsResult.
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                // Denied before but still allowed to ask: this is handled the same way as never
                // asked.
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionDisabled() {
                // Permission can no longer be requested, so a snackbar on rootLayout explains the
                // error. The flag stays true.
                PermissionUtils.showPermissionSnackbar(
                        activity, rootLayout, R.string.storage_share_image_permission_error);
            }

            @Override
            public void onPermissionGranted() {
                // Cleared before sharing, so a later permission result does not start a second
                // Instagram share.
                sharingWithInstagram = false;
                // The loading HUD stays up until the share callback hides it, because this share
                // completes asynchronously.
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                SocialUtils.shareEventOnInstagram(
                        activity,
                        event,
                        e -> AlertUtils.hideHud(hudView));
            }
        });
    }

    /**
     * Method that tries sharing the event over email.
     */
    private void shareEventWithEmail() {
        // Same permission-then-share sequence as shareEventWithInstagram, tracked by
        // sharingWithEmail.
        sharingWithEmail = true;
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
                PermissionUtils.showPermissionSnackbar(
                        activity, rootLayout, R.string.storage_share_image_permission_error);
            }

            @Override
            public void onPermissionGranted() {
                // Cleared before sharing so a repeated permission result does not send a second
                // email.
                sharingWithEmail = false;
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                SocialUtils.shareEventWithEmail(
                        activity,
                        event,
                        e -> AlertUtils.hideHud(hudView));
            }
        });
    }

    /**
     * Method that tries sharing the event over text.
     */
    private void shareEventWithSms() {
        // Same permission-then-share sequence as shareEventWithInstagram, tracked by
        // sharingWithSms.
        sharingWithSms = true;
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
                PermissionUtils.showPermissionSnackbar(
                        activity, rootLayout, R.string.storage_share_image_permission_error);
            }

            @Override
            public void onPermissionGranted() {
                // Cleared before sharing so a repeated permission result does not send a second
                // text.
                sharingWithSms = false;
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                SocialUtils.shareEventWithSms(
                        activity,
                        event,
                        e -> AlertUtils.hideHud(hudView));
            }
        });
    }

    /***********************************************************************************************
     * Events listener
     **********************************************************************************************/

    /***************************************
     * View.OnClickListener
     **************************************/

    @Override
    public void onClick(View v) {
        // Guards every button: before onStart loads the event, or when no Event has the id, no
        // share is attempted.
        if (event == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.share_via_facebook:
                // The HUD is shown and hidden around a synchronous call, so it is visible only
                // while shareEvent runs.
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                // The second argument names the target app by its Android package id; the same
                // call serves Facebook, Messenger, Twitter, GroupMe and WhatsApp.
                SocialUtils.shareEvent(activity, "com.facebook.katana", event);
                AlertUtils.hideHud(hudView);
                break;

            case R.id.share_via_messenger:
                // No loading HUD is shown here; the hide after it clears any HUD still on screen.
                SocialUtils.shareEvent(activity, "com.facebook.orca", event);
                AlertUtils.hideHud(hudView);
                break;

            case R.id.share_via_instagram:
                // Instagram goes through the permission flow, so it may return before anything is
                // shared.
                shareEventWithInstagram();
                break;

            case R.id.share_via_twitter:
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                SocialUtils.shareEvent(activity, "com.twitter.android", event);
                AlertUtils.hideHud(hudView);
                break;

            case R.id.share_via_groupme:
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                SocialUtils.shareEvent(activity, "com.groupme.android", event);
                AlertUtils.hideHud(hudView);
                break;

            case R.id.share_via_whatsapp:
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                SocialUtils.shareEvent(activity, "com.whatsapp", event);
                AlertUtils.hideHud(hudView);
                break;

            case R.id.share_via_copy:
                // Copying needs no target app or HUD, so it is handled entirely by
                // shareEventWithCopy.
                shareEventWithCopy();
                break;

            case R.id.share_via_more:
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading),
                        true, null);
                // "all_available" is passed as the target instead of a package id; how it is
                // handled is up to SocialUtils.
                SocialUtils.shareEvent(activity, "all_available", event);
                AlertUtils.hideHud(hudView);
                break;
        }
    }

    /**
     * Method called when the user responds to a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES) {
            // Both the storage and the images request codes are accepted, and only the first
            // result is checked. A denial leaves the flags set, so the next grant resumes the
            // flow.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // When more than one flag is set, Instagram is resumed first, then email, then
                // SMS. Only one flow resumes per result.
                if (sharingWithInstagram) {
                    shareEventWithInstagram();
                }
                else if (sharingWithEmail) {
                    shareEventWithEmail();
                }
                else if (sharingWithSms) {
                    shareEventWithSms();
                }
            }
        }
    }
}
