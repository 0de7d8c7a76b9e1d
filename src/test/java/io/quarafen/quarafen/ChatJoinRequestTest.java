/*
 * Creates a named group on the server whose members are me and a contact known only by name and
 * phone number, loads that group into Realm on this device, then opens the chat. The test follows
 * the join banner, which must mention the contact, through its confirmation dialog until the
 * banner's sent state is visible.
 */
package io.quarafen.quarafen;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Asking members without the app to join. */
public class ChatJoinRequestTest extends ChatScreens {

    /** The chat's banner names a member without the app; I confirm and the server sends them the request. */
    @Test
    public void askMemberWithoutTheAppToJoin() throws Exception {
        OtherPhone[] people = twoPeople();
        // A number that differs between runs: for example nanoTime % 10,000,000 = 42 pads to
        // "0000042", giving "15550000042".
        String phone = "1555" + String.format("%07d", System.nanoTime() % 10000000);
        // The contact has user attributes and a contact method but no user_id, unlike the member
        // listed by id.
        JSONObject cy = new JSONObject().put("user_attributes", new JSONObject().put("first_name", "Cy").put("last_name", "Dunn")
                .put("primary_contact_method_attributes", new JSONObject().put("country_code", "US").put("phone_number", phone)));
        // The other phone creates the group, so the server holds it before this device asks for
        // it.
        JSONObject group = people[0].call("POST", "groups", new JSONObject().put("group", new JSONObject().put("type", "NamedGroup")
                .put("name", "Hikers").put("group_members_attributes", new JSONArray().put(new JSONObject().put("user_id", people[1].userId)).put(cy))))
                .getJSONObject("group");

        // The group is known on this phone already, as when opened from the groups tab.
        String groupId = group.getString("id");
        // The wait below polls Realm until the group is stored, opening and closing its own Realm
        // instance on each poll.
        Api.getChatGroup(groupId, RuntimeEnvironment.getApplication());
        Await.until("the group on this phone", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return ChatGroup.findById(groupId, realm) != null;
            }
        });
        ChatActivity chat = openChat(groupId, null);
        View banner = chat.findViewById(R.id.join_banner);
        TextView message = chat.findViewById(R.id.join_banner_message);
        // The banner must be visible and its message must name Cy before its button is tapped.
        Await.until("the join banner", () -> banner.getVisibility() == View.VISIBLE && message.getText().toString().contains("Cy"));
        chat.findViewById(R.id.join_banner_action_button).performClick();
        // Both the fragment and its built Dialog are required before the positive button can be
        // reached.
        Await.until("the confirmation", () -> dialog(chat, "requestToJoinWarningDialog") != null && dialog(chat, "requestToJoinWarningDialog").getDialog() != null);
        ((AlertDialog) dialog(chat, "requestToJoinWarningDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View sent = chat.findViewById(R.id.join_banner_action_button_disabled_sent);
        // The disabled sent button becoming visible is the only check that the request went out.
        Await.until("the request sent", () -> sent.getVisibility() == View.VISIBLE);
    }
}
