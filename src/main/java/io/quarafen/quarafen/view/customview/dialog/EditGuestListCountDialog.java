/*
 * Shows a dialog for changing the stored adult and child counts of one invitation, or for
 * confirming attendance when isAttend is set. newInstance packs the ids and the flag into the
 * arguments, and onCreateDialog builds the view and the bold title. init runs from onStart and
 * loads the event's counting flags and the invitation's stored counts from Realm into the labels
 * and into the guestCount and childCount fields. onClick steps those fields and calls
 * updateGuestCounts, which refreshes the labels and decides whether Save may be pressed. Save
 * writes both counts in a Realm transaction, hands the invitation id to the host activity and
 * dismisses.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.view.activity.EventGuestListActivity;
import io.realm.Realm;

/**
 * A single listener, this class, serves all six clickable views, and onClick tells them apart by
 * view id.
 */
public class EditGuestListCountDialog extends DialogFragment implements View.OnClickListener {


    private TextView adultCountText;
    private TextView childCountText;
    private TextView nameText;
    private ImageView guestCountMinus;
    private ImageView guestCountPlus;
    private ImageView childCountMinus;
    private ImageView childCountPlus;
    private ImageView cancelButton;
    private TextView saveButton;
    private TextView nameIncludeText;
    private TextView nameTitleText;
    private LinearLayout layoutGuestTitle;
    private LinearLayout layoutAttendTitle;
    private View childCountZone;
    private Activity activity;
    private Invitation invitation;

    private String customUniqueId;
    private String guestName;
    private String eventId;

    /**
     * Working copies that onClick changes; the invitation keeps its stored values until Save
     * writes these into it.
     */
    private int guestCount;
    private int childCount;

    /**
     * Both start false and keep their value when init finds no event; while isGuestCountEnabled is
     * false, updateGuestCounts changes nothing.
     */
    private boolean isGuestCountEnabled;
    private boolean isChildCountEnabled;

    private Boolean isAttend = false;

    /**
     * Strings and the attend flag go in the arguments bundle, and the activity is kept in a field
     * that onCreateDialog sets again from the host, as a recreated dialog has only the bundle.
     * Every later step reads resources and the result target through that field.
     */
    public static EditGuestListCountDialog newInstance(String customUniqueId,
                                                       String guestName,
                                                       String eventId,
                                                       boolean isAttend,
                                                       FragmentActivity activity) {
        EditGuestListCountDialog fragment = new EditGuestListCountDialog();
        Bundle bundle = new Bundle();
        bundle.putString("customUniqueId", customUniqueId);
        bundle.putString("guestName", guestName);
        bundle.putString("eventId", eventId);
        bundle.putBoolean("isAttend", isAttend);
        fragment.activity = activity;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are read on every creation, including after recreation, so the fragment must
        // have been built through newInstance.
        customUniqueId = getArguments().getString("customUniqueId");
        guestName = getArguments().getString("guestName");
        eventId = getArguments().getString("eventId");
        isAttend = getArguments().getBoolean("isAttend");
        activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_guest_list_count, null);

        guestCountMinus = view.findViewById(R.id.rsvp_guest_decrement);
        guestCountPlus = view.findViewById(R.id.rsvp_guest_increment);
        childCountMinus = view.findViewById(R.id.rsvp_child_decrement);
        childCountPlus = view.findViewById(R.id.rsvp_child_increment);
        childCountZone = view.findViewById(R.id.rsvp_child_count_zone);
        adultCountText = view.findViewById(R.id.rsvp_guest_count);
        childCountText = view.findViewById(R.id.rsvp_child_count);
        nameText = view.findViewById(R.id.text_invitation_name);
        nameIncludeText = view.findViewById(R.id.text_invitation_name_include);
        nameTitleText = view.findViewById(R.id.text_name_attend_title);
        saveButton = view.findViewById(R.id.save_guest_count_btn);
        cancelButton = view.findViewById(R.id.cancel_button);
        layoutGuestTitle = view.findViewById(R.id.layout_guest_count_title);
        layoutAttendTitle = view.findViewById(R.id.layout_guest_attend_title);

        // Save starts faded, and only updateGuestCounts brings it to full opacity, once a count
        // differs from the stored one.
        saveButton.setAlpha(0.3f);

        TextView titleText = view.findViewById(R.id.text_guest_count_title);
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
        String titleStart = activity.getString(R.string.update_guest_count_title_before);
        String titleMiddle = activity.getString(R.string.update_guest_count_title_center);
        String titleEnd = activity.getString(R.string.update_guest_count_title_end);
        titleBuilder.append(titleStart);
        // start and end bracket the space plus titleMiddle, so only that part is bold. With
        // parts "A", "B" and "C" the text is "A B C", start is 1, end is 3, and " B" is bold.
        int start = titleBuilder.length();
        titleBuilder.append(" ").append(titleMiddle);
        int end = titleBuilder.length();
        titleBuilder.append(" ").append(titleEnd);
        titleBuilder.setSpan(
                new StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(titleBuilder);

        builder.setView(view);

        // All six views route to onClick in this class.
        guestCountMinus.setOnClickListener(this);
        guestCountPlus.setOnClickListener(this);
        childCountMinus.setOnClickListener(this);
        childCountPlus.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return builder.create();
    }

    public void init() {

        // A default Realm instance is opened for the two lookups and closed right after them.
        Realm realm = Realm.getDefaultInstance();
        Event currentEvent = Event.findById(eventId, realm);
        // When no event matches eventId, the two flags keep their earlier values, which are false
        // on the first run.
        if (currentEvent != null) {
            isGuestCountEnabled = currentEvent.isGuestCountEnabled();
            isChildCountEnabled = currentEvent.isChildCountEnabled();
        }

        invitation = Invitation.findById(customUniqueId, realm);
        realm.close();

        // Because init runs on every onStart, the working counts go back to the stored values each
        // time the dialog starts, which drops any steps not yet saved.
        guestCount = invitation.getGuestCount();
        childCount = invitation.getChildCount();

        // The label defaults to the guest plural, with guestCount choosing the quantity form; when
        // child counting is on, it is overwritten with the adult plural and the kids label is
        // filled as well.
        adultCountText.setText(activity.getResources().getQuantityString(
                R.plurals.numberOfGuests,
                guestCount,
                guestCount));

        if (isChildCountEnabled) {
            adultCountText.setText(activity.getResources().getQuantityString(R.plurals.numberOfAdults, guestCount, guestCount));
            childCountText.setText(activity.getResources().getQuantityString(R.plurals.numberOfKids, childCount, childCount));
            childCountZone.setVisibility(View.VISIBLE);
        }

        // Attend mode puts guestName into the two attend title texts through String.format and
        // renames Save; otherwise only the plain name text is set.
        if (isAttend){
            nameIncludeText.setText((String.format(activity.getString(R.string.update_guest_count_attend_title_include), guestName)));
            nameTitleText.setText((String.format(activity.getString(R.string.update_guest_count_attend_title_head), guestName)));
            saveButton.setText((activity.getString(R.string.update_guest_count_attend_button)));
        } else {
            nameText.setText(guestName);
        }

        // Exactly one of the two title layouts is visible, chosen by isAttend.
        layoutAttendTitle.setVisibility(isAttend ? View.VISIBLE : View.GONE);
        layoutGuestTitle.setVisibility(isAttend ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onStart() {
        super.onStart();
        // init runs after super.onStart, when the views built in onCreateDialog exist, and it runs
        // again after each stop and restart.
        init();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onClick(View v) {
        // Each counter steps by one within 0..MAX_GUEST_COUNT or 0..MAX_CHILD_COUNT. A press at a bound does nothing and skips the
        // refresh.
        switch (v.getId()) {
            case R.id.rsvp_guest_decrement:
                if (guestCount > 0) {
                    guestCount--;
                    updateGuestCounts();
                }
                break;
            case R.id.rsvp_guest_increment:
                if (guestCount < Invitation.MAX_GUEST_COUNT) {
                    guestCount++;
                    updateGuestCounts();
                }
                break;
            case R.id.rsvp_child_decrement:
                if (childCount > 0) {
                    childCount--;
                    updateGuestCounts();
                }
                break;
            case R.id.rsvp_child_increment:
                if (childCount < Invitation.MAX_CHILD_COUNT) {
                    childCount++;
                    updateGuestCounts();
                }
                break;
            case R.id.save_guest_count_btn:

                // Save is faded and disabled first, so further taps can't repeat the write while
                // this runs.
                if (saveButton != null) {
                    saveButton.setAlpha(0.3f);
                    saveButton.setClickable(false);
                    saveButton.setEnabled(false);
                }

                // Both counts go into the invitation inside one transaction, so neither is stored
                // without the other.
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        invitation.setGuestCount(guestCount);
                        invitation.setChildCount(childCount);
                    }
                });
                realm.close();

                try {
                    // The host must be an EventGuestListActivity; otherwise the cast failure is
                    // rethrown with a message naming the context.
                    final EventGuestListActivity callingActivity = (EventGuestListActivity) activity;
                    callingActivity.eventGuestCountSave(invitation.getId());
                } catch (ClassCastException ignored) {
                    throw new ClassCastException(getContext().toString() + " must extend EventGuestListActivity");
                }

                // dismiss runs only when the host call returned normally.
                dismiss();
                break;
            case R.id.cancel_button:
                dismiss();
                break;
        }
    }


    /**
     * Refreshes the labels, the fade of the step buttons and the Save state from the working
     * counts. It does nothing when the event doesn't enable guest counting, so Save then stays
     * faded.
     */
    private void updateGuestCounts() {
        if (isGuestCountEnabled) {

            adultCountText.setText(activity.getResources().getQuantityString(R.plurals.numberOfGuests, guestCount, guestCount));
            // Minus fades at 0 and plus fades at MAX_GUEST_COUNT or MAX_CHILD_COUNT, the same limits onClick enforces.
            guestCountMinus.setAlpha(guestCount <= 0 ? 0.3f : 1.f);
            guestCountPlus.setAlpha(guestCount >= Invitation.MAX_GUEST_COUNT ? 0.3f : 1.f);

            if (isChildCountEnabled) {
                adultCountText.setText(activity.getResources().getQuantityString(R.plurals.numberOfAdults, guestCount, guestCount));
                childCountText.setText(activity.getResources().getQuantityString(R.plurals.numberOfKids, childCount, childCount));
                childCountMinus.setAlpha(childCount <= 0 ? 0.3f : 1.f);
                childCountPlus.setAlpha(childCount >= Invitation.MAX_CHILD_COUNT ? 0.3f : 1.f);
            }

            // Save is enabled only when a count differs from its stored value and the total is
            // above zero. With 2 adults and 0 kids stored, a plus tap gives 3 and enables Save, a
            // minus tap back to 2 disables it, and 0 adults with 0 kids disables it too.
            if ((guestCount - invitation.getGuestCount() == 0 && childCount - invitation.getChildCount() == 0)
                    || guestCount + childCount == 0) {
                saveButton.setAlpha(0.3f);
                saveButton.setClickable(false);
                saveButton.setEnabled(false);
            } else {
                saveButton.setAlpha(1.f);
                saveButton.setClickable(true);
                saveButton.setEnabled(true);
            }
        }
    }

}
