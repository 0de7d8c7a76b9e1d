/*
 * Checks that a group one person makes with another shows up on the groups tab of the home screen,
 * and that tearing the home screen down writes no IllegalStateException to standard error. The
 * group is made first, then the home screen opens, the groups tab is clicked, and the
 * GroupsFragment is found among the attached fragments. The test then waits until that fragment's
 * list draws the group's name. Standard error is captured only around the teardown and restored
 * afterwards.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fasterxml.jackson.databind.JsonNode;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.customview.ReactionView;
import io.quarafen.quarafen.view.fragment.GroupsFragment;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.phoenixframework.channels.Channel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The groups tab lists the groups I am in. */
public class GroupsTabTest extends ChatScreens {

    /** The groups tab lists the named groups someone made with me; the home screen closes cleanly. */
    @Test
    public void groupsTabListsMyGroups() throws Exception {
        // Two other accounts; the first makes the group with the second as member.
        OtherPhone[] people = twoPeople();
        newGroup(people[0], "NamedGroup", "Book club", people[1].userId);

        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Clicking the tab brings the groups page in among the screen's fragments.
        home.findViewById(R.id.tab_groups).performClick();
        View groups = null;
        for (androidx.fragment.app.Fragment page : home.getSupportFragmentManager().getFragments()) {
            // Keeps the last GroupsFragment found; if there is none, groups stays null and the
            // lookup below throws.
            if (page instanceof GroupsFragment) groups = page.getView();
        }
        View list = groups.findViewById(R.id.group_recyclerview);
        // The list may draw before the group has arrived, so the test waits until it shows the
        // name.
        Await.until("the group on the groups tab", () -> drawnWith(list, "Book club"));

        // Closing the home screen: the messages tab removes its nested list without a state-loss error.
        java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        // Autoflush is on, so every line written during teardown is in the buffer by the time it
        // is checked.
        System.setErr(new java.io.PrintStream(errors, true));
        try {
            // Takes the home screen from the inherited list of opened screens and runs it through
            // pause, stop and destroy.
            opened.remove(0).pause().stop().destroy();
        } finally {
            // Restored in the finally block even if teardown throws, so later output goes to the
            // real stream.
            System.setErr(err);
        }
        // The captured text is the failure message, so a failing run shows what was printed.
        assertFalse(errors.toString(), errors.toString().contains("IllegalStateException"));
    }
}
