/*
 * Shows a header view followed by one row per selected contact. Each row looks up its record in
 * Realm by kind and id and can be removed through a delete icon. The contacts map is keyed by a
 * hash string, and each value carries the record kind first and the record id second. Position 0
 * is always the header, and row n shows the map's n-th key in iteration order. One key may be
 * marked unremovable, which labels its row as the current user and hides its delete icon.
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
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.utils.Triple;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.Realm;

import java.util.Map;

public class PreviewContactAdapter extends RecyclerView.Adapter<PreviewContactAdapter.ViewHolder> {

    /**
     * Position 0 uses the header type, and every other position is an item.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    /**
     * Supplied by the caller and reused as-is for the header row instead of being inflated here.
     */
    private View header;
    /**
     * Keyed by a hash string; each Triple holds the record kind, the record id and a flag that
     * this adapter does not read.
     */
    private Map<String, Triple<Integer, String, Boolean>> contacts;
    private FragmentActivity activity;
    private IDClickListener deleteListener;
    /**
     * Key whose row shows the "you" label and gets no delete icon; when null, it matches no key.
     */
    private String unremovableHash;

    public PreviewContactAdapter(FragmentActivity activity, View header, Map<String, Triple<Integer, String, Boolean>> users, IDClickListener deleteListener) {
        this.activity = activity;
        this.header = header;
        this.contacts = users;
        this.deleteListener = deleteListener;
    }

    /**
     * Only swaps the map reference; RecyclerView redraws rows after a notify call on the adapter.
     */
    public void setContacts(Map<String, Triple<Integer, String, Boolean>> users) {
        this.contacts = users;
    }

    public void setUnremovableHash(String unremovableHash) {
        this.unremovableHash = unremovableHash;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            // A view can have only one parent, so the header is detached from any previous parent
            // before RecyclerView attaches it again.
            if (header != null && header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            return new ViewHolder(header);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_preview_contact, parent, false);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final PreviewContactAdapter.ViewHolder holder, int position) {
        if (isHeader(position)) {
        } else {
            // Items are offset by one for the header: position 1 reads index 0 of the key array
            // and position 3 reads index 2. The order follows the map's iteration order.
            final String key = (String) contacts.keySet().toArray()[position - 1];
            final Triple<Integer, String, Boolean> contact = contacts.get(key);
            // Opened for each bind and closed once the row is filled; every value is copied into
            // the views before the close.
            Realm realm = Realm.getDefaultInstance();
            // the first value tells which kind of record the second value identifies
            switch (contact.getFirst()) {
                // Kinds CONTACTS and CONNECTIONS are both looked up as a SearchableEntity.
                case SearchableEntity.CONTACTS:
                case SearchableEntity.CONNECTIONS:
                    // When a name exists, the row shows the first name, or the last name if the
                    // first name is empty, and the avatar uses the full name and photo. Without a
                    // name, it shows the formatted contact method over a generic profile icon on a
                    // blue background, and the other kinds follow the same pattern.
                    SearchableEntity entity = SearchableEntity.findById(contact.getSecond(), realm);
                    if (entity != null) {
                        if (TextUtils.safeNullCheck(entity.getName())) {
                            holder.name.setText(TextUtils.safeNullCheck(entity.getFirstname()) ? entity.getFirstname() : entity.getLastname());
                            holder.avatar.configureUser(entity.getName(), entity.isAppUser(), entity.getPhotoUrl());
                        } else {
                            holder.name.setText(entity.getContactMethod().getFormattedValue(true));
                            holder.avatar.configureUser("", entity.isAppUser(), null);
                            holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
                            holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
                        }
                    } else {
                        // Record not found: the name is blanked and the avatar emptied, so a
                        // recycled row keeps no stale data.
                        holder.name.setText("");
                        holder.avatar.configureEmpty();
                    }
                    break;
                case SearchableEntity.MEMBERS:
                    // Members are found by member id and named by their short name; the fallback
                    // is the phone number formatted in US style.
                    ChatGroupMember groupMember = ChatGroupMember.findByMemberId(contact.getSecond(), realm);
                    if (groupMember != null) {
                        if (TextUtils.safeNullCheck(groupMember.getFullname())) {
                            holder.name.setText(groupMember.getShortName());
                            holder.avatar.configureUser(groupMember.getFullname(), groupMember.isAppUser(), groupMember.getAvatarUrl());
                        } else {
                            holder.name.setText(TextUtils.formatUsPhoneNumber(groupMember.getPhoneNumber(), true));
                            holder.avatar.configureUser("", groupMember.isAppUser(), null);
                            holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
                            holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
                        }
                    } else {
                        holder.name.setText("");
                        holder.avatar.configureEmpty();
                    }
                    break;
                case SearchableEntity.INVITATIONS:
                    // Invitations use the displayed first, last and full names and the photo URI
                    // in the same pattern.
                    Invitation invitation = Invitation.findById(contact.getSecond(), realm);
                    if (invitation != null) {
                        if (TextUtils.safeNullCheck(invitation.getDisplayedFullname())) {
                            holder.name.setText(TextUtils.safeNullCheck(invitation.getDisplayedFirstname()) ? invitation.getDisplayedFirstname() : invitation.getDisplayedLastname());
                            holder.avatar.configureUser(invitation.getDisplayedFullname(), invitation.isAppUser(), invitation.getPhotoUri());
                        } else {
                            holder.name.setText(invitation.getContactMethod().getFormattedValue(true));
                            holder.avatar.configureUser("", invitation.isAppUser(), null);
                            holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
                            holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
                        }
                    } else {
                        holder.name.setText("");
                        holder.avatar.configureEmpty();
                    }
                    break;
                case SearchableEntity.USERS:
                    // Users show their short name; the fallback uses the primary contact method.
                    User user = User.findById(contact.getSecond(), realm);
                    if (user != null) {
                        if (TextUtils.safeNullCheck(user.getFullname())) {
                            holder.name.setText(user.getShortName());
                            holder.avatar.configureUser(user.getFullname(), user.isAppUser(), user.getAvatarUrl());
                        } else {
                            holder.name.setText(user.getPrimaryContactMethod().getFormattedValue(true));
                            holder.avatar.configureUser("", user.isAppUser(), null);
                            holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
                            holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
                        }
                    } else {
                        holder.name.setText("");
                        holder.avatar.configureEmpty();
                    }
                    break;
                // An unknown kind is shown blank, like a missing record.
                default:
                    holder.name.setText("");
                    holder.avatar.configureEmpty();
            }

            realm.close();
            // Checked after the switch, so the "you" label overrides whatever name the lookup set.
            if (key.equals(unremovableHash)) {
                holder.name.setText(R.string.you);
                holder.deleteIcon.setVisibility(View.GONE);
                // The listener is cleared because holders are reused; otherwise a previous row's
                // delete action would stay on this one.
                holder.deleteIcon.setOnClickListener(null);
            } else {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deleteListener != null) {
                            // getAdapterPosition is read at click time, so the position is current
                            // even if rows shifted after binding; the key identifies which contact
                            // to remove.
                            deleteListener.onClick(view, key, holder.getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        } else {
            return ITEM_VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header; a null map gives 0, so not even the header is shown.
        if (contacts != null) {
            return contacts.size() + 1;
        }
        return 0;
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    /**
     * Serves both header and item rows; for the header, the three lookups run against the caller's
     * view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View deleteIcon;
        TextView name;
        FullAvatar avatar;

        public ViewHolder(View itemView) {
            super(itemView);
            deleteIcon = itemView.findViewById(R.id.delete_icon);
            name = itemView.findViewById(R.id.name);
            avatar = itemView.findViewById(R.id.avatar);
        }
    }
}
