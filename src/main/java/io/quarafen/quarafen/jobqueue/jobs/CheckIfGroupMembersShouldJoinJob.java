/*
 * After a two-second pause, looks up a chat group. If the group has named members who are not app
 * users and whose ask-to-join status is 0, it builds the texts of a join prompt and posts them as
 * a MembersShouldJoin event. The prompt covers members with status 0 or 3 and names one member,
 * two members, or one member plus a count of others. retrieveIds chooses what the event carries:
 * phone numbers if every such member matches a device contact, otherwise member ids. It also sets
 * actionType to match. Any exception ends the job with no event, and the job is never retried.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.database.Cursor;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.MembersShouldJoin;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.ContactListFragment;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class CheckIfGroupMembersShouldJoinJob extends Job {

    private String groupId;
    /**
     * API_JOIN means the event carries member ids and SMS_JOIN means phone numbers. retrieveIds sets it before
     * the event is built.
     */
    private int actionType = MembersShouldJoin.API_JOIN;

    public CheckIfGroupMembersShouldJoinJob(String groupId) {
        super(new Params(Priority.MID));
        this.groupId = groupId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // The sleep blocks the consumer thread running this job for two seconds before the group
        // is read.
        Thread.sleep(2000);

        Realm realm = Realm.getDefaultInstance();
        try {
            ChatGroup group = ChatGroup.findById(groupId, realm);
            // Groups of type "Event" and groups with no member list get no prompt.
            if (group == null || group.getMembers() == null || "Event".equals(group.getType())) {
                return;
            }

            // Check non app users of the group
            String[] fields = new String[]{"updatedAt", "firstname"};
            // Members are ordered by updatedAt, newest first, with ties broken by first name A to
            // Z. Any names shown come from the front of this order.
            Sort[] sorts = new Sort[]{Sort.DESCENDING, Sort.ASCENDING};
            RealmResults<ChatGroupMember> members = group.getMembers().where()
                    .equalTo("appUser", false)
                    .equalTo("askToJoinStatus", 0)
                    .beginGroup()
                    .isNotNull("firstname")
                    .or()
                    .isNotNull("lastname")
                    .endGroup()
                    .findAllSorted(fields, sorts);
            // No event is posted unless at least one named non-app member has status 0. A group
            // whose only candidates have status 3 therefore gets no prompt.
            if (members == null || members.size() == 0) {
                return;
            }

            // More than 0 members found: show message to user

            // Retrieve not-app-user members with ask-to-join status 0 or 3 that have a name
            RealmResults<ChatGroupMember> askingToJoin = group.getMembers().where()
                    .equalTo("appUser", false)
                    .beginGroup()
                    .equalTo("askToJoinStatus", 0)
                    .or()
                    .equalTo("askToJoinStatus", 3)
                    .endGroup()
                    .beginGroup()
                    .isNotNull("firstname")
                    .or()
                    .isNotNull("lastname")
                    .endGroup()
                    .findAllSorted(fields, sorts);

            String peopleNames;
            String buttonText;
            String peopleText;
            // Every status-0 member found above also matches this wider query, so askingToJoin has
            // at least one entry here and get(0) is valid.
            if (askingToJoin.size() == 1) {
                peopleNames = askingToJoin.get(0).getShortName();
                buttonText = getApplicationContext().getString(R.string.group_join_button_singular);
                peopleText = askingToJoin.get(0).getShortName();
            }
            else {
                buttonText = String.format(getApplicationContext().getString(R.string.group_join_button_plural), askingToJoin.size());
                // getQuantityString picks the plural form for the count and formats the count into
                // it. The result is then lower-cased.
                peopleText = getApplicationContext().getResources().getQuantityString(R.plurals.numberOfPeople, askingToJoin.size(), askingToJoin.size()).toLowerCase();
                if (askingToJoin.size() == 2) {
                    peopleNames = askingToJoin.get(0).getShortName() + " " + getApplicationContext().getString(R.string.and) + " " + askingToJoin.get(1).getShortName();
                }
                else {
                    // With 4 members this gives the first short name followed by and_n_others
                    // formatted with 3.
                    peopleNames = askingToJoin.get(0).getShortName() + " " + String.format(getApplicationContext().getString(R.string.and_n_others), askingToJoin.size() - 1);
                }
            }

            String friendlyMsg;
            if (askingToJoin.size() == 1) {
                friendlyMsg = String.format(getApplicationContext().getString(R.string.group_join_text_singular), peopleNames);
            }
            else {
                friendlyMsg = String.format(getApplicationContext().getString(R.string.group_join_text_plural), peopleNames);
            }

            // Must run before the event is built, because it sets actionType.
            String[] ids = retrieveIds(askingToJoin);

            // Post "should join" event
            EventBus.getDefault().post(new MembersShouldJoin(groupId, friendlyMsg, buttonText, peopleText, actionType, ids));
        }
        catch (Exception ignored) {
        }
        finally {
            // Runs on the early returns as well as after posting.
            realm.close();
        }
    }

    /**
     * Collects the member ids and the set of their phone hashes, then scans device phone contacts.
     * Each contact number is formatted for the server and hashed. A hash still in the set is
     * removed and its number kept, so a member whose number is saved twice is counted once. For
     * example, 3 members with 2 matched contacts end with count 2, so the ids are returned with
     * API_JOIN.
     */
    private String[] retrieveIds(RealmResults<ChatGroupMember> members) {
        // Retrieve ids and set action type
        String[] ids;

        // Add all ids
        Set<String> hashes = new HashSet<>(members.size());
        ids = new String[members.size()];
        for (int i=0; i<members.size(); i++) {
            ids[i] = members.get(i).getMemberId();
            // If two members share a phone hash, the set holds fewer hashes than there are
            // members. count can then never reach members.size(), and the ids are used.
            hashes.add(members.get(i).getPhoneHash());
        }

        // Check phone numbers on local storage
        List<String> numbersList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query(
                    ContactListFragment.ContactsQuery.CONTENT_URI,
                    ContactListFragment.ContactsQuery.PROJECTION,
                    "display_name<>'' AND in_visible_group=1 AND mimetype='vnd.android.cursor.item/phone_v2'",
                    null,
                    null);

            if (cursor != null) {
                cursor.moveToPosition(-1);
                int count = 0;
                while (cursor.moveToNext()) {
                    // Stops reading contacts once one number per member has been collected.
                    if (count >= members.size()) {
                        break;
                    }

                    // Hash number and check if it's in group (if it is, the contact exists on saved num of this device)
                    String number = cursor.getString(ContactListFragment.ContactsQuery.DATA_VALUE);
                    number = TextUtils.formatPhoneNumberForServer(number);
                    String hash = TextUtils.hash(number);
                    if (hash != null && hashes.contains(hash)) {
                        hashes.remove(hash);
                        numbersList.add(number);
                        count++;
                    }
                }

                // SMS_JOIN is chosen only when every member matched a device contact. The returned
                // numbers follow contact order, not member order.
                if (count == members.size()) {
                    // All members exist locally
                    actionType = MembersShouldJoin.SMS_JOIN;

                    // Return the phone numbers as a simple array
                    return numbersList.toArray(new String[numbersList.size()]);
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached on a null cursor, on any exception while reading, or on a partial match.
        actionType = MembersShouldJoin.API_JOIN;
        return ids;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
