/*
 * Shows the members of one group chat in a RecyclerView backed by a live Realm collection. The
 * member rows can be surrounded by an optional fixed header, an optional clickable second header
 * and an optional footer. getItemViewType maps each adapter position to one of four row kinds, and
 * onCreateViewHolder returns the stored header or footer view or inflates a member row.
 * onBindViewHolder fills member rows after subtracting the header count from the position. Tapping
 * a member opens their profile, long-pressing can open a bottom sheet of member actions, and
 * members without the app get a join-request button whose look follows their ask-to-join status.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.bottomsheet.GroupMemberActionsBottomSheet;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class GroupMemberAdapter extends RealmRecyclerViewAdapter<ChatGroupMember, GroupMemberAdapter.ViewHolder> {

    /**
     * These are the row kinds returned by getItemViewType: position 0 is taken as the header,
     * position 1 as the additional header when one is set, and the last position as the footer
     * when one is set.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ADDITIONAL_HEADER = 1;
    private static final int ITEM_VIEW_TYPE_ITEM = 2;
    private static final int ITEM_VIEW_TYPE_FOOTER = 3;
    private FragmentActivity activity;
    private String groupId;
    /**
     * The header, additional header and footer are single view instances, reused for their rows
     * rather than inflated per row.
     */
    private View header;
    private View additionalHeader;
    private View.OnClickListener additionalHeaderClickListener;
    private View footer;
    /**
     * When false, no member row gets a long-click action, whatever member it shows.
     */
    private boolean canDelete;
    /**
     * Receives the outcome reported by the member-actions bottom sheet; may be null, in which case
     * results are dropped.
     */
    private DoneCallback<Exception> deletingMemberCallback;

    public GroupMemberAdapter(final FragmentActivity activity, final OrderedRealmCollection<ChatGroupMember> users, String groupId, View header, boolean canDelete,
                              DoneCallback<Exception> deletingMemberCallback) {
        // The true flag lets the Realm adapter refresh itself when the member collection changes,
        // so a member's new ask-to-join status is rebound without manual notify calls.
        super(activity, users, true);
        this.activity = activity;
        this.groupId = groupId;
        this.header = header;
        this.canDelete = canDelete;
        this.deletingMemberCallback = deletingMemberCallback;
    }

    /**
     * Adds a clickable header shown right after the main header.
     */
    public void addHeader(View header, View.OnClickListener clickListener) {
        // This only stores the view; getItemCount and getItemViewType read the field, so the list
        // must be refreshed if this is called after rows are shown.
        this.additionalHeader = header;
        this.additionalHeaderClickListener = clickListener;
    }

    public void addFooter(View footer) {
        this.footer = footer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                // Android refuses to attach a view that already has a parent, so the stored header
                // is detached from whatever held it before being handed to a new holder.
                if (this.header != null && this.header.getParent() != null) {
                    ((ViewGroup)header.getParent()).removeView(this.header);
                }

                return new ViewHolder(this.header);
            case ITEM_VIEW_TYPE_ADDITIONAL_HEADER:
                if (this.additionalHeader != null && this.additionalHeader.getParent() != null) {
                    ((ViewGroup)this.additionalHeader.getParent()).removeView(this.additionalHeader);
                }
                return new ViewHolder(this.additionalHeader);
            case ITEM_VIEW_TYPE_FOOTER:
                if (this.footer != null && this.footer.getParent() != null) {
                    ((ViewGroup)this.footer.getParent()).removeView(this.footer);
                }

                return new ViewHolder(this.footer);
            case ITEM_VIEW_TYPE_ITEM:
            default:
                View v = LayoutInflater.from(activity)
                        .inflate(R.layout.listview_item_connection, parent, false);

                if (v.getParent() != null) {
                    ((ViewGroup)v.getParent()).removeView(v);
                }

                return new ViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Header and footer views carry their own content, so binding only touches the additional
        // header and member rows.
        if (!isHeader(position) && !isFooter(position)) {

            if (isAdditionalHeader(position)) {

                holder.container.setOnClickListener(additionalHeaderClickListener);
                return;
            }

            // Member rows start after the headers; for example, with both headers set, position 2
            // reads data index 0.
            final int pos = position - getHeadersCount();
            final ChatGroupMember member = getData().get(pos);

            holder.fullname.setText(member.getFullname());

            // Hide subtitle by default
            holder.subtitle.setVisibility(View.GONE);

            // Configure avatar
            holder.avatar.configureUser(member.getFullname(), member.isAppUser(), member.getAvatarUrl());

            // Listeners are reassigned on every bind because holders are recycled and would
            // otherwise keep the previously captured member.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.startUsing(activity, member.getUserId());
                }
            });

            if (!member.isMe() && canDelete) {
                holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        GroupMemberActionsBottomSheet.newInstance(groupId, member.getUserId(), member.getFullname(), new DoneCallback<Exception>() {
                            @Override
                            public void done(Exception exception) {
                                // The bottom sheet result is forwarded only when an adapter-level
                                // callback was supplied.
                                if (deletingMemberCallback != null) {
                                    deletingMemberCallback.done(exception);
                                }
                            }
                        })
                                .show(activity.getSupportFragmentManager(), "group_member_actions");

                        return true;
                    }
                });
            } else {
                // A recycled holder could still carry a long-click listener set for a deletable
                // member, so it is cleared here.
                holder.container.setOnLongClickListener(null);
            }


            /**
             * Nb : ask to join section
             */
            if (member.isAppUser()) {
                // User is already an app user. Hide group join placeholder
                holder.joinPlaceholder.setVisibility(View.GONE);
            } else {
                // Show subtitle
                holder.subtitle.setText(String.format(activity.getString(R.string.user_does_not_have_quarafen), member.getShortName()));
                holder.subtitle.setTextColor(ContextCompat.getColor(activity, R.color.textColorDisabled));
                holder.subtitle.setVisibility(View.VISIBLE);

                // Show join placeholder
                holder.joinPlaceholder.setVisibility(View.VISIBLE);

                // Configure button according to the ask to join status
                switch (member.getAskToJoinStatus()) {
                    // Statuses 0 and 3 give an active join button, status 1 shows the disabled
                    // label with a spinner, and status 2 shows the disabled label alone; a value
                    // with no case leaves the join views as they were.
                    case 0:
                    case 3:
                        // Join button is ENABLED
                        this.enableJoinButton(true, holder);
                        // Join button is clickable
                        holder.joinButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Join button is disabled
                                enableJoinButton(false, holder);

                                // Display loading
                                holder.joinButtonDisabled.setText("");
                                // The spinner appears at once on tap; the row's later look comes
                                // from the status stored on the member when it is next bound.
                                holder.joinLoading.setVisibility(View.VISIBLE);

                                // Perform API CALL
                                Api.requestGroupMembersToJoin(groupId, new String[]{ member.getMemberId() }, activity.getApplicationContext());
                            }
                        });
                        break;

                    case 1:
                        // Join button is DISABLED
                        this.enableJoinButton(false, holder);

                        // Display loading
                        holder.joinButtonDisabled.setText("");
                        // Clearing the text must follow enableJoinButton(false), which sets the
                        // asked label, so that only the spinner shows.
                        holder.joinLoading.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        // Join button is DISABLED
                        this.enableJoinButton(false, holder);
                        break;
                }
            }

        }
    }

    /**
     * Switches between the active button and the disabled label and always hides the spinner and
     * the sent marker. The inactive button is made INVISIBLE rather than GONE so it keeps its
     * space in the layout.
     */
    private void enableJoinButton(boolean enabled, ViewHolder holder) {
        if (enabled) {
            holder.joinButton.setVisibility(View.VISIBLE);
            holder.joinButtonDisabled.setVisibility(View.GONE);
            holder.joinLoading.setVisibility(View.GONE);
            holder.joinSent.setVisibility(View.GONE);
        } else {
            holder.joinButton.setVisibility(View.INVISIBLE);
            holder.joinButtonDisabled.setVisibility(View.VISIBLE);
            holder.joinLoading.setVisibility(View.GONE);
            holder.joinSent.setVisibility(View.GONE);
            holder.joinButtonDisabled.setText(R.string.group_join_asked);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int getItemCount() {
        // For example, a header, an additional header, a footer and 3 members give 6 rows: 0
        // header, 1 additional header, 2 to 4 members, 5 footer.
        return super.getItemCount() + getHeadersCount() + getFootersCount();
    }

    private int getHeadersCount() {
        int headersCount = 0;
        if(header != null){
            headersCount++;
        }
        if(additionalHeader != null) {
            headersCount++;
        }
        return headersCount;
    }

    private int getFootersCount() {
        if(footer != null){
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The header test runs first, so in a list of a single row, position 0 is reported as the
        // header.
        if (isHeader(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        else if (isAdditionalHeader(position)) {
            return ITEM_VIEW_TYPE_ADDITIONAL_HEADER;
        }
        else if (isFooter(position)) {
            return ITEM_VIEW_TYPE_FOOTER;
        }
        return ITEM_VIEW_TYPE_ITEM;
    }

    private boolean isAdditionalHeader(int position) {
        return additionalHeader != null && position == 1;
    }

    private boolean isFooter(int position) {
        // Because this is based on getItemCount, the footer always takes the final position after
        // all member rows.
        return footer != null && position == getItemCount() - 1;
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public FullAvatar avatar;
        public TextView fullname;
        public TextView subtitle;
        public TextView joinButton;
        public TextView joinButtonDisabled;
        public View joinLoading;
        public View joinSent;
        public View joinPlaceholder;

        /**
         * The same holder class wraps header, footer and member views, so any id missing from a
         * given view leaves that field null. Only member rows and the additional header's
         * container are read in onBindViewHolder.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.container);
            this.avatar = itemView.findViewById(R.id.avatar);
            this.fullname = itemView.findViewById(R.id.name);
            this.subtitle = itemView.findViewById(R.id.subtitle);
            this.joinButton = itemView.findViewById(R.id.join_button);
            this.joinButtonDisabled = itemView.findViewById(R.id.join_disabled);
            this.joinLoading = itemView.findViewById(R.id.join_disabled_loading);
            this.joinSent = itemView.findViewById(R.id.join_disabled_sent);

            this.joinPlaceholder = itemView.findViewById(R.id.join_placeholder);
        }
    }
}
