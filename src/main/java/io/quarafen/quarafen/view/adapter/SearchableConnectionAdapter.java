/*
 * Shows a search result list that can put chat groups above Realm-backed contacts, each block
 * under its own section title, and highlights the search text in names and subtitles. When the
 * group list is non-empty, positions run: 0 is the groups title, 1..n are groups, n+1 is the
 * contacts title, and n+2 onward are contacts. getItemViewType, getItemCount and onBindViewHolder
 * all rely on this layout. Group taps go to the IDClickListener. Taps on messageable contacts go
 * to the UserClickListener as a User built from the entity.
 */
package io.quarafen.quarafen.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.UserClickListener;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

/**
 * View types are the section title, group and contact constants below; section titles use their
 * own layout, and groups and contacts share one.
 */
public class SearchableConnectionAdapter extends RealmRecyclerViewAdapter<SearchableEntity, SearchableConnectionAdapter.ViewHolder> {
    public static final int TYPE_SECTION_TITLE = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_CONTACT = 2;

    private FragmentActivity activity;
    private UserClickListener contactClickListener;
    private IDClickListener groupClickListener;
    private List<ChatGroup> groups;
    private String searchText;
    private String communityId;

    public SearchableConnectionAdapter(FragmentActivity activity, OrderedRealmCollection<SearchableEntity> data, String communityId, UserClickListener contactClickListener,
                                       IDClickListener groupClickListener) {
        // Passing true turns on Realm auto-update, so changes to the live collection refresh the
        // list without calls from outside.
        super(activity, data, true);
        this.activity = activity;
        this.contactClickListener = contactClickListener;
        this.groupClickListener = groupClickListener;
        this.communityId = communityId;
    }

    /**
     * Stores the text only and does not notify, so the new highlighting appears only as rows are
     * bound again.
     */
    public void updateSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * A null or empty list removes both section titles and the group rows, and positions then map
     * directly onto the Realm data.
     */
    public void updateGroups(List<ChatGroup> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (groups != null && groups.size() > 0) {
            // With 3 groups, positions 0 and 4 are titles, 1 to 3 are groups, and anything from 5
            // falls through to contact.
            if (position == 0 || position == this.groups.size() + 1) {
                return TYPE_SECTION_TITLE;
            } else if (position <= groups.size()) {
                return TYPE_GROUP;
            }
        }
        return TYPE_CONTACT;
    }

    @Override
    public int getItemCount() {
        if (groups != null && groups.size() > 0) {
            // The two extra rows are the groups and contacts section titles.
            return groups.size() + super.getItemCount() + 2;
        }
        return super.getItemCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_SECTION_TITLE) {
            view = LayoutInflater.from(activity).inflate(R.layout.listview_item_connection_section,
                    parent, false);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.listview_item_connection, parent, false);
        }

        // Detaches the inflated view if it somehow has a parent, since a RecyclerView item view
        // must not be attached elsewhere.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        int pos = position;
        if (groups != null && groups.size() > 0) {
            final int itemViewType = getItemViewType(pos);
            if (itemViewType == TYPE_SECTION_TITLE) {
                // The first title carries no divider; the contacts title shows one to separate it
                // from the groups above.
                if (pos == 0) {
                    holder.name.setText(R.string.groups);
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.name.setText(R.string.contacts);
                    holder.divider.setVisibility(View.VISIBLE);
                }
                return;
            } else if (itemViewType == TYPE_GROUP) {
                // Subtract one because the groups title takes position 0.
                final ChatGroup group = groups.get(pos - 1);
                holder.name.setText(TextUtils.boldifyMatchedText(group.getName(), searchText, Color.BLACK));
                holder.avatar.configureGroup(group.getImageUrl());
                // The subtitle shows the group's matched name, highlighted with the current search
                // text.
                holder.subtitle.setText(TextUtils.boldifyMatchedText(group.getTempMatchedName(), searchText, Color.BLACK));
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (groupClickListener != null)
                            groupClickListener.onClick(v, group.getId(), holder.getAdapterPosition());
                    }
                });
                return;
            }

            // Converts a list position to a data index by removing the groups and both titles;
            // with 3 groups, position 5 becomes index 0.
            pos -= groups.size() + 2;
            pos = pos < 0 ? 0 : pos;
        }

        if (getData() != null) {
            final SearchableEntity connection = getData().get(pos);

            String fullname = TextUtils.getFullname(connection.getFirstname(), connection.getLastname());
            // A usable full name gives a highlighted name and avatar; otherwise the row falls back
            // to the formatted contact method with a fixed blue profile icon. If neither exists,
            // name and avatar keep whatever the recycled holder last showed.
            if (TextUtils.safeNullCheck(fullname)) {
                holder.name.setText(TextUtils.boldifyMatchedText(fullname, searchText, Color.BLACK));
                holder.avatar.configureUser(fullname, connection.isAppUser(), connection.getPhotoUrl());
            } else if (connection.getContactMethod() != null) {
                holder.name.setText(connection.getContactMethod().getFormattedValue(true));
                holder.avatar.configureUser("", connection.isAppUser(), null);
                holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
                holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
            }

            if (TextUtils.safeNullCheck(connection.getFormattedSubtitle())) {
                holder.subtitle.setText(TextUtils.boldifyMatchedText(connection.getFormattedSubtitle(), searchText, Color.BLACK));
            } else {
                holder.subtitle.setText("");
            }

            // This runs after the subtitle above and replaces it with the username for verified
            // app users of type CONTACTS.
            if (connection.getContactMethod() != null && connection.getType() == SearchableEntity.CONTACTS &&
                    connection.getContactMethod().isVerified() && connection.isAppUser()) {
                holder.quarafenLogo.setVisibility(View.VISIBLE);
                holder.subtitle.setText(connection.getContactMethod().getQuarafenUsername());
            } else {
                holder.quarafenLogo.setVisibility(View.GONE);
            }

            if (TextUtils.safeNullCheck(communityId)) {
                holder.joinPlaceholder.setVisibility(View.GONE);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entities that are not messageable open a dialog instead of reaching the
                    // listener.
                    if (connection.isMessageable()) {
                        if (contactClickListener != null) {
                            User user = new User();
                            user.setFirstname(connection.getFirstname());
                            user.setLastname(connection.getLastname());
                            // The user is identified by the first source that applies: the
                            // community member id for community entities, then the contact
                            // method's user id. If neither applies, the contact method itself
                            // becomes the primary contact method, with unmanage() applied first.
                            if(TextUtils.safeNullCheck(connection.getCommunityId())) {
                                user.setId(connection.getCommunityMemberId());
                            } else if(connection.getContactMethod() != null && TextUtils.safeNullCheck(connection.getContactMethod().getUserId())) {
                                user.setId(connection.getContactMethod().getUserId());
                            } else if (connection.getContactMethod() != null) {
                                user.setPrimaryContactMethod(connection.getContactMethod().unmanage());
                            }

                            contactClickListener.onClick(v, user, holder.getAdapterPosition());
                        }
                    } else {
                        LayoutUtils.showContactNotMessageableDialog(activity);
                    }
                }
            });
        }
    }

    /**
     * One holder type serves every view type. Fields whose ids are missing from the section layout
     * are null there, which is safe only because title binding touches name and divider alone.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public View container, divider;
        public FullAvatar avatar;
        public TextView subtitle;
        public ImageView quarafenLogo;
        public View joinPlaceholder;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            divider = v.findViewById(R.id.divider);
            avatar = v.findViewById(R.id.avatar);
            quarafenLogo = v.findViewById(R.id.quarafen_logo);
            name = v.findViewById(R.id.name);
            subtitle = v.findViewById(R.id.subtitle);
            joinPlaceholder = v.findViewById(R.id.join_placeholder);
        }
    }
}
