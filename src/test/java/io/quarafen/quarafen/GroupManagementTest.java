/*
 * Tests group screens end to end against the stub server. Each test gets Bea on a remote phone and
 * Al signed in on this emulated device, drives real activities through Robolectric, and checks the
 * outcome through Bea's or Al's own API calls. Helpers set up shared state: Cy as a contact who
 * uses the app, the add-members picker flow, and lookups of feed rows, list rows, toolbar actions
 * and confirm dialogs. Waiting is done by Await.until polling. The main looper is idled wherever a
 * dialog, a fragment transaction or delayed work must run before the next lookup.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.jobs.SearchQuarafenAccountsInContacts;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.jobs.GenerateSearchableContactsJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.AddGroupMembersActivity;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.CreateGroupActivity;
import io.quarafen.quarafen.view.activity.CropImageActivity;
import io.quarafen.quarafen.view.activity.GroupProfileActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.gotev.uploadservice.UploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** A group's profile from the feed, its members, name and avatar, naming an ad-hoc group, leaving. */
public class GroupManagementTest extends ChatScreens {

    /**
     * Static and atomic, so every signup in this JVM takes a fresh number. Starting at 5560100,
     * the first number built is "1" + 5560101 + "000", which is "15560101000".
     */
    private static final AtomicInteger numbers = new AtomicInteger(5560100);
    private OtherPhone bea, al;
    /**
     * Al's number is kept apart from his session because invitations address him by phone.
     */
    private String alPhone;

    /** Bea on her own phone, Al signed in on this one. */
    @Before
    public void beaAndAl() throws Exception {
        // The file provider lives on from test to test: it would keep the last test's folders
        // (the event bus is reset by MyApplicationOnHost).
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Bea takes the next number before Al, so the two never share one within a test.
        bea = OtherPhone.signUp("1" + numbers.incrementAndGet() + "000", "Bea", "Bell");
        phonesInUse.add(bea);
        alPhone = "1" + numbers.incrementAndGet() + "000";
        // From here on, every screen opened on this device acts as Al.
        al = OtherPhone.signInHere(alPhone, "Al", "Ames");
    }

    /** "Bea added you to Hikers" in my feed opens the group's profile: the event we all share, its members. */
    @Test
    public void feedOpensGroupProfile() throws Exception {
        // This invitation is the one shared event that the group profile's events tab later counts
        // and lists.
        picnicInviting(bea, alPhone);
        // A named group that includes Al, created from Bea's side, is what produces the feed row
        // searched for below.
        String groupId = newGroup(bea, "NamedGroup", "Hikers", al.userId).getString("id");

        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        RecyclerView feed = home.findViewById(R.id.feed_recyclerview);
        // A one-slot array lets the polling lambda hand out the bound row, since a lambda can only
        // capture effectively final locals.
        RecyclerView.ViewHolder[] row = {null};
        // feedRow returns null until the adapter has a row of the wanted type, so the poll repeats
        // until the feed has loaded.
        Await.until("Bea added me, in the feed", () -> (row[0] = feedRow(feed)) != null);
        assertTrue(shows(row[0].itemView, "Hikers"));
        row[0].itemView.findViewById(R.id.group_avatar).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupProfileActivity.class.getName(), started.getComponent().getClassName());
        // resolveActivity checks that the manifest declares the screen, which the class-name
        // assert alone cannot show.
        assertNotNull("a screen the phone can start", home.getPackageManager().resolveActivity(started, 0));

        GroupProfileActivity profile = open(GroupProfileActivity.class, started);
        // The tab label carries the count, so this waits for the profile's events fetch to finish.
        Await.until("one shared event", () -> ((TextView) profile.findViewById(R.id.tab_events)).getText().toString().contains("1"));
        Await.until("the event listed", () -> drawnWith(profile.findViewById(R.id.events_container), "Picnic"));
        profile.findViewById(R.id.tab_members).performClick();
        Await.until("Bea among the members", () -> drawnWith(profile.findViewById(R.id.members_container), "Bea Bell"));
    }

    /** I make a group, "Walkers", with a contact who has the app; its chat opens. */
    @Test
    public void createNamedGroup() throws Exception {
        // Cy must already be matched as an app user before the create screen lists him.
        cyInMyContacts();
        // As the groups tab's create button does (the home screen's feed fetch would hold back the next test's).
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CreateGroupActivity.startForResultUsing(home);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("a screen the phone can start", home.getPackageManager().resolveActivity(started, 0));
        CreateGroupActivity create = open(CreateGroupActivity.class, started);
        ((TextView) create.findViewById(R.id.edit_group_name)).setText("Walkers");
        RecyclerView members = create.findViewById(R.id.members_recyclerview);
        // At least two children must be drawn, because pickCy clicks child 1, the "Add people"
        // row.
        Await.until("the member list", () -> members.getChildCount() > 1);
        pickCy(create, members, () -> "1 person".equals(String.valueOf(create.getSupportActionBar().getSubtitle())));

        // Create is a custom action view in the toolbar, so the view itself is clicked.
        menuAction(create, R.id.custom_action).performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // after it still reads the group id.
        Await.until("the group's chat", () -> {
            Intent chat = shadowOf(create).peekNextStartedActivity();
            return chat != null && ChatActivity.class.getName().equals(chat.getComponent().getClassName());
        });
        // The group is read back through Al's own session, the account that created it on this
        // device.
        JSONObject group = al.call("GET", "groups/" + shadowOf(create).getNextStartedActivity().getStringExtra(ChatActivity.EXTRA_GROUP_ID), null).getJSONObject("group");
        assertEquals("Walkers", group.getString("name"));
        assertEquals("NamedGroup", group.getString("type"));
        assertTrue(group.getJSONArray("group_members").toString().contains("Cy"));
    }

    /**
     * The phone turns while Create waits for the server, then the app is left: the turned screen
     * still opens the new group's chat and drops the draft.
     */
    @Test
    public void createNamedGroupWhileTurning() throws Exception {
        cyInMyContacts();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CreateGroupActivity.startForResultUsing(home);
        // The controller is built here, not through open, because the test needs it to recreate,
        // pause and stop the screen. It is added to opened like any other screen.
        ActivityController<CreateGroupActivity> screen = Robolectric.buildActivity(CreateGroupActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        opened.add(screen);
        CreateGroupActivity create = screen.get();
        ((TextView) create.findViewById(R.id.edit_group_name)).setText("Walkers");
        RecyclerView members = create.findViewById(R.id.members_recyclerview);
        Await.until("the member list", () -> members.getChildCount() > 1);
        pickCy(create, members, () -> "1 person".equals(String.valueOf(create.getSupportActionBar().getSubtitle())));

        // The server answers once the screen has turned and is in the background.
        CreateGroupActivity turned = StubServer.holding(() -> {
            menuAction(create, R.id.custom_action).performClick();
            return screen.recreate().pause().stop().get();
        });
        Await.until("the group's chat", () -> {
            // The recreated instance is watched, because the original create screen was destroyed
            // by the turn.
            Intent chat = shadowOf(turned).peekNextStartedActivity();
            return chat != null && ChatActivity.class.getName().equals(chat.getComponent().getClassName());
        });
        String groupId = shadowOf(turned).getNextStartedActivity().getStringExtra(ChatActivity.EXTRA_GROUP_ID);
        assertEquals("Walkers", al.call("GET", "groups/" + groupId, null).getJSONObject("group").getString("name"));
        try (Realm realm = Realm.getDefaultInstance()) {
            // Any ChatGroup still marked as a draft means the turned screen kept the unsaved
            // group.
            assertEquals("drafts left", 0, realm.where(ChatGroup.class).equalTo("draft", true).count());
        }
    }

    /**
     * I once refused the app my contacts: a new chat's recipient screen asks me once; refused again,
     * it doesn't ask each time it comes back, and says why the contacts are missing.
     */
    @Test
    public void newChatAsksOnceForRefusedContacts() {
        Application app = RuntimeEnvironment.getApplication();
        // Both contact permissions start as refused, so any screen that reads contacts must ask.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Refused before, without "don't ask again".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
        opened.add(screen);
        ChatActivity chat = screen.get();

        // Capped at three rounds, so a screen that prompts on every resume fails the count instead
        // of looping forever.
        int prompts = 0;
        for (Intent prompt; prompts < 3 && (prompt = permissionPrompt(chat)) != null; prompts++) {
            // "Don't allow": the screen pauses under the prompt and comes back with the answer.
            String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // One PERMISSION_DENIED code for each name asked, matching the shape of the system's
            // answer.
            int[] refused = new int[asked.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            screen.pause();
            // The answer arrives as an activity result carrying the names and grant codes, the
            // form the permission prompt returns.
            shadowOf(chat).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, refused));
            screen.resume();
        }
        // One more trip to the background and back. A screen that asked on every return would
        // prompt again here and make the count 2.
        screen.pause().resume();
        if (permissionPrompt(chat) != null) prompts++;
        assertEquals("contacts prompts", 1, prompts);
        // With contacts refused, the screen shows this notice instead of prompting again.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.contacts_permission_error).getVisibility());
    }

    /** From the group's members I add a contact who has the app, then remove them again. */
    @Test
    public void addAndRemoveMember() throws Exception {
        String groupId = newGroup(bea, "NamedGroup", "Hikers", al.userId).getString("id");
        cyInMyContacts();

        GroupProfileActivity profile = profile(groupId);
        profile.findViewById(R.id.tab_members).performClick();
        RecyclerView members = profile.findViewById(R.id.members_recyclerview);
        // Waiting for Bea's row makes sure the list is bound before pickCy reaches for its "Add
        // people" row.
        Await.until("the member list", () -> drawnWith(members, "Bea Bell"));
        // The pick counts as done only when the server lists Cy among the active members.
        pickCy(profile, members, () -> activeMembers(groupId).contains("Cy"));

        Await.until("Cy on the list", () -> rowWith(members, "Cy Cole") != null);
        // A long press opens the member actions sheet. The idle that follows lets its fragment
        // transaction commit before the tag lookup.
        rowWith(members, "Cy Cole").findViewById(R.id.container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("group_member_actions"))
                .getDialog().findViewById(R.id.action_delete_member).performClick();
        yes(profile, "deleteMemberWarningDialog");
        Await.until("Cy removed", () -> !activeMembers(groupId).contains("Cy"));
    }

    /** I rename the group and give it a picture from the gallery, cropped. */
    @Test
    public void renameGroupAndChangeAvatar() throws Exception {
        String groupId = newGroup(bea, "NamedGroup", "Hikers", al.userId).getString("id");
        GroupProfileActivity profile = profile(groupId);
        // Polls until the layout has the name field that the rename below writes into.
        Await.until("the group editor", () -> profile.findViewById(R.id.edit_group_name) != null);

        // Both read permissions are granted, so either one the app checks on the emulated SDK is
        // already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.group_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list dialog's second choice: the gallery.
        DialogFragment choose = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("listDialog");
        ((android.app.AlertDialog) choose.getDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        File picked = new File(profile.getCacheDir(), "picked.png");
        // A real 40×30 PNG in the cache folder, so the crop screen has a readable image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        // The gallery's answer is simulated with a file URI to that image.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        CropImageActivity cropping = open(CropImageActivity.class, crop);
        menuAction(cropping, R.id.custom_action).performClick();
        // Robolectric does not pass results between separately built activities, so the crop's
        // code and intent are forwarded by hand.
        shadowOf(profile).receiveResult(crop, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());
        Intent[] upload = {null};
        // Services started before the upload are skipped. The component check passes over intents
        // that name no class.
        Await.until("the upload started", () -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null && UploadService.class.getName().equals(service.getComponent().getClassName())) upload[0] = service;
            return upload[0] != null;
        });
        // Robolectric only records started services, so the upload runs by building the service
        // and calling startCommand.
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
        Await.until("the picture on the server", () -> group(groupId).has("avatar"));

        ((TextView) profile.findViewById(R.id.edit_group_name)).setText("Trail crew");
        // The same toolbar action saves the profile, so the new name is sent to the server.
        menuAction(profile, R.id.custom_action).performClick();
        Await.until("renamed", () -> "Trail crew".equals(group(groupId).optString("name")));
        Await.until("the profile closed", profile::isFinishing);
    }

    /** In a chat of three I give the conversation a name; it becomes a named group. */
    @Test
    public void nameAnAdHocGroup() throws Exception {
        // Cy makes three members in all, so the chat is an ad-hoc conversation rather than a
        // one-to-one chat.
        OtherPhone cy = OtherPhone.signUp("1" + numbers.incrementAndGet() + "000", "Cy", "Cole");
        // A member-defined group gets a null name, which is what leaves the name editor showing in
        // the chat's toolbar.
        String groupId = newGroup(bea, "MemberDefinedGroup", null, al.userId, cy.userId).getString("id");
        // The conversation is fetched into Realm before the chat opens, and the wait below
        // confirms it was stored.
        Api.getChatGroup(groupId, RuntimeEnvironment.getApplication());
        Await.until("the conversation stored", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return ChatGroup.findById(groupId, realm) != null;
            }
        });
        ChatActivity chat = openChat(groupId, null);
        TextView name = chat.findViewById(R.id.toolbar_edit_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The field gets focus before text, as a user's tap would give it.
        name.requestFocus();
        name.setText("Book club");
        chat.findViewById(R.id.edit_name_button).performClick();
        // The type switch from MemberDefinedGroup to NamedGroup is polled first; the name is
        // checked only after it.
        Await.until("named on the server", () -> "NamedGroup".equals(group(groupId).optString("type")));
        assertEquals("Book club", group(groupId).optString("name"));
        Await.until("the editor gone", () -> name.getVisibility() == View.GONE);
    }

    /** I leave the group from its profile; Bea sees me gone. */
    @Test
    public void leaveGroup() throws Exception {
        String groupId = newGroup(bea, "NamedGroup", "Hikers", al.userId).getString("id");
        GroupProfileActivity profile = profile(groupId);
        // Leave is a toolbar menu item, so it is clicked through the shadow's clickMenuItem.
        shadowOf(profile).clickMenuItem(R.id.action_leave_group);
        yes(profile, "leaveGroupWarningDialog");
        // Al's first name disappears once his membership is marked destroyed.
        Await.until("left", () -> !activeMembers(groupId).contains("Al"));
        Await.until("the profile closed", profile::isFinishing);
    }

    /**
     * Opens a group's profile as Al from the group id alone.
     */
    private GroupProfileActivity profile(String groupId) {
        return open(GroupProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupProfileActivity.class)
                .putExtra(ChatGroup.EXTRA_GROUP_ID, groupId));
    }

    /** The group as Bea's phone gets it. */
    private JSONObject group(String groupId) {
        try {
            // Checked exceptions are rethrown as AssertionError, so polling lambdas can call this
            // without a throws clause.
            return bea.call("GET", "groups/" + groupId, null).getJSONObject("group");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Cy has the app and is in my phone's contacts, read and matched with accounts a moment ago, as any contact list does. */
    private void cyInMyContacts() throws Exception {
        // Taking the number modulo 10000 keeps four digits. For example, 5560105 gives 105, so Cy
        // signs up as "12125550105" and appears in contacts as "(212) 555-0105".
        int number = numbers.incrementAndGet() % 10000;
        OtherPhone.signUp(String.format("1212555%04d", number), "Cy", "Cole");
        // The test contacts provider is installed before Cy is added to it.
        TestContacts.install();
        TestContacts.add(RuntimeEnvironment.getApplication(), "Cy Cole", String.format("(212) 555-%04d", number));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Two background jobs are queued: one matches contacts with accounts and one builds the
        // searchable list. Neither is awaited on its own. Instead the poll waits for a Cy Cole
        // entity flagged as an app user.
        NetworkQueue.getInstance(RuntimeEnvironment.getApplication()).addJobInBackground(new SearchQuarafenAccountsInContacts());
        NetworkQueue.getInstance(RuntimeEnvironment.getApplication()).addJobInBackground(new GenerateSearchableContactsJob(true));
        Await.until("Cy found to have the app", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(SearchableEntity.class).equalTo("name", "Cy Cole").findAll().stream().anyMatch(SearchableEntity::isAppUser);
            }
        });
        try (Realm realm = Realm.getDefaultInstance()) {
            // The contacts update time is set to now inside a transaction, as Realm writes
            // require.
            realm.executeTransaction(r -> Global.setLastContactsUpdateTimestamp(System.currentTimeMillis(), r));
        }
    }

    /**
     * The members list's "Add people" row, Cy in the picker, its done button, and the app left before
     * the server answers; back on the screen once added.
     */
    private void pickCy(Activity screen, RecyclerView members, java.util.function.BooleanSupplier added) {
        // Child 1 of the members list is its "Add people" row.
        members.getChildAt(1).findViewById(R.id.container).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        AddGroupMembersActivity picker = open(AddGroupMembersActivity.class, started);
        // open appends each controller to opened, so the last one is the picker's.
        ActivityController<?> pickerScreen = opened.get(opened.size() - 1);
        RecyclerView contacts = picker.findViewById(R.id.contact_recyclerview);
        Await.until("Cy among my contacts", () -> rowWith(contacts, "Cy Cole") != null);
        rowWith(contacts, "Cy Cole").findViewById(R.id.container).performClick();
        // Done is clicked while the server holds its answer. The picker is then paused and
        // stopped, so the answer lands while the app is in the background.
        StubServer.holding(() -> {
            menuAction(picker, R.id.custom_action).performClick();
            return pickerScreen.pause().stop();
        });
        // Once its success message has been shown.
        Await.until("the picker done", () -> {
            // Each poll advances the looper by 200 ms, so the delayed finish after the success
            // message can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return picker.isFinishing();
        });
        // The picker's result is forwarded by hand to the screen that started it.
        shadowOf(screen).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Await.until("Cy added", added);
    }

    /** First names of the members still in the group. */
    private String activeMembers(String groupId) {
        StringBuilder names = new StringBuilder();
        JSONArray members = group(groupId).optJSONArray("group_members");
        for (int i = 0; i < members.length(); i++) {
            // Only members whose destroyed_at is null are counted. With Bea and Al active, the
            // result is "Bea Al ".
            if (members.optJSONObject(i).isNull("destroyed_at")) {
                names.append(members.optJSONObject(i).optJSONObject("user").optString("first_name")).append(' ');
            }
        }
        return names.toString();
    }

    /** The feed's "added you to a group" row, as the list binds it. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder feedRow(RecyclerView feed) {
        // An unchecked cast lets createViewHolder and bindViewHolder accept the adapter's holder
        // type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) feed.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // The row is found by view type in the adapter's data, not among drawn children, so it
            // is found even when scrolled out of view.
            if (adapter.getItemViewType(i) != 9) continue;
            // A fresh holder is created and bound for that position, the same way the list binds
            // the row.
            RecyclerView.ViewHolder row = adapter.createViewHolder(feed, 9);
            adapter.bindViewHolder(row, i);
            return row;
        }
        // Null when there is no adapter yet or no row of that type.
        return null;
    }

    /** The system's permission prompt the screen has opened since last looked, or null. */
    private static Intent permissionPrompt(Activity screen) {
        // Each call takes one started intent off the queue. Intents that are not permission
        // requests are dropped, so the next check starts clean.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) return started.intent;
        }
        return null;
    }

    /** The list's row that shows the text once the next frame is drawn. */
    private static View rowWith(RecyclerView list, String text) {
        // Advancing 20 ms lets pending layout and binding run, so the children reflect the latest
        // data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Only attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static View menuAction(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Returns the menu item's action view, the clickable view drawn in the toolbar.
        return toolbar.getMenu().findItem(itemId).getActionView();
    }

    private static void yes(FragmentActivity activity, String tag) {
        // Idling first lets the dialog fragment's show transaction commit, so the tag lookup finds
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
