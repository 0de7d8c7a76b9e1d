/*
 * Binds Realm invitations into RecyclerView rows and picks each row's look from the event state:
 * missing or not owned by this user, preview, draft or published. On a published event the row
 * shows the delivery status and an RSVP badge. An accepted guest's row gets expandable plus and
 * minus controls that write guest and child counts back to Realm and adjust the event's running
 * totals in the same transaction. The remove button deletes the invitation or flags it for
 * deletion, lowers the event counters and then calls the item click listener. The event field and
 * the countsOpened set are shared by every row, and binding resets each recycled holder's views
 * before it fills them in.
 */
package io.quarafen.quarafen.view.adapter;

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
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.Badge;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter to populate the list of Invitations.
 * For preview mode, if the invitation is host, put a "Y" letter on the right, colored in ACCENT
 * Otherwise, a "?" is shown, colored in the disabled color.
 * For non-preview mode, the behavior is different based on:
 * - state of invitation (delivery pending, delivered, rsvp yes, rsvp no, untapped)
 * - state of event (draft or actual)
 */
public class InvitationAdapter extends RealmRecyclerViewAdapter<Invitation, InvitationAdapter.ViewHolder> {
    /**
     * Used both as the layout inflater context and to resolve colors, strings and plurals in every
     * bind.
     */
    private FragmentActivity activity;
    /**
     * May be null or replaced through setEvent; a null event makes every row render read-only.
     */
    private Event event;
    /**
     * Only consulted when the event belongs to this user, where it replaces the delivery details
     * with a simple badge.
     */
    private boolean isPreview;
    /**
     * Called after a remove click, with a null item and the row position read at click time.
     */
    private IDClickListener itemClickListener;
    /**
     * Adapter positions whose guest/child count zones are expanded, kept here rather than in the
     * holder so a recycled holder restores the open state when rebound.
     */
    private Set<Integer> countsOpened = new HashSet<>();

    public InvitationAdapter(FragmentActivity activity,
                             OrderedRealmCollection<Invitation> data,
                             Event event,
                             boolean isPreview,
                             IDClickListener itemClickListener) {
        // Passing true for autoUpdate makes the Realm base adapter observe the collection and
        // notify the list itself when invitations change.
        super(activity, data, true);
        this.activity = activity;
        this.event = event;
        this.isPreview = isPreview;
        this.itemClickListener = itemClickListener;
    }

    /* Sets the event and refreshes the whole list */
    public void setEvent(Event event) {
        this.event = event;
        // Every row's branch and badge depend on the event, so all rows must be rebound, not just
        // changed items.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false uses the parent only for layout params; RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_invitation, parent, false);
        // Detaches the view if it somehow already has a parent, since RecyclerView cannot add a
        // view owned by another parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // getData() is the live Realm collection, so the invitation reflects the stored state at
        // bind time.
        final Invitation invitation = getData().get(position);

        // Text
        String displayedFullname = invitation.getDisplayedFullname();

        holder.name.setText(displayedFullname);
        holder.hostLabel.setVisibility(invitation.isHost() ? View.VISIBLE : View.GONE);
        holder.avatar.configureUser(displayedFullname, invitation.isAppUser(), invitation.getPhotoUri());
        // Restores the default color because the delivery_failed branch paints subtitle1 red, and
        // a recycled holder would otherwise keep it.
        holder.subtitle1.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorSecondary));
        // Listeners are cleared first so a recycled holder never runs the previous row's handlers;
        // only the branches below that need them set new ones.
        holder.rsvpState.setOnClickListener(null);
        holder.container.setOnClickListener(null);

        // Count zones start hidden on every bind; updateGuestCounts only ever reopens them, for
        // positions found in countsOpened.
        holder.guestCountZone.setVisibility(View.GONE);
        holder.childCountZone.setVisibility(View.GONE);

        // Read-only case: either no event is known or isMyEvent says the event is someone else's.
        if (this.event == null || !this.event.isMyEvent(this.activity)) {
            // Invitation belongs to an event of another user, we can't really modify it, just show the RSVP
            // No subtitle2, no delete
            holder.subtitle1.setVisibility(View.GONE);
            // Only the name, avatar and a dimmed RSVP badge remain for rows the user cannot
            // manage.
            holder.subtitle2.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
            showRsvpState(holder, invitation);
            // Reduce opacity
            holder.rsvpState.setAlpha(0.5f);
        } else if (this.isPreview) {
            // Invitation belongs to one of my events AND we are in preview, no subtitle delivery stuff
            holder.subtitle1.setVisibility(View.GONE);
            // Preview ignores the invitation's actual RSVP and shows only whether it is the host.
            holder.subtitle2.setVisibility(View.GONE);
            // Show an "Y" (for host/yes) or a "?" (for other)
            if (invitation.isHost()) {
                holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.colorAccent));
                holder.rsvpState.setText(R.string.rsvp_yes_letter);
            } else {
                holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.textColorDisabled));
                holder.rsvpState.setText(R.string.question_mark);
            }
            // Reduce opacity, no delete
            holder.rsvpState.setAlpha(0.5f);
            // Set explicitly because the draft branch hides the badge and a recycled holder may
            // still be hidden.
            holder.rsvpState.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.GONE);
        } else {
            // Invitation belongs to my event
            holder.subtitle1.setVisibility(View.VISIBLE);
            // Draft events show how each guest will be reached and allow removal, with no RSVP
            // badge.
            if (this.event.isDraft()) {
                // We are currently editing the event, can delete any invitation

                // Show a remove button next to the user
                String contactMethod = "";
                // Builds "label: formatted value"; with no usable label it falls back to "Home",
                // so a missing label yields "Home: " followed by the formatted value, and a
                // missing contact method leaves subtitle1 empty.
                if (invitation.getContactMethod() != null && TextUtils.safeNullCheck(invitation.getContactMethod().getValue())) {
                    contactMethod = (TextUtils.safeNullCheck(invitation.getContactMethod().getLabel()) ? invitation.getContactMethod().getLabel() : "Home") + ": " + invitation.getContactMethod().getFormattedValue();
                }
                // Show that contact method in subtitle1
                holder.subtitle1.setText(contactMethod);
                holder.subtitle2.setVisibility(View.GONE);
                holder.rsvpState.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                // Published event from here on; subtitle1 gets one delivery message and subtitle2
                // is decided by the guest-count block further down.
                if (invitation.isToAdd()) {
                    // Event is already online, but this invitation is new, so no delivery yet
                    String contactMethod = "";
                    if (invitation.getContactMethod() != null && TextUtils.safeNullCheck(invitation.getContactMethod().getValue())) {
                        contactMethod = (TextUtils.safeNullCheck(invitation.getContactMethod().getLabel()) ? invitation.getContactMethod().getLabel() : "Home") + ": " + invitation.getContactMethod().getFormattedValue();
                    }
                    // Show that contact method in subtitle1
                    holder.subtitle1.setText(contactMethod);
                    holder.subtitle2.setVisibility(View.GONE);
                } else if (invitation.getUpdatedAt() == null || "pending".equals(invitation.getDeliveryState())) {
                    // No information for the moment, just say it's pending
                    holder.subtitle1.setText(R.string.delivery_pending);
                } else if ("delivery_failed".equals(invitation.getDeliveryState())) {
                    // Only an "EmailContactMethod" type gets the email wording; every other or
                    // missing contact method gets the phone wording.
                    if (invitation.getContactMethod() != null && "EmailContactMethod".equals(invitation.getContactMethod().getType())) {
                        holder.subtitle1.setText(this.activity.getString(R.string.invite_failed_to_deliver_email));
                    } else {
                        holder.subtitle1.setText(this.activity.getString(R.string.invite_failed_to_deliver_phone));
                    }
                    // This red color is undone on the next bind by the reset near the top of the
                    // method.
                    holder.subtitle1.setTextColor(ContextCompat.getColor(this.activity, R.color.red_rsvp_no));
                } else {
                    // Show "sent at", or "delivered at" if that flag has been put
                    if (invitation.getDeliveredAt() == null) {
                        // No info about delivery yet, simply say it was sent at (not delivered yet)
                        holder.subtitle1.setText(String.format(this.activity.getString(R.string.flyer_sent_at), DateUtils.formatDateForMiniDisplay(this.activity, invitation.getUpdatedAt())));
                    } else {
                        // It has been marked as delivered, we have a definitive timestamp
                        holder.subtitle1.setText(String.format(this.activity.getString(R.string.flyer_delivered_at), DateUtils.formatDateForMiniDisplay(this.activity, invitation.getDeliveredAt())));
                    }
                }

                // Show guest count details if needed
                if (this.event.isGuestCountEnabled() && "accepted".equals(invitation.getRsvpState())) {
                    if (this.event.isChildCountEnabled()) {
                        // Adults count the invitee plus guestCount; with guestCount 2 and
                        // childCount 1 this gives 3 adults and 1 kid. The count picks the plural
                        // form and is also passed as the format argument.
                        String adultsText = this.activity.getResources().getQuantityString(R.plurals.numberOfAdults, invitation.getGuestCount() + 1, (invitation.getGuestCount() + 1));
                        String kidsText = this.activity.getResources().getQuantityString(R.plurals.numberOfKids, invitation.getChildCount(), invitation.getChildCount());
                        holder.subtitle2.setText(String.format(this.activity.getString(R.string.guests_count_details_kids), adultsText, kidsText));
                    } else {
                        String guestsText = this.activity.getResources().getQuantityString(R.plurals.numberOfGuests, invitation.getGuestCount() + 1, invitation.getGuestCount() + 1);
                        holder.subtitle2.setText(String.format(this.activity.getString(R.string.guests_count_details_guests), guestsText));
                    }
                    holder.subtitle2.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitle2.setVisibility(View.GONE);
                }

                // Sets the badge from the RSVP; its 0.5 alpha is set only in the other branches,
                // not here.
                this.showRsvpState(holder, invitation);
                // Rows whose invitation failed to deliver get no badge listener and no count
                // editing.
                if (!"delivery_failed".equals(invitation.getDeliveryState())) {
                    // Empty click listener on the RSVP badge
                    holder.rsvpState.setOnClickListener(new View.OnClickListener() {
                        // Setting any listener makes the badge clickable, so it consumes its own
                        // taps even though this handler does nothing.
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    // If the event allows guest count, show those zones
                    this.updateGuestCounts(holder, invitation);
                    // Also add the click listeners
                    setupCountClicks(holder, invitation);
                }
                // On published events removal stays available, so a sent invitation can still be
                // withdrawn.
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        }

        // Attached on every bind, but the button is visible only in the draft and published
        // branches of the user's own event.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured from bind, because earlier removals may
                // have shifted this row.
                final int position = holder.getAdapterPosition();
                // A fresh default Realm is opened for the write and closed in finally, so the
                // instance is released even if the transaction throws.
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // remove
                            InvitationAdapter.this.event.setInvitationsCount(InvitationAdapter.this.event.getInvitationsCount() - 1);
                            // The event totals drop by this invitation's share; an invitation with
                            // 2 guests and 1 child lowers the additional guest count by 2 and the
                            // additional child count by 1, and the invitation count by 1.
                            InvitationAdapter.this.event.setAdditionalGuestCount(InvitationAdapter.this.event.getAdditionalGuestCount() - invitation.getGuestCount());
                            InvitationAdapter.this.event.setAdditionalChildCount(InvitationAdapter.this.event.getAdditionalChildCount() - invitation.getChildCount());
                            // Invitations that still need validation are deleted outright; others
                            // stay in Realm flagged draftToDelete, with draftToAdd cleared so they
                            // are not treated as pending additions.
                            if (invitation.needsValidation()) {
                                invitation.deleteFromRealm();
                            } else {
                                invitation.setDraftToDelete(true);
                                invitation.setDraftToAdd(false);
                            }
                        }
                    });
                } finally {
                    realm.close();
                }
                // The base adapter listens to the Realm collection and notifies the list itself.

                // Also run user click action on the row
                InvitationAdapter.this.itemClickListener.onClick(v, null, position);
            }
        });
    }

    /**
     * Every path leaves the badge visible; the color and text come from the RSVP state, with a
     * grey "?" for no answer.
     */
    private void showRsvpState(ViewHolder holder, Invitation invitation) {
        // Badge based on RSVP (default GRAY if not answered yet)
        if (invitation == null || invitation.getRsvpState() == null) {
            // Checked before the switch, since a switch on a null String throws a
            // NullPointerException.
            holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.textColorDisabled));
            holder.rsvpState.setText(R.string.question_mark);
            holder.rsvpState.setVisibility(View.VISIBLE);
        } else {
            switch (invitation.getRsvpState()) {
                case "accepted":
                    holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.colorAccent));
                    if (event != null && event.isGuestCountEnabled()) {
                        // The badge shows the whole party size, counting guests, the invitee and
                        // children; guestCount 2 and childCount 1 shows "4".
                        holder.rsvpState.setText(String.valueOf(invitation.getGuestCount() + 1 + invitation.getChildCount()));
                    } else {
                        holder.rsvpState.setText(R.string.rsvp_yes_letter);
                    }
                    break;
                case "declined":
                    holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.red_rsvp_no));
                    holder.rsvpState.setText(R.string.rsvp_no_letter);
                    break;
                // Any other RSVP value, including unknown ones, is treated as unanswered.
                default:
                    // No answer yet: check whether the invitation could be delivered
                    if ("delivery_failed".equals(invitation.getDeliveryState())) {
                        // On my own event, warn that the guest didn't get the invite
                        if (event != null && event.isMyEvent(this.activity)) {
                            // Orange "!" appears only on the owner's own event; other viewers see
                            // the normal unanswered badge.
                            holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.orange_warning));
                            holder.rsvpState.setText(R.string.exclamation_mark);
                        } else {
                            holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.textColorDisabled));
                            holder.rsvpState.setText(R.string.question_mark);
                        }
                    } else {
                        holder.rsvpState.setBadgeColor(ContextCompat.getColor(this.activity, R.color.textColorDisabled));
                        holder.rsvpState.setText(R.string.question_mark);
                    }
            }
            holder.rsvpState.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the expanded state for this holder's current position and shows or hides both zones to
     * match.
     */
    private void toggleGuestCounts(ViewHolder holder) {
        // Membership in countsOpened is the sole state: present means open, so a missing position
        // opens on the first tap.
        boolean shouldOpen = !this.countsOpened.contains(holder.getAdapterPosition());
        if (shouldOpen) {
            this.countsOpened.add(holder.getAdapterPosition());
        } else {
            this.countsOpened.remove(holder.getAdapterPosition());
        }
        holder.guestCountZone.setVisibility(shouldOpen ? View.VISIBLE : View.GONE);
        // The child zone opens only when the event also enables child counts; it always closes
        // with the guest zone.
        holder.childCountZone.setVisibility(shouldOpen && this.event.isChildCountEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the count texts and button dimming and makes the container tap toggle the zones.
     * It is called from bind and again after each plus/minus edit.
     */
    private void updateGuestCounts(final ViewHolder holder, Invitation invitation) {
        // If the event allows guest count, show those zones
        if (this.event != null && invitation != null && this.event.isGuestCountEnabled() && "accepted".equals(invitation.getRsvpState())) {
            // Add the click listeners to open/close counts
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InvitationAdapter.this.toggleGuestCounts(holder);
                }
            });

            // Compute alphas
            int totalGuestCount = invitation.getGuestCount() + 1;  // +1 to include the invited person
            holder.guestCountText.setText(this.activity.getResources().getQuantityString(R.plurals.numberOfGuests, totalGuestCount, totalGuestCount));
            // The minus button dims at a total of 1, meaning no extra guests; for example
            // guestCount 0 gives total 1 and a dimmed minus.
            holder.guestCountMinus.setAlpha(totalGuestCount <= 1 ? 0.3f : 1.0f);
            // The plus button dims at a total of MAX_GUEST_COUNT, matching the cap in the guestCountPlus
            // listener: guestCount + 1 < MAX_GUEST_COUNT lets guestCount reach at most 9 extra guests, and 9 +
            // 1 invitee = 10.
            holder.guestCountPlus.setAlpha(totalGuestCount == Invitation.MAX_GUEST_COUNT ? 0.3f : 1.0f);
            // Only reopens the zone; it never hides it, so a click-driven refresh leaves an open
            // zone open.
            if (this.countsOpened.contains(holder.getAdapterPosition())) {
                holder.guestCountZone.setVisibility(View.VISIBLE);
            }

            // If child count is enabled, show those too
            if (this.event.isChildCountEnabled()) {
                int totalChildCount = invitation.getChildCount();
                // With child counts on, the guest line is relabeled as adults so it is not read as
                // everyone in the party.
                holder.guestCountText.setText(this.activity.getResources().getQuantityString(R.plurals.numberOfAdults, totalGuestCount, totalGuestCount));// We don't display number of kids here but simply adults. We need to differentiate that
                holder.childCountText.setText(this.activity.getResources().getQuantityString(R.plurals.numberOfKids, totalChildCount, totalChildCount));
                // Dims at zero kids, matching the childCountMinus guard that refuses to go below
                // zero.
                holder.childCountMinus.setAlpha(totalChildCount <= 0 ? 0.3f : 1.0f);
                // Kids are capped differently from guests. childCountPlus accepts while childCount
                // < MAX_CHILD_COUNT, so childCount itself can reach MAX_CHILD_COUNT, and the plus button dims exactly there.
                holder.childCountPlus.setAlpha(totalChildCount == Invitation.MAX_CHILD_COUNT ? 0.3f : 1.0f);
                if (this.countsOpened.contains(holder.getAdapterPosition())) {
                    holder.childCountZone.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each button runs the same pattern: reload the invitation by id in its own Realm, check the
     * bound, update the count inside a transaction, mark the invitation toEdit, move the event's
     * matching additional total by one, then refresh this row.
     */
    private void setupCountClicks(final ViewHolder holder, final Invitation staticInvite) {
        // Add the click listeners
        holder.guestCountMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Need to get the invite instance for the thread
                Realm inviteRealm = Realm.getDefaultInstance();
                // The lookup goes by id, so a deleted invitation returns null and the click does
                // nothing.
                final Invitation invitation = inviteRealm.where(Invitation.class).equalTo("id", staticInvite.getId()).findFirst();
                // Stops at zero extra guests, so the total with the invitee never drops below 1.
                if (invitation != null && invitation.getGuestCount() > 0) {
                    inviteRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            invitation.setGuestCount(invitation.getGuestCount() - 1);
                            invitation.setToEdit(true);
                            if (InvitationAdapter.this.event != null) {
                                // The event total moves in step with the invitation so the event's
                                // sum of extra guests matches its invitations.
                                InvitationAdapter.this.event.setAdditionalGuestCount(InvitationAdapter.this.event.getAdditionalGuestCount() - 1);
                            }
                        }
                    });
                    InvitationAdapter.this.updateGuestCounts(holder, staticInvite);
                }
                inviteRealm.close();
            }
        });
        holder.guestCountPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Need to get the invite instance for the thread
                Realm inviteRealm = Realm.getDefaultInstance();
                final Invitation invitation = inviteRealm.where(Invitation.class).equalTo("id", staticInvite.getId()).findFirst();
                // Guards on guestCount + 1 so the total including the invitee can reach
                // MAX_GUEST_COUNT but never pass it.
                if (invitation != null && invitation.getGuestCount() + 1 < Invitation.MAX_GUEST_COUNT) {  // Currently allow max MAX_GUEST_COUNT guests
                    inviteRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            invitation.setGuestCount(invitation.getGuestCount() + 1);
                            invitation.setToEdit(true);
                            if (InvitationAdapter.this.event != null) {
                                InvitationAdapter.this.event.setAdditionalGuestCount(InvitationAdapter.this.event.getAdditionalGuestCount() + 1);
                            }
                        }
                    });
                    InvitationAdapter.this.updateGuestCounts(holder, staticInvite);
                }
                inviteRealm.close();
            }
        });
        holder.childCountMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Need to get the invite instance for the thread
                Realm inviteRealm = Realm.getDefaultInstance();
                final Invitation invitation = inviteRealm.where(Invitation.class).equalTo("id", staticInvite.getId()).findFirst();
                // Children have no invitee offset, so the floor is zero children.
                if (invitation != null && invitation.getChildCount() > 0) {
                    inviteRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            invitation.setChildCount(invitation.getChildCount() - 1);
                            invitation.setToEdit(true);
                            if (InvitationAdapter.this.event != null) {
                                InvitationAdapter.this.event.setAdditionalChildCount(InvitationAdapter.this.event.getAdditionalChildCount() - 1);
                            }
                        }
                    });
                    InvitationAdapter.this.updateGuestCounts(holder, staticInvite);
                }
                inviteRealm.close();
            }
        });
        holder.childCountPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Need to get the invite instance for the thread
                Realm inviteRealm = Realm.getDefaultInstance();
                final Invitation invitation = inviteRealm.where(Invitation.class).equalTo("id", staticInvite.getId()).findFirst();
                // childCount itself may reach MAX_CHILD_COUNT, one more step than this check
                // allows before incrementing.
                if (invitation != null && invitation.getChildCount() < Invitation.MAX_CHILD_COUNT) {  // Currently allow max MAX_CHILD_COUNT kids
                    inviteRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            invitation.setChildCount(invitation.getChildCount() + 1);
                            invitation.setToEdit(true);
                            if (InvitationAdapter.this.event != null) {
                                InvitationAdapter.this.event.setAdditionalChildCount(InvitationAdapter.this.event.getAdditionalChildCount() + 1);
                            }
                        }
                    });
                    InvitationAdapter.this.updateGuestCounts(holder, staticInvite);
                }
                inviteRealm.close();
            }
        });
    }

    /**
     * Non-static inner class, so holders belong to an adapter instance.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        View removeButton;
        View guestCountZone;
        View childCountZone;
        ImageView quarafenLogo;
        FullAvatar avatar;
        TextView name;
        TextView subtitle1;
        TextView subtitle2;
        TextView hostLabel;
        Badge rsvpState;
        TextView guestCountText;
        TextView childCountText;
        ImageView guestCountMinus;
        ImageView guestCountPlus;
        ImageView childCountMinus;
        ImageView childCountPlus;

        /**
         * Looks up every child view once when the holder is created, so binding reuses the
         * references instead of searching the layout each time.
         */
        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            removeButton = v.findViewById(R.id.remove_button);
            guestCountZone = v.findViewById(R.id.rsvp_guest_count_zone);
            childCountZone = v.findViewById(R.id.rsvp_child_count_zone);
            quarafenLogo = v.findViewById(R.id.quarafen_logo);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.name);
            subtitle1 = v.findViewById(R.id.subtitle1);
            subtitle2 = v.findViewById(R.id.subtitle2);
            hostLabel = v.findViewById(R.id.host_label);
            rsvpState = v.findViewById(R.id.rsvp_state_badge);
            guestCountText = v.findViewById(R.id.rsvp_guest_count);
            childCountText = v.findViewById(R.id.rsvp_child_count);
            guestCountMinus = v.findViewById(R.id.rsvp_guest_decrement);
            guestCountPlus = v.findViewById(R.id.rsvp_guest_increment);
            childCountMinus = v.findViewById(R.id.rsvp_child_decrement);
            childCountPlus = v.findViewById(R.id.rsvp_child_increment);
        }
    }
}
