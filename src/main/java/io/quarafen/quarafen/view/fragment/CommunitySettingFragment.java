/*
 * Shows the settings screen for one community, whose id comes from the fragment arguments, using
 * the copy stored in the local Realm database. Each time the fragment starts it refreshes the
 * cover image and the discoverable switch from Realm, and it reveals the admin-only rows when the
 * user is an admin. Taps open editing activities, toggle discoverability, or ask for confirmation
 * before leaving or deleting through Api. Discoverability changes are written to Realm at once but
 * sent to the server only in onStop. The outcome of a leave request arrives as a
 * CommunityHasBeenLeft event, which is delivered only between onStart and onStop; on success it
 * removes the local community and reports DELETE_SPACE through the callback.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CommunityHasBeenLeft;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.BaseActivity;
import io.quarafen.quarafen.view.activity.CommunityEditCoverImageActivity;
import io.quarafen.quarafen.view.activity.CommunityEditDescriptionActivity;
import io.quarafen.quarafen.view.activity.CommunitySocialMediaActivity;
import io.quarafen.quarafen.view.activity.CommunityTopicsActivity;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunitySettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Result string given to the callback once a leave request for this community succeeds.
     */
    public static String DELETE_SPACE = "delete_space";

    /**
     * Set from the arguments in onCreate and used as the key for every Realm lookup and Api call
     * made here.
     */
    private String communityId;

    private SimpleDraweeView communityImage;
    private SwitchCompat switchDiscoverable;
    private HudView hudView;

    private View editTopicsRowView, editDescriptionRowView, coverImageRowView, linkSocialMediaRowView, discoverableRowView, communityLeaveView, communityDeleteView;

    /**
     * Set by the discoverable switch and cleared in onStop, so any number of toggles while visible
     * leads to one Api.updateCommunity call.
     */
    private boolean dataHasBeenEdited = false;

    /**
     * Optional receiver of the DELETE_SPACE result; may be null, and done() is only called when it
     * is set.
     */
    private ResultCallback<String, Exception> callback;

    /**
     * The community id goes into the arguments bundle, but the callback is held only in a field
     * through setCallback.
     */
    public static CommunitySettingFragment newInstance(String communityId, ResultCallback<String, Exception> callback) {
        CommunitySettingFragment fragment = new CommunitySettingFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        fragment.setArguments(args);
        fragment.setCallback(callback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            communityId = bundle.getString("extra_community_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_community_admin_settings, container, false);

        communityImage = view.findViewById(R.id.community_image);
        switchDiscoverable = view.findViewById(R.id.switch_discoverable);

        hudView = view.findViewById(R.id.hud);

        editTopicsRowView = view.findViewById(R.id.edit_topics_row);
        editDescriptionRowView = view.findViewById(R.id.edit_description_row);
        coverImageRowView = view.findViewById(R.id.cover_image_row);
        linkSocialMediaRowView = view.findViewById(R.id.link_social_media_row);
        discoverableRowView = view.findViewById(R.id.discoverable_row);
        communityLeaveView = view.findViewById(R.id.community_leave);
        communityDeleteView = view.findViewById(R.id.community_delete);

        editTopicsRowView.setOnClickListener(this);
        editDescriptionRowView.setOnClickListener(this);
        coverImageRowView.setOnClickListener(this);
        linkSocialMediaRowView.setOnClickListener(this);
        communityLeaveView.setOnClickListener(this);
        communityDeleteView.setOnClickListener(this);
        switchDiscoverable.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means leave results reach this fragment
        // only while it is started.
        EventBus.getDefault().register(this);
        // Runs on every start, so changes made in the editing activities show when the user comes
        // back.
        updateData();

        Community community = Community.findById(communityId, getRealm());
        setupToolbarProfileIcon(getView(), community, getResources().getString(R.string.settings));

        if (community != null) {
            // Only this branch changes row visibility, and only for admins; for other members
            // these rows keep the visibility they have in the layout.
            if (community.isAdmin()) {
                editDescriptionRowView.setVisibility(View.VISIBLE);
                coverImageRowView.setVisibility(View.VISIBLE);
                linkSocialMediaRowView.setVisibility(View.VISIBLE);
                discoverableRowView.setVisibility(View.VISIBLE);
                communityDeleteView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Stores the host in the activity field that the Api calls and dialogs below depend
            // on; any other host type fails here with a clearer message.
            activity = (BaseActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must be attached to a Home activity.");
        }
    }


    private void updateData() {
        Community community = Community.findById(communityId, getRealm());
        if (community != null) {
            communityImage.setImageURI(community.getCoverImageUrl());
            switchDiscoverable.setChecked(community.isLandingPageIndexable());
        }
    }

    @Override
    public void onStop() {
        // Pushes the Realm changes made by the switch in one call, then clears the flag so a later
        // stop does not send them again.
        if (dataHasBeenEdited) {
            Api.updateCommunity(communityId, activity);
            dataHasBeenEdited = false;
        }

        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityHasBeenLeft busMessage) {
        // The error branch is taken when the event carries an exception, has no community id, or
        // names a different community than this screen.
        if (busMessage == null || busMessage.exception != null || !TextUtils.safeNullCheck(busMessage.communityId) || !busMessage.communityId.equals(communityId)) {
            String messageForUser = getString(R.string.leave_community_error);
            try {
                // The server error is read from the exception message as JSON; for example
                // {"error":"Not allowed"} shows "Not allowed". A message that is not JSON throws
                // JSONException, and the generic leave error text is shown instead.
                if (busMessage.exception != null && busMessage.exception.getMessage() != null) {
                    JSONObject error = new JSONObject(busMessage.exception.getMessage());
                    if (!error.isNull("error")) {
                        messageForUser = error.optString("error");
                    }
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            }
            AlertUtils.showHud(hudView, HudView.ERROR, messageForUser, false, null);
        } else {
            AlertUtils.hideHud(hudView);

            // The community is deleted from Realm inside a transaction because Realm writes need
            // one.
            final Community community = Community.findById(communityId, getRealm());
            if (community != null) {
                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        community.deleteFromRealm();
                    }
                });
            }

            if (callback != null) {
                callback.done(DELETE_SPACE, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view.
        switch (v.getId()) {
            case R.id.edit_topics_row:
                CommunityTopicsActivity.startUsing(activity, communityId);
                break;
            case R.id.edit_description_row:
                CommunityEditDescriptionActivity.startForResultUsing(activity, communityId, false);
                break;
            case R.id.cover_image_row:
                CommunityEditCoverImageActivity.startForResultUsing(activity, communityId);
                break;
            case R.id.invite_members_button:
                SocialUtils.shareCommunity(activity, communityId);
                break;
            case R.id.link_social_media_row:
                CommunitySocialMediaActivity.startUsing(activity, communityId);
                break;
            case R.id.community_leave:
                // Nothing happens until the positive button is pressed. The listener then shows a
                // loading HUD and starts the leave call, and the result comes back later through
                // onMessageEvent.
                YesNoDialog.newInstance(R.string.leave_community_dialog_title, R.string.leave_community_dialog_message, R.string.yes, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.leaving_community), true, null);
                                Api.leaveCommunity(communityId, activity);
                            }
                        }, null).show(activity.getSupportFragmentManager(), "LeaveCommunityDialog");
                break;
            case R.id.community_delete:
                // After confirmation, shows a loading HUD titled with the dialog title string and
                // starts the delete request.
                YesNoDialog.newInstance(R.string.delete_community_dialog_title, R.string.delete_community_dialog_message, R.string.yes, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.delete_community_dialog_title), true, null);
                                Api.deleteCommunity(communityId, activity);
                            }
                        }, null).show(activity.getSupportFragmentManager(), "DeleteCommunityDialog");
                break;
            // By the time the click listener runs, the switch has already toggled, so isChecked()
            // gives the new value. That value is written to Realm and flagged for upload in
            // onStop.
            case R.id.switch_discoverable:
                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Community community = Community.findById(communityId, realm);
                        if (community != null) {
                            community.setLandingPageIndexable(switchDiscoverable.isChecked());
                        }
                    }
                });
                dataHasBeenEdited = true;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RequestCodes.REQUEST_UPDATE_COMMUNITY_COVER:
                // A successful cover edit reloads the image from Realm; other request codes and
                // results are ignored.
                if (activity.RESULT_OK == resultCode) {
                    updateData();
                }
                break;
        }
    }

    public void setCallback(ResultCallback<String, Exception> callback) {
        this.callback = callback;
    }

}
