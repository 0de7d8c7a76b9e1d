/*
 * Lets the user pick people from a contact list and add them to an existing chat group, identified
 * by the group id passed in the launching intent. An AdvancedContactListFragment shows the choices
 * and posts UpdateSelectedContactsCount events, which drive the toolbar subtitle and the Add
 * button. Pressing Add writes one ChatGroupMember per selection into Realm, flagged toAdd and
 * linked to the group. For a draft group the activity then posts GroupHasBeenUpdated itself;
 * otherwise it calls Api.updateChatGroup. The matching GroupHasBeenUpdated event clears the toAdd
 * flags and shows a success or error HUD, which finishes the activity with RESULT_OK or
 * RESULT_CANCELED.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentTransaction;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.GroupHasBeenUpdated;
import io.quarafen.quarafen.events.UpdateSelectedContactsCount;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.utils.Triple;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.fragment.AdvancedContactListFragment;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launched through startForResultUsing, which supplies the group id extra and the request code the
 * caller matches on.
 */
public class AddGroupMembersActivity extends BaseActivity {

    /**
     * Read once in onCreate from the "extra_group_id" extra; it is used both to load the group
     * from Realm and to ignore GroupHasBeenUpdated events for other groups.
     */
    private String groupId;

    private HudView hudView;
    private ActionBar actionBar;

    /**
     * Set by showLoading; addSelectedMembers returns at once while it is true, so a second tap
     * during a submission does nothing.
     */
    private boolean isLoading = false;

    /**
     * Attached to nextView only while at least one contact is selected, so taps on the dimmed
     * button have no effect.
     */
    private View.OnClickListener addMembersListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSelectedMembers();
        }
    };
    /**
     * The action view of the menu's custom_action item; it stays null until onCreateOptionsMenu
     * runs, which is why updateToolbar checks it before use.
     */
    private View nextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Slide and the window transition setters exist only from API 21, so older devices skip
        // them and open without the slide.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception exception) {
                // Transitions are optional
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_members);

        // Missing extras give null here; the later Realm lookups and the event filter all use this
        // value as it is.
        groupId = getIntent().getStringExtra("extra_group_id");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        hudView = findViewById(R.id.hud);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        // At this point the menu usually does not exist yet, so only the subtitle "no one
        // selected" is set; the button's dimmed start state comes from onCreateOptionsMenu.
        updateToolbar(0);

        // Show the contact list to pick the new members from
        AdvancedContactListFragment advancedContactListFragment = AdvancedContactListFragment.newInstance(groupId, "group", true, true, false, SearchableEntity.CONTACTS | SearchableEntity.CONNECTIONS | SearchableEntity.EVENTS | SearchableEntity.FRIENDS);
        // The fragment is stored under its TAG so that addSelectedMembers, onBackPressed and
        // onRequestPermissionsResult can fetch it again with findFragmentByTag.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, advancedContactListFragment, AdvancedContactListFragment.TAG);
        ft.commit();
        // The activity receives events from create to destroy, so an update answered while it is
        // stopped still ends the loading.
        EventBus.getDefault().register(this);
    }

    /**
     * The button state follows the count: zero means dimmed to 0.3 with no listener, and any other
     * count means full opacity with addMembersListener attached. For example, a count of 3 gives the
     * numberOfPeople plural for 3 and an enabled button.
     */
    private void updateToolbar(int numberOfSelectedContacts) {

        // Display a different message according to the number of already selected participants
        if (numberOfSelectedContacts == 0) {
            setToolbarSubtitle(getString(R.string.no_one_selected));
            if (nextView != null) {
                nextView.setAlpha(0.3f);
                nextView.setOnClickListener(null);
            }
        } else {
            setToolbarSubtitle(getResources().getQuantityString(R.plurals.numberOfPeople, numberOfSelectedContacts, numberOfSelectedContacts));
            if (nextView != null) {
                nextView.setAlpha(1.0f);
                nextView.setOnClickListener(addMembersListener);
            }
        }

    }

    /**
     * Does nothing when the toolbar gave no action bar or the subtitle is null.
     */
    private void setToolbarSubtitle(String subtitle) {
        if (actionBar != null && subtitle != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * Reached only from addMembersListener; converts the fragment's selection into Realm rows,
     * then syncs or simulates the sync so that onMessageEvent(GroupHasBeenUpdated) finishes the
     * flow.
     */
    private void addSelectedMembers() {

        // realmIsValid comes from BaseActivity; when it fails, or a submission is running, nothing
        // is shown or written.
        if (!realmIsValid() || isLoading) {
            return;
        }

        // As this might result in a server call, and then HUD show, we close the keyboard to avoid bugs
        LayoutUtils.dismissKeyboard(AddGroupMembersActivity.this);

        // The loading HUD goes up and isLoading is set before the group lookup, so re-entry is
        // blocked from here on.
        showLoading(true);

        // When no group has this id, no members are written and no event is posted or request
        // made.
        final ChatGroup group = ChatGroup.findById(groupId, getRealm());
        if (group != null) {
            // Add the selected users
            AdvancedContactListFragment advancedContactListFragment = (AdvancedContactListFragment) getSupportFragmentManager().findFragmentByTag(AdvancedContactListFragment.TAG);
            if (advancedContactListFragment != null) {
                // Keys are the selection ids; each value carries the kind in its first slot and
                // the id of the source record in its second; the third slot is not read here.
                final Map<String, Triple<Integer, String, Boolean>> selectedContacts = advancedContactListFragment.getSelectedContacts();
                if (selectedContacts != null) {
                    // executeTransaction runs synchronously on this thread, so every new member is
                    // written and linked before the draft check and API call below.
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm bgRealm) {
                            for (Map.Entry<String, Triple<Integer, String, Boolean>> selectedContact : selectedContacts.entrySet()) {

                                // Each entry starts as a new row with toAdd set; the event handler
                                // later clears this flag on the rows that findMembersToBeAdded
                                // returns.
                                ChatGroupMember newChatGroupMember = bgRealm.createObject(ChatGroupMember.class);
                                newChatGroupMember.setToAdd(true);

                                // The first value of the triple picks which model the selected id
                                // in the second value is looked up in. Kinds CONTACTS and CONNECTIONS share the
                                // SearchableEntity lookup.
                                switch (selectedContact.getValue().getFirst()) {
                                    case SearchableEntity.CONTACTS:
                                    case SearchableEntity.CONNECTIONS:
                                        // Copy the information over from the SearchableEntity object to the ChatGroupMember object
                                        SearchableEntity searchableEntity = SearchableEntity.findById(selectedContact.getValue().getSecond(), bgRealm);
                                        // A contact or connection whose SearchableEntity is gone
                                        // is removed again; the null then skips the add below, so
                                        // the group gains nothing for that entry.
                                        if (searchableEntity == null) {
                                            newChatGroupMember.deleteFromRealm();
                                            newChatGroupMember = null;
                                            break;
                                        }
                                        newChatGroupMember.setFirstname(searchableEntity.getFirstname());
                                        newChatGroupMember.setLastname(searchableEntity.getLastname());
                                        newChatGroupMember.setAppUser(searchableEntity.isAppUser());
                                        newChatGroupMember.setAvatarUrl(searchableEntity.getPhotoUrl());

                                        // With a contact method whose user id passes
                                        // TextUtils.safeNullCheck, the member is linked by user
                                        // id. Otherwise, with any contact method, it is stored by
                                        // phone number. Both carry the hash. Without a contact
                                        // method only names, app flag and avatar are copied.
                                        if (searchableEntity.getContactMethod() != null && TextUtils.safeNullCheck(searchableEntity.getContactMethod().getUserId())) {
                                            newChatGroupMember.setUserId(searchableEntity.getContactMethod().getUserId());
                                            newChatGroupMember.setPhoneHash(searchableEntity.getContactMethod().getHash());
                                        } else if (searchableEntity.getContactMethod() != null) {
                                            newChatGroupMember.setPhoneNumber(searchableEntity.getContactMethod().getValue());
                                            newChatGroupMember.setPhoneHash(searchableEntity.getContactMethod().getHash());
                                        }

                                        break;
                                    case SearchableEntity.MEMBERS:
                                        // Copy the information over from the ChatGroupMember object to our new object
                                        ChatGroupMember oldChatGroupMember = ChatGroupMember.findByMemberId(selectedContact.getValue().getSecond(), bgRealm);
                                        // When no member with that id exists, the new row keeps
                                        // only its toAdd flag and is still linked to the group
                                        // below; the invitation and user cases behave the same
                                        // way.
                                        if (oldChatGroupMember != null) {
                                            newChatGroupMember.setUserId(oldChatGroupMember.getUserId());
                                            newChatGroupMember.setFirstname(oldChatGroupMember.getFirstname());
                                            newChatGroupMember.setLastname(oldChatGroupMember.getLastname());
                                            newChatGroupMember.setAppUser(oldChatGroupMember.isAppUser());
                                            newChatGroupMember.setPhoneHash(oldChatGroupMember.getPhoneHash());
                                            newChatGroupMember.setAvatarUrl(oldChatGroupMember.getAvatarUrl());
                                        }

                                        break;
                                    case SearchableEntity.INVITATIONS:
                                        // Copy the information over from the Invitation object to the ChatGroupMember object
                                        Invitation invitation = Invitation.findById(selectedContact.getValue().getSecond(), bgRealm);
                                        if (invitation != null) {
                                            newChatGroupMember.setUserId(invitation.getGuestId());
                                            newChatGroupMember.setFirstname(invitation.getDisplayedFirstname());
                                            newChatGroupMember.setLastname(invitation.getDisplayedLastname());
                                            newChatGroupMember.setAppUser(invitation.isAppUser());
                                            newChatGroupMember.setAvatarUrl(invitation.getPhotoUri());

                                            if (invitation.getContactMethod() != null) {
                                                newChatGroupMember.setPhoneHash(invitation.getContactMethod().getHash());
                                            }
                                        }

                                        break;
                                    case SearchableEntity.USERS:
                                        // Copy the information over from the User object to the ChatGroupMember object
                                        User user = User.findById(selectedContact.getValue().getSecond(), bgRealm);
                                        if (user != null) {
                                            newChatGroupMember.setUserId(user.getId());
                                            newChatGroupMember.setFirstname(user.getFirstname());
                                            newChatGroupMember.setLastname(user.getLastname());
                                            newChatGroupMember.setAppUser(user.isAppUser());
                                            newChatGroupMember.setAvatarUrl(user.getAvatarUrl());

                                            if (user.getPrimaryContactMethod() != null) {
                                                newChatGroupMember.setPhoneHash(user.getPrimaryContactMethod().getHash());
                                            }
                                        }

                                        break;
                                    default:
                                        // For a kind not listed above, the new member is deleted
                                        // again, so the group's member list is not changed for that
                                        // entry.
                                        newChatGroupMember.deleteFromRealm();
                                        newChatGroupMember = null;
                                        break;
                                }

                                // Rows deleted in the switch are set to null just after, so they
                                // never reach the members list.
                                if (newChatGroupMember != null) {
                                    group.getMembers().add(newChatGroupMember);
                                }
                            }
                        }
                    });
                }
            }

            // Don't sync the members to the server if the group is a draft (as it does not exist yet)
            if (group.isDraft()) {
                // Manually trigger the event
                EventBus.getDefault().post(new GroupHasBeenUpdated(groupId, null));
            } else {
                // Groups that exist on the server are updated through the API with this activity
                // passed in; the draft branch above instead posts GroupHasBeenUpdated with a null
                // exception, which leads to the success path. Both branches run even when no
                // fragment or selection was found.
                Api.updateChatGroup(groupId, false, this);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate so the bus holds no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles the end of a submission on the main thread. It opens its own default Realm instance,
     * and each return path closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupHasBeenUpdated event) {
        // Make sure we have a proper event
        if (event == null || event.groupId == null || !event.groupId.equals(groupId)) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();

        // Make sure the group exists
        ChatGroup group = ChatGroup.findById(groupId, realm);
        if (group == null) {
            // A group that vanished is reported as a failure; the realm is closed after the HUD is
            // scheduled and before returning.
            showFailureHudAndExit();
            realm.close();
            return;
        }

        // Check that the members have been created and updated properly
        final RealmResults<ChatGroupMember> addedMembers = group.findMembersToBeAdded(realm);
        int addedMembersSize = 0;
        if (addedMembers != null) {
            // The count is read before the transaction below clears the flags; the success message
            // uses it, e.g. three new rows give the numberOfNewMembersAdded plural for 3.
            addedMembersSize = addedMembers.size();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    for (ChatGroupMember member : addedMembers) {
                        member.setToAdd(false);
                    }
                }
            });
        }

        // Display the error HUD if something is wrong
        if (event.exception == null) {
            if (addedMembers != null) {
                showSuccessHudAndExit(addedMembersSize);
            }
        } else {
            showFailureHudAndExit();
        }

        realm.close();
    }

    /**
     * Each count event from the list refreshes the subtitle and toggles the Add button; a null
     * event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateSelectedContactsCount event) {
        if (event != null) {
            updateToolbar(event.count);
        }
    }

    /**
     * Shows the done HUD; its callback sets RESULT_OK and closes, reversing the slide on API 21
     * and later.
     */
    private void showSuccessHudAndExit(int addedUsers) {
        AlertUtils.showHud(hudView, HudView.DONE, getString(R.string.success), getResources().getQuantityString(R.plurals.numberOfNewMembersAdded, addedUsers, addedUsers), true, new DoneCallback<Exception>() {
            @Override
            public void done(Exception error) {
                setResult(RESULT_OK);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Same exit as the success path but with the error texts and RESULT_CANCELED, so the caller
     * can tell the two outcomes apart.
     */
    private void showFailureHudAndExit() {

        AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.add_members_error_title), getString(R.string.add_members_error_description), true, new DoneCallback<Exception>() {
            @Override
            public void done(Exception error) {
                setResult(RESULT_CANCELED);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * The Add button is built from the custom_action item's action view. It starts dimmed with no
     * listener until a count event enables it, with the label set to the add text and the arrow
     * hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_list, menu);

        MenuItem addItem = menu.findItem(R.id.custom_action);
        nextView = addItem.getActionView();
        nextView.setAlpha(0.3f);
        nextView.setOnClickListener(null);

        ((TextView) nextView.findViewById(R.id.action_text)).setText(R.string.action_add);
        nextView.findViewById(R.id.next_arrow).setVisibility(View.GONE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The close icon goes through onBackPressed, so a non-empty selection still asks
            // before discarding.
            case android.R.id.home:
                onBackPressed();
                return true;
            // Opens the shared contacts info dialog from LayoutUtils.
            case R.id.action_info:
                LayoutUtils.showContactsInfoDialog(AddGroupMembersActivity.this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the flag and shows or hides the loading HUD to match; only the true case is used in
     * this activity.
     */
    private void showLoading(boolean active) {
        isLoading = active;

        if (active) {
            AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.loading), true, null);
        } else {
            AlertUtils.hideHud(hudView);
        }
    }

    /**
     * With at least one contact selected, leaving needs confirmation in the discard dialog and
     * then exits with RESULT_CANCELED through quitActivity; otherwise the normal back handling
     * applies.
     */
    @Override
    public void onBackPressed() {
        AdvancedContactListFragment advancedContactListFragment = (AdvancedContactListFragment) getSupportFragmentManager().findFragmentByTag(AdvancedContactListFragment.TAG);
        if (advancedContactListFragment != null && advancedContactListFragment.getSelectedContacts() != null && advancedContactListFragment.getSelectedContacts().size() > 0) {
            LayoutUtils.showDiscardChangesDialog(AddGroupMembersActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitActivity(RESULT_CANCELED);
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * After the base handling, every permission result is also handed to the contact list fragment
     * when it is present, so it can react to permissions it needs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the permission is required for the inner fragment
        AdvancedContactListFragment advancedContactListFragment = (AdvancedContactListFragment) getSupportFragmentManager().findFragmentByTag(AdvancedContactListFragment.TAG);
        if (advancedContactListFragment != null) {
            advancedContactListFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Puts the group id under the same "extra_group_id" key that onCreate reads.
     */
    public static void startForResultUsing(Activity activity, String groupId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, AddGroupMembersActivity.class);
        intent.putExtra("extra_group_id", groupId);
        // The caller matches on request code REQUEST_ADD_MEMBERS in its result handler. The scene transition
        // options let the slide set in onCreate play.
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_ADD_MEMBERS, options.toBundle());
    }

}
