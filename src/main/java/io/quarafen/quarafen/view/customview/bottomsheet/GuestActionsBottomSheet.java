/*
 * Shows a bottom sheet for one event guest with a header (name, avatar, invite channel, RSVP
 * label) and up to four action rows: promote or unpromote cohost, update RSVP, update count and
 * delete. The guest and event flags travel in the arguments bundle; the four click listeners are
 * only held in fields set by newInstance. onCreateView decides each row's visibility from the
 * guest's state string and the flags. onClick forwards the tapped row to its listener, then
 * dismisses.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Guest;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.FullAvatar;

public class GuestActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Public keys for the arguments; the draft flag's key is a literal used only in newInstance
     * and onCreate.
     */
    public static final String EXTRA_GUEST = "extra_guest";
    public static final String EXTRA_CAN_MAKE_COHOST = "extra_can_make_cohost";
    public static final String EXTRA_CAN_CREATE_TICKET = "extra_ticket_create_enabled";
    public static final String EXTRA_EVENT_IS_FREE_TICKET = "extra_event_is_free_ticket";

    private Guest guest;
    /**
     * Defaults to true when the key is missing, which hides the update RSVP row.
     */
    private boolean isDraft;
    private boolean canMakeCoHost;
    private boolean canCreateTicket;
    private boolean isFreeTicket;
    private View.OnClickListener deleteGuestClickListener;
    private View.OnClickListener updateRsvpClickListener;
    private View.OnClickListener updateCountClickListener;
    private View.OnClickListener promoteCohostClickListener;

    /**
     * isTicketCreateEnabled is stored under EXTRA_CAN_CREATE_TICKET and read back into
     * canCreateTicket.
     */
    public static GuestActionsBottomSheet newInstance(Guest guest, boolean isDraft, boolean canMakeCoHost, boolean isTicketCreateEnabled, boolean isFreeTicket, View.OnClickListener deleteGuestClickListener, View.OnClickListener updateRsvpClickListener, View.OnClickListener updateCountClickListener, View.OnClickListener promoteCohostClickListener) {
        GuestActionsBottomSheet fragment = new GuestActionsBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GUEST, guest);
        bundle.putBoolean("extra_event_is_draft", isDraft);
        bundle.putBoolean(EXTRA_CAN_MAKE_COHOST, canMakeCoHost);
        bundle.putBoolean(EXTRA_CAN_CREATE_TICKET, isTicketCreateEnabled);
        bundle.putBoolean(EXTRA_EVENT_IS_FREE_TICKET, isFreeTicket);
        fragment.setArguments(bundle);
        fragment.setDeleteGuestClickListener(deleteGuestClickListener);
        fragment.setUpdateRsvpClickListener(updateRsvpClickListener);
        fragment.setUpdateCountClickListener(updateCountClickListener);
        fragment.setPromoteCohostClickListener(promoteCohostClickListener);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            guest = bundle.getParcelable(EXTRA_GUEST);
            // Every flag other than isDraft defaults to false, so a missing key hides the promote,
            // RSVP and count rows.
            isDraft = bundle.getBoolean("extra_event_is_draft", true);
            canMakeCoHost = bundle.getBoolean(EXTRA_CAN_MAKE_COHOST, false);
            canCreateTicket = bundle.getBoolean(EXTRA_CAN_CREATE_TICKET, false);
            isFreeTicket = bundle.getBoolean(EXTRA_EVENT_IS_FREE_TICKET, false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Forces the sheet fully open when shown; skipped if the Material container id is not
        // found.
        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bottom_sheet_guest_actions, container, false);

        TextView name = view.findViewById(R.id.name);
        TextView subtitle = view.findViewById(R.id.subtitle);
        TextView label = view.findViewById(R.id.rsvp_label);
        FullAvatar avatar = view.findViewById(R.id.avatar);

        TextView promoteGuestText = view.findViewById(R.id.promote_guest_text);
        View promoteGuestItem = view.findViewById(R.id.action_promote_guest);
        View updateRsvpItem = view.findViewById(R.id.action_update_rsvp);
        View updateCountItem = view.findViewById(R.id.action_update_count);
        View deleteGuestItem = view.findViewById(R.id.action_delete_guest);

        // title
        if (guest != null) {
            // Unnamed guests, or names that safeNullCheck rejects, get a hidden name line and a
            // placeholder avatar with an empty name, no photo, a blue background and a generic
            // profile icon.
            if (guest.isUnnamed() || !TextUtils.safeNullCheck(guest.getFullname())) {
                name.setVisibility(View.GONE);
                avatar.configureUser("", guest.isAppUser(), null);
                avatar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dodger_blue));
                avatar.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_white_big_margin_36dp));
            } else {
                name.setText(guest.getFullname());
                name.setVisibility(View.VISIBLE);

                avatar.configureUser(guest.getFullname(), guest.isAppUser(), guest.getPhotoUri());
            }

            // subtitle
            if (TextUtils.safeNullCheck(guest.getContactMethodDisplayName())) {
                // The invited_via format string takes the contact method display name as its
                // single argument.
                subtitle.setText(String.format(getString(R.string.invited_via), guest.getContactMethodDisplayName()));
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            // label
            if (guest.getState() != null) {
                // accepted maps to green attending, declined to red not attending, and any other
                // state, such as pending or delivery_failed, to grey undecided.
                switch (guest.getState()) {
                    case "accepted":
                        label.setText(R.string.attending);
                        label.setBackgroundResource(R.drawable.bg_green_rounded_corners);
                        break;
                    case "declined":
                        label.setText(R.string.not_attending);
                        label.setBackgroundResource(R.drawable.bg_red_rounded_corners);
                        break;
                    default:
                        label.setText(R.string.undecided);
                        label.setBackgroundResource(R.drawable.bg_grey_rounded_corners);
                        break;
                }
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
        } else {
            // With no guest the header shows the generic guest title and the same placeholder
            // avatar, and hides the subtitle and label.
            name.setText(R.string.guest);
            subtitle.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            avatar.configureUser("", false, null);
            avatar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dodger_blue));
            avatar.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_white_big_margin_36dp));
        }

        // The literal goes first in each equals call, so a null state yields false instead of
        // throwing.
        boolean isGuestStatePending = guest != null && "pending".equals(guest.getState());
        boolean isGuestStateFailed = guest != null && "delivery_failed".equals(guest.getState());
        boolean isGuestStateAccepted = guest != null && "accepted".equals(guest.getState());

        // Example: a guest able to cohost, not the host, state accepted, with canMakeCoHost true
        // shows the row; the same guest with state delivery_failed hides it.
        promoteGuestItem.setVisibility(guest != null && guest.isAbleToCoHost() && canMakeCoHost && !guest.isHost() && !isGuestStateFailed ? View.VISIBLE : View.GONE);
        // Needs a non-draft event, a state other than pending, and either ticket creation off or a
        // free event; with canCreateTicket true and isFreeTicket false the row hides even for an
        // accepted guest.
        updateRsvpItem.setVisibility(guest != null && canMakeCoHost && (!isDraft && !isGuestStatePending && (!canCreateTicket || isFreeTicket)) ? View.VISIBLE : View.GONE);
        // Only accepted guests get this row, under the same ticket rule; unlike RSVP there is no
        // draft check.
        updateCountItem.setVisibility(guest != null && canMakeCoHost && isGuestStateAccepted && (!canCreateTicket || isFreeTicket) ? View.VISIBLE : View.GONE);
        // Hidden only when there is no guest or the guest is the host and canMakeCoHost is also
        // false; with canMakeCoHost true the row shows even for the host or a null guest.
        deleteGuestItem.setVisibility((guest == null || guest.isHost()) && !canMakeCoHost ? View.GONE : View.VISIBLE);

        // The promote row toggles its text for an existing cohost; the same promote listener
        // handles both cases.
        if (guest != null && guest.isCoHost()) {
            promoteGuestText.setText(R.string.unpromote_cohost);
        } else {
            promoteGuestText.setText(R.string.promote_to_cohost);
        }

        // buttons
        deleteGuestItem.setOnClickListener(this);
        // All four rows route through onClick; rows set to GONE stay wired but cannot be tapped.
        updateRsvpItem.setOnClickListener(this);
        updateCountItem.setOnClickListener(this);
        promoteGuestItem.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The listener for the tapped row gets the tapped view, then the sheet dismisses. If the
        // listener is not set, for example after the sheet is re-created, the sheet only dismisses.
        switch (view.getId()) {
            case R.id.action_delete_guest:
                if (deleteGuestClickListener != null) deleteGuestClickListener.onClick(view);
                break;
            case R.id.action_promote_guest:
                if (promoteCohostClickListener != null) promoteCohostClickListener.onClick(view);
                break;
            case R.id.action_update_count:
                if (updateCountClickListener != null) updateCountClickListener.onClick(view);
                break;
            case R.id.action_update_rsvp:
                if (updateRsvpClickListener != null) updateRsvpClickListener.onClick(view);
                break;
        }
        // Dismiss runs after the listener returns, so the listener still runs while the sheet is
        // attached.
        dismiss();
    }

    public void setDeleteGuestClickListener(View.OnClickListener deleteGuestClickListener) {
        this.deleteGuestClickListener = deleteGuestClickListener;
    }

    public void setUpdateRsvpClickListener(View.OnClickListener updateRsvpClickListener) {
        this.updateRsvpClickListener = updateRsvpClickListener;
    }

    public void setUpdateCountClickListener(View.OnClickListener updateCountClickListener) {
        this.updateCountClickListener = updateCountClickListener;
    }

    public void setPromoteCohostClickListener(View.OnClickListener promoteCohostClickListener) {
        this.promoteCohostClickListener = promoteCohostClickListener;
    }
}
