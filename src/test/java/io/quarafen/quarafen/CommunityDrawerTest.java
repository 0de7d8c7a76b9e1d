/*
 * Walks a community's drawer row through each of its tabs and checks the fragment each one puts in
 * community_container. It then checks that the create button's three choices start their creator
 * screens, and that the messages tab brings back the tab pager. The app's user owns the community,
 * and the test waits until the app has stored it as joined. Each pass opens the drawer from the
 * page then on screen, finds the community's row by name and taps either the row or one tab. After
 * the creator checks, the messages list must again sit inside the viewpager.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.view.activity.CreateCommunityActivity;
import io.quarafen.quarafen.view.activity.CreateEventActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.PostCreateActivity;
import io.quarafen.quarafen.view.fragment.CommunityEventsFragment;
import io.quarafen.quarafen.view.fragment.CommunityMembersFragment;
import io.quarafen.quarafen.view.fragment.CommunitySettingFragment;
import io.quarafen.quarafen.view.fragment.HomeFeedFragment;
import io.quarafen.quarafen.view.fragment.MainMessagesFragment;
import io.quarafen.quarafen.view.fragment.MessagesFragment;
import io.quarafen.quarafen.view.fragment.PostsListFragment;
import io.realm.Realm;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The main screen's drawer of communities and its create button. */
public class CommunityDrawerTest extends ChatScreens {

    /** Each tab of a community in the drawer shows its page; the create button opens each creator. */
    @Test
    public void drawerShowsACommunitysPagesAndCreateOpensEachCreator() throws Exception {
        // Only the second account of the pair is used; it creates and owns the community.
        OtherPhone me = twoPeople()[1];
        String communityId = UUID.randomUUID().toString();
        String name = "Garden Club " + communityId.substring(0, 4);
        me.call("PUT", "communities/" + communityId, new JSONObject().put("community", new JSONObject().put("name", name)));
        // The community is fetched and awaited as joined before the home screen opens.
        Api.getCommunity(communityId, RuntimeEnvironment.getApplication());
        Await.until("the community stored", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                Community community = Community.findById(communityId, realm);
                return community != null && community.isJoined();
            }
        });

        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        RecyclerView menu = home.findViewById(R.id.main_menu);
        // tabs and pages are parallel: tab i is expected to show the fragment class at pages[i].
        int[] tabs = {R.id.group_posts_content, R.id.group_events_content, R.id.group_message_content,
                R.id.group_members_content, R.id.group_settings_content};
        Class<?>[] pages = {PostsListFragment.class, CommunityEventsFragment.class, MainMessagesFragment.class,
                CommunityMembersFragment.class, CommunitySettingFragment.class};
        // The extra pass at i = -1 taps the row itself, which is expected to show the posts page,
        // the same as pages[0].
        for (int i = -1; i < tabs.length; i++) {
            // The menu icon of the page on screen opens the drawer.
            Fragment shown = i < 0 ? home.getSupportFragmentManager().getFragments().stream()
                    .filter(HomeFeedFragment.class::isInstance).findFirst().get() : shownPage(home);
            // A page with a group-name icon in its toolbar is opened from that icon; otherwise the
            // menu icon is used.
            View icon = shown.getView().findViewById(R.id.toolbar_group_name_icon);
            (icon != null ? icon : shown.getView().findViewById(R.id.toolbar_icon_menu)).performClick();
            // 50 ms on the main looper lets the drawer open before its rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The community's row (after home): a tap opens its posts, then its tabs show.
            int position = 3;
            while (!shows(menu.findViewHolderForAdapterPosition(position).itemView, name)) position++;
            // Rows are scanned upward from position 3 until the one showing this run's community
            // name is found.
            View row = menu.findViewHolderForAdapterPosition(position).itemView;
            (i < 0 ? row : row.findViewById(tabs[i])).performClick();
            // Running the looper commits the fragment change before the shown page is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[Math.max(i, 0)], shownPage(home).getClass());
        }
        // While a community page is shown, the tabs' viewpager is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.viewpager).getVisibility());

        // creators and choices are parallel: choice i must start the activity class at
        // creators[i].
        Class<?>[] creators = {CreateEventActivity.class, PostCreateActivity.class, CreateCommunityActivity.class};
        int[] choices = {R.id.create_type_event, R.id.create_type_pos, R.id.create_type_space};
        for (int i = 0; i < choices.length; i++) {
            // The create sheet is reopened for each choice; the looper is run so the "create_type"
            // fragment exists.
            home.findViewById(R.id.tab_create).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            home.getSupportFragmentManager().findFragmentByTag("create_type").getView().findViewById(choices[i]).performClick();
            // Taking the next started activity uses it up, so each pass checks only the screen its
            // own choice started.
            Intent started = shadowOf(home).getNextStartedActivity();
            // A post goes to the community on screen.
            if (i == 1) assertEquals(communityId, started.getStringExtra("communityId"));
            // The started screen is checked by class name, whichever choice started it.
            assertEquals(creators[i].getName(), started.getComponent().getClassName());
        }

        // Back on the tabs, the messages tab has its own list again.
        home.findViewById(R.id.tab_messages).performClick();
        // After the tap, the viewpager must be visible again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewpager).getVisibility());
        // The list must be inside the viewpager: its parents are walked up until the pager is
        // reached, and reaching null means it is not there.
        Fragment list = home.getSupportFragmentManager().getFragments().stream().filter(MessagesFragment.class::isInstance).findFirst().get();
        android.view.ViewParent in = list.getView().getParent();
        while (in != null && in != home.findViewById(R.id.viewpager)) in = in.getParent();
        assertNotNull("the messages list is in the tabs' pager", in);
    }

    /**
     * Returns whatever fragment is in community_container, or null if none is there.
     */
    private static Fragment shownPage(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.community_container);
    }
}
