/*
 * Shows a checkable list of people under a header row, backed by either a Realm collection of
 * invitations or one of chat group members, with invitations taking precedence when both are set.
 * Row taps and checkbox taps update two maps. selectedContacts mirrors the current checkbox
 * states. selectionChanges keeps only the differences from the starting selection: a positive
 * entity type for each newly added hash and -1 for each removed one. Tapping the header adds every
 * eligible row at once and rebinds the list. Hashes in alreadySelectedHashes are shown checked and
 * locked, and the header's select-all skips them.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.utils.Triple;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelectPeopleAdapter extends RecyclerView.Adapter<SelectPeopleAdapter.ViewHolder> {

    /**
     * Row source when set; the count, the bind and the header action all check it before
     * realmMembers. Nothing here listens for changes to either collection, so the caller must
     * refresh the adapter after the data changes.
     */
    private OrderedRealmCollection<Invitation> realmInvitations;
    /**
     * Row source used only while realmInvitations is null; members are keyed by their phone hash.
     */
    private OrderedRealmCollection<ChatGroupMember> realmMembers;
    /**
     * Hashes fixed as selected by the caller. Such rows bind checked, unclickable and greyed out,
     * and select-all skips them. May be null, meaning none are fixed.
     */
    private Set<String> alreadySelectedHashes;
    /**
     * Current selection keyed by contact hash. Each value holds the entity type, the invitation or
     * member id, and the app-user flag. A row's checkbox binds checked exactly when its hash is a
     * key here.
     */
    private Map<String, Triple<Integer, String, Boolean>> selectedContacts;
    /**
     * Net edits against the starting selection. A positive first value marks a hash as added and a
     * first value of -1 marks it as removed. A hash toggled back to its starting state has no
     * entry.
     */
    private Map<String, Triple<Integer, String, Boolean>> selectionChanges = new HashMap<>();
    /**
     * When true, invitations whose contact method type is email cannot be selected, either by a
     * tap or by the header.
     */
    private boolean onlySelectMessageable;
    /**
     * Single view reused as row 0. It must contain a view with the id container, because bind
     * attaches the select-all listener to it.
     */
    private final View header;

    /**
     * selectedContacts is copied into a new HashMap, so later taps leave the caller's map
     * unchanged. The collections arrive separately through the setters.
     */
    public SelectPeopleAdapter(View header, Set<String> alreadySelectedHashes,
                               Map<String, Triple<Integer, String, Boolean>> selectedContacts, boolean onlySelectMessageable) {
        this.header = header;
        this.alreadySelectedHashes = alreadySelectedHashes;
        this.selectedContacts = new HashMap<>(selectedContacts);
        this.onlySelectMessageable = onlySelectMessageable;
    }

    /**
     * Does not notify the RecyclerView. getItemCount stays 0, which hides even the header, until a
     * collection is set and the adapter is refreshed.
     */
    public void setRealmInvitations(OrderedRealmCollection<Invitation> realmInvitations) {
        this.realmInvitations = realmInvitations;
    }

    public void setRealmMembers(OrderedRealmCollection<ChatGroupMember> realmMembers){
        this.realmMembers = realmMembers;
    }

    /**
     * Returns the live map rather than a copy, so it keeps changing with later taps.
     */
    public Map<String, Triple<Integer, String, Boolean>> getSelectionChanges() {
        return selectionChanges;
    }

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View rowView;

        if (viewType == ITEM_VIEW_TYPE_HEADER) {

            // A View can have only one parent. The shared header is therefore detached from any
            // earlier parent before a new holder adopts it; otherwise adding it to the
            // RecyclerView would throw.
            if (header != null && header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }

            // Position 0 is always a header row here, so a header view is required whenever any
            // row is shown; RecyclerView's ViewHolder rejects a null view.
            rowView = header;
        } else {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_people_to_select, parent, false);

            if (rowView.getParent() != null) {
                ((ViewGroup) rowView.getParent()).removeView(rowView);
            }
        }

        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Reset first, because a recycled holder may have been made unclickable by a locked or
        // email row in an earlier bind.
        holder.container.setClickable(true);

        // The header's click selects every eligible row not yet selected, and writes both maps the
        // same way a single checkbox tap would.
        if (isHeader(position)) {
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (realmInvitations != null) {
                        for (Invitation invitation : realmInvitations) {
                            // Invitations without a contact method have no hash and are skipped.
                            if (invitation.getContactMethod() != null) {
                                String hash = invitation.getContactMethod().getHash();
                                // Skip hashes that are already selected or locked by the caller,
                                // so select-all never changes a disabled row.
                                if (!selectedContacts.containsKey(hash) && (alreadySelectedHashes == null || !alreadySelectedHashes.contains(hash))) {
                                    // Same email filter that bind applies when
                                    // onlySelectMessageable is set.
                                    if (!onlySelectMessageable || (invitation.getContactMethod() != null && !"EmailContactMethod".equals(invitation.getContactMethod().getType()))) {
                                        selectedContacts.put(hash, new Triple<>(SearchableEntity.INVITATIONS, invitation.getCustomUniqueId(), invitation.isAppUser()));
                                        // A pending -1 means this hash started selected and was
                                        // later unchecked. Reselecting it restores the starting
                                        // state, so the edit is dropped instead of recorded.
                                        if (selectionChanges.get(hash) != null && selectionChanges.get(hash).getFirst() == -1) {
                                            selectionChanges.remove(hash);
                                        } else {
                                            selectionChanges.put(hash, new Triple<>(SearchableEntity.INVITATIONS, invitation.getCustomUniqueId(), invitation.isAppUser()));
                                        }
                                    }
                                }
                            }
                        }
                    } else if (realmMembers != null) {
                        for (ChatGroupMember member : realmMembers) {
                            // Members without a phone hash have no key and are left out.
                            if (TextUtils.safeNullCheck(member.getPhoneHash())) {
                                String memberHash = member.getPhoneHash();
                                if(!selectedContacts.containsKey(memberHash) && (alreadySelectedHashes == null || !alreadySelectedHashes.contains(memberHash))) {
                                    selectedContacts.put(memberHash, new Triple<>(SearchableEntity.MEMBERS, member.getMemberId(), member.isAppUser()));
                                    // Same revert rule as for invitations.
                                    if(selectionChanges.get(memberHash) != null && selectionChanges.get(memberHash).getFirst() == -1) {
                                        selectionChanges.remove(memberHash);
                                    } else {
                                        selectionChanges.put(memberHash, new Triple<>(SearchableEntity.MEMBERS, member.getMemberId(), member.isAppUser()));
                                    }
                                }
                            }
                        }
                    }
                    // Rebind all rows so their checkboxes show the new selection.
                    notifyDataSetChanged();
                }
            });
        } else {

            // Position 1 is the first data row, directly under the header, so its divider is
            // hidden.
            if (position == 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // Invitations win when both collections are set. The data index is the position minus
            // one for the header; for example, position 3 reads element 2.
            if (realmInvitations != null) {

                final Invitation invitation = realmInvitations.get(position - 1);

                holder.name.setText(invitation.getDisplayedFullname());
                holder.avatar.configureUser(invitation.getDisplayedFullname(),
                        invitation.isAppUser(), invitation.getPhotoUri());

                // Clear the optional views first, since a recycled holder may still show an
                // earlier row's logo or subtitles.
                holder.quarafenLogo.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.subtitle2.setVisibility(View.GONE);

                String invitationHash = null;

                if (invitation.getContactMethod() != null) {

                    // Email contacts are locked unchecked with an explanatory subtitle. Returning
                    // here skips attaching tap listeners and leaves the overlay visible.
                    if (onlySelectMessageable && "EmailContactMethod".equals(invitation.getContactMethod().getType())) {
                        holder.selectedCheckbox.setChecked(false);
                        holder.selectedCheckbox.setClickable(false);
                        holder.subtitle.setText(R.string.cannot_add_email_contact);
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.container.setClickable(false);
                        holder.disabledOverlay.setVisibility(View.VISIBLE);
                        return;
                    }

                    final String hash = invitation.getContactMethod().getHash();
                    invitationHash = hash;

                    // Verified app users show the logo, their name again as the second subtitle,
                    // and the formatted number if one exists. Other contacts show the label and
                    // the number only when a value exists.
                    if (invitation.isVerified() && invitation.isAppUser()) {
                        holder.quarafenLogo.setVisibility(View.VISIBLE);
                        holder.subtitle2.setText(invitation.getDisplayedFullname());
                        holder.subtitle2.setVisibility(View.VISIBLE);

                        if (TextUtils.safeNullCheck(invitation.getContactMethod().getValue())) {
                            holder.subtitle.setText(TextUtils.formatServerPhoneNumber(invitation.getContactMethod().getValue()));
                            holder.subtitle.setVisibility(View.VISIBLE);
                        }
                    } else if (TextUtils.safeNullCheck(invitation.getContactMethod().getValue())) {

                        holder.subtitle2.setText(invitation.getContactMethod().getLabel());
                        holder.subtitle2.setVisibility(View.VISIBLE);

                        holder.subtitle.setText(TextUtils.formatServerPhoneNumber(invitation.getContactMethod().getValue()));
                        holder.subtitle.setVisibility(View.VISIBLE);
                    }
                }

                // invitationHash is null when there is no contact method. Such a row never binds
                // checked from the selection map, and its taps toggle the box but change neither
                // map.
                if (alreadySelectedHashes != null && alreadySelectedHashes.contains(invitationHash)) {
                    holder.selectedCheckbox.setChecked(true);
                    holder.selectedCheckbox.setClickable(false);
                    holder.container.setClickable(false);
                    holder.disabledOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedCheckbox.setChecked(selectedContacts.containsKey(invitationHash));
                    holder.selectedCheckbox.setClickable(true);
                    // A CheckBox flips its own state before its click listener runs, so
                    // clickedOnInvitation sees the new state.
                    holder.selectedCheckbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickedOnInvitation(holder.selectedCheckbox, invitation);
                        }
                    });

                    // A tap elsewhere on the row does not change the checkbox. It is flipped by
                    // hand first, so the row reaches the same state a direct checkbox tap would.
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleCheckbox(holder.selectedCheckbox);
                            clickedOnInvitation(holder.selectedCheckbox, invitation);
                        }
                    });

                    // Hide the overlay that a recycled locked row may have left visible.
                    holder.disabledOverlay.setVisibility(View.GONE);
                }
            } else if (realmMembers != null) {
                // Same layout rules as for invitations, read from member fields, except that
                // members have no email lock.
                final ChatGroupMember member = realmMembers.get(position -1);

                holder.name.setText(member.getFullname());
                holder.avatar.configureUser(member.getFullname(), member.isAppUser(), member.getAvatarUrl());

                holder.quarafenLogo.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.subtitle2.setVisibility(View.GONE);

                if(member.isVerified() && member.isAppUser()) {
                    holder.quarafenLogo.setVisibility(View.VISIBLE);
                    holder.subtitle2.setText(member.getFullname());
                    holder.subtitle2.setVisibility(View.VISIBLE);

                    if(TextUtils.safeNullCheck(member.getPhoneNumber())) {
                        holder.subtitle.setText(TextUtils.formatServerPhoneNumber(member.getPhoneNumber()));
                        holder.subtitle.setVisibility(View.VISIBLE);
                    }
                } else if (TextUtils.safeNullCheck(member.getPhoneNumber())) {
                    holder.subtitle.setText(TextUtils.formatServerPhoneNumber(member.getPhoneNumber()));
                    holder.subtitle.setVisibility(View.VISIBLE);
                }

                // For members, locking and checkbox state are keyed by the phone hash.
                if(alreadySelectedHashes != null && alreadySelectedHashes.contains(member.getPhoneHash())) {
                    holder.selectedCheckbox.setChecked(true);
                    holder.selectedCheckbox.setClickable(false);
                    holder.container.setClickable(false);
                    holder.disabledOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedCheckbox.setChecked(selectedContacts.containsKey(member.getPhoneHash()));
                    holder.selectedCheckbox.setClickable(true);
                    holder.selectedCheckbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickedOnMember(holder.selectedCheckbox, member);
                        }
                    });

                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleCheckbox(holder.selectedCheckbox);
                            clickedOnMember(holder.selectedCheckbox, member);
                        }
                    });

                    holder.disabledOverlay.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Expects the checkbox to already show the new state. If a pending edit points the opposite
     * way, the tap reverts to the original selection and the edit is dropped. For example,
     * unchecked at start, checked (INVITATIONS recorded), then unchecked again: the entry is removed.
     */
    private void clickedOnInvitation(CheckBox selectedCheckbox, Invitation invitation) {
        if (invitation.getContactMethod() != null) {
            final String hash = invitation.getContactMethod().getHash();

            if (selectionChanges.get(hash) != null && ((selectedCheckbox.isChecked() && selectionChanges.get(hash).getFirst() == -1)
                    || (!selectedCheckbox.isChecked() && selectionChanges.get(hash).getFirst() != -1))) {
                selectionChanges.remove(hash);
            } else if (selectedCheckbox.isChecked()) {
                selectionChanges.put(hash, new Triple<>(SearchableEntity.INVITATIONS, invitation.getCustomUniqueId(), invitation.isAppUser()));
            } else {
                // Removal marker: the first value is -1, with an empty id and a false flag. The
                // hash key alone identifies what was removed.
                selectionChanges.put(hash, new Triple<>(-1, "", false));
            }

            // selectedContacts always follows the checkbox, whichever branch updated
            // selectionChanges above.
            if (selectedCheckbox.isChecked()) {
                selectedContacts.put(hash, new Triple<>(SearchableEntity.INVITATIONS, invitation.getCustomUniqueId(), invitation.isAppUser()));
            } else {
                selectedContacts.remove(hash);
            }
        }
    }

    /**
     * Same bookkeeping as for invitations, keyed by phone hash with MEMBERS as the first value. Members
     * without a phone hash cannot be selected and are ignored.
     */
    private void clickedOnMember(CheckBox selectedCheckbox, ChatGroupMember member) {
        if(TextUtils.safeNullCheck(member.getPhoneHash())) {
            final String memberHash = member.getPhoneHash();

            if(selectionChanges.get(memberHash) != null &&
                    ((selectedCheckbox.isChecked() && selectionChanges.get(memberHash).getFirst() == -1) ||
                            (!selectedCheckbox.isChecked() && selectionChanges.get(memberHash).getFirst() != -1))) {
                selectionChanges.remove(memberHash);
            } else if(selectedCheckbox.isChecked()) {
                selectionChanges.put(memberHash, new Triple<>(SearchableEntity.MEMBERS, member.getMemberId(), member.isAppUser()));
            } else {
                selectionChanges.put(memberHash, new Triple<>(-1, "", false));
            }

            if(selectedCheckbox.isChecked()) {
                selectedContacts.put(memberHash, new Triple<>(SearchableEntity.MEMBERS, member.getMemberId(), member.isAppUser()));
            } else {
                selectedContacts.remove(memberHash);
            }
        }
    }

    /**
     * Flips the box and returns its new state.
     */
    private boolean toggleCheckbox(CheckBox selectedCheckbox) {
        selectedCheckbox.setChecked(!selectedCheckbox.isChecked());
        return selectedCheckbox.isChecked();
    }

    @Override
    public int getItemCount() {
        // One row per item of whichever collection is set, plus the header; for example, 4
        // invitations give 5 rows. Returns 0 when neither collection is set.
        int count = 0;

        if (realmInvitations != null) {
            count = realmInvitations.size() + 1;
        } else if(realmMembers != null) {
            count = realmMembers.size() + 1;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    /**
     * Position 0 is always the header here, whether or not a header view was given.
     */
    private boolean isHeader(int position) {
        return position == 0;
    }

    /**
     * Used for both the header and the data rows. In the header, only the views whose ids it
     * contains are found, and findViewById leaves the other fields null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        View container;
        View disabledOverlay;
        TextView name;
        TextView subtitle;
        View divider;
        FullAvatar avatar;
        CheckBox selectedCheckbox;
        ImageView quarafenLogo;
        TextView subtitle2;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            disabledOverlay = view.findViewById(R.id.disabled_overlay);
            name = view.findViewById(R.id.name);
            subtitle = view.findViewById(R.id.subtitle);
            divider = view.findViewById(R.id.divider);
            avatar = view.findViewById(R.id.avatar);
            selectedCheckbox = view.findViewById(R.id.checkbox);
            quarafenLogo = view.findViewById(R.id.quarafen_logo);
            subtitle2 = view.findViewById(R.id.subtitle2);
        }
    }
}
