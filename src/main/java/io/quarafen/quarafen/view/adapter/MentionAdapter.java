/*
 * Shows one list of mention suggestions: mention groups first, then chat group members, both drawn
 * with the same row layout. Member rows come from the Realm collection that the base adapter
 * watches, while groups come from a separate RealmResults set through updateMentionGroups.
 * getItemCount, getItemViewType and onBindViewHolder share one index scheme: positions below the
 * group count are groups, and the rest map to members after subtracting that count. Tapping a row
 * passes the bound group or member to the matching callback with a null error. The keyword and the
 * presence set only change how member rows look.
 */
package io.quarafen.quarafen.view.adapter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatMentionGroup;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.Set;

public class MentionAdapter extends RealmRecyclerViewAdapter<ChatGroupMember, MentionAdapter.ViewHolder> {
    private static final int ITEM_VIEW_TYPE_MEMBER = 0;
    private static final int ITEM_VIEW_TYPE_GROUP = 1;

    private FragmentActivity activity;
    private ResultCallback<ChatGroupMember, Exception> selectUserCallback;
    private ResultCallback<ChatMentionGroup, Exception> selectGroupCallback;
    private RealmResults<ChatMentionGroup> realmMentionGroups;
    private String keyword;
    private Set<String> presence;

    /**
     * Passing true as autoUpdate makes the base adapter follow changes in the member collection.
     * The group results set here later are not observed by this adapter.
     */
    public MentionAdapter(FragmentActivity activity, OrderedRealmCollection<ChatGroupMember> data, ResultCallback<ChatGroupMember, Exception> selectUserCallback, ResultCallback<ChatMentionGroup, Exception> selectGroupCallback) {
        super(activity, data, true);
        this.activity = activity;
        this.selectUserCallback = selectUserCallback;
        this.selectGroupCallback = selectGroupCallback;
    }

    /**
     * None of these three setters calls a notify method, so a new group list, keyword or presence
     * set shows up only when rows are next rebound, for example after the member collection
     * changes.
     */
    public void updateMentionGroups(RealmResults<ChatMentionGroup> realmMentionGroups) {
        this.realmMentionGroups = realmMentionGroups;
    }

    public void setKeyword(final String keyword) {
        this.keyword = keyword;
    }

    public void setPresence(Set<String> presence) {
        this.presence = presence;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves both view types. The bind step shows or hides the subtitle and avatar
        // to tell group rows from member rows.
        View view = null;
        view = LayoutInflater.from(activity).inflate(R.layout.listview_item_mention, parent, false);

        // Detaches the inflated view from any parent so the holder starts with a view that the
        // RecyclerView can attach itself.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE_GROUP) {
            // Guards against a group list that shrank or was cleared after the view type was
            // chosen. The row then keeps whatever it showed before.
            if (realmMentionGroups == null || position >= realmMentionGroups.size()) {
                return;
            }
            final ChatMentionGroup mentionGroup = realmMentionGroups.get(position);

            // Only the first row of the whole list hides its divider.
            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            SpannableStringBuilder groupName = new SpannableStringBuilder("@" + mentionGroup.getName());
            groupName.setSpan(new StyleSpan(Typeface.BOLD), 0, groupName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.fullname.setText(groupName);

            // The subtitle is the count, a singular or plural word, a bullet and the group's info
            // text. A count of 1 picks the lowercased person string; 0 or 3 pick the people
            // string, giving for example 3 followed by that word.
            StringBuilder info = new StringBuilder();
            info.append(String.valueOf(mentionGroup.getCount())).append(" ");

            if (mentionGroup.getCount() == 1) {
                info.append(activity.getString(R.string.person).toLowerCase());
            } else {
                info.append(activity.getString(R.string.people).toLowerCase());
            }

            info.append(" \u2022 ").append(mentionGroup.getInfoText());

            holder.subtitle.setText(info);
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.avatarPlaceholder.setVisibility(View.GONE);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group captured at bind time is passed on, with null as the error.
                    selectGroupCallback.done(mentionGroup, null);
                }
            });

        } else {
            // Members are listed after the mention groups
            int memberPosition = Math.max(0, position - getGroupSize());
            // Example: with 2 groups and 3 members, positions 2, 3 and 4 map to members 0, 1 and
            // 2. Math.max keeps the index from going negative.
            if (getData() == null || memberPosition >= getData().size()) {
                return;
            }

            final ChatGroupMember item = getData().get(memberPosition);

            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            SpannableStringBuilder userName = new SpannableStringBuilder(item.getFullname());

            // Bold the part of the name that matches the typed keyword
            if (TextUtils.safeNullCheck(keyword)) {
                // The match ignores case and bolds only the first occurrence. For the name "Anna
                // Lee" and keyword "lee", start is 5 and characters 5 to 8 become bold.
                int start = userName.toString().toLowerCase().indexOf(keyword.toLowerCase());
                if (start >= 0) {
                    userName.setSpan(new StyleSpan(Typeface.BOLD), start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            holder.fullname.setText(userName);
            holder.subtitle.setVisibility(View.GONE);

            // Member rows show the avatar placeholder; group rows hide it above.
            holder.avatar.configureUser(item.getFullname(), item.isAppUser(), item.getAvatarUrl());
            holder.avatarPlaceholder.setVisibility(View.VISIBLE);

            // presenceStatus is null when the layout has no presence_status view. Otherwise, a
            // user id found in the presence set gets the active disc, and anything else, including
            // a null set, gets the inactive one.
            if (holder.presenceStatus != null) {
                if (presence != null && presence.contains(item.getUserId())) {
                    holder.presenceStatus.setBackgroundResource(R.drawable.disc_active_status);
                } else {
                    holder.presenceStatus.setBackgroundResource(R.drawable.disc_inactive_status);
                }
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectUserCallback.done(item, null);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the group count are groups. Once the group list is null, every position
        // is a member.
        if (realmMentionGroups != null && position < realmMentionGroups.size()) {
            return ITEM_VIEW_TYPE_GROUP;
        }
        return ITEM_VIEW_TYPE_MEMBER;
    }

    @Override
    public int getItemCount() {
        // Example: 3 members and 2 groups give 5 rows.
        return super.getItemCount() + getGroupSize();
    }

    private int getGroupSize() {
        // A null or empty group list counts as zero, so counts and offsets need no null checks of
        // their own.
        if (realmMentionGroups == null || realmMentionGroups.size() <= 0) {
            return 0;
        }
        return realmMentionGroups.size();
    }

    /**
     * Holds the row's views, looked up once by id. The bind code reuses them for both group and
     * member rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public View divider;
        public View presenceStatus;
        public View avatarPlaceholder;
        public TextView fullname;
        public TextView subtitle;
        public FullAvatar avatar;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            divider = itemView.findViewById(R.id.divider);
            presenceStatus = itemView.findViewById(R.id.presence_status);
            avatarPlaceholder = itemView.findViewById(R.id.avatar_placeholder);
            avatar = itemView.findViewById(R.id.avatar);
            fullname = itemView.findViewById(R.id.name);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }
}
