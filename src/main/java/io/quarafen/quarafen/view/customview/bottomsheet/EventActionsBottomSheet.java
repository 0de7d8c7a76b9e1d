/*
 * Shows a fully expanded bottom sheet of actions on one event, titled with its name. newInstance
 * stores the id, name and the draft and ownership flags as arguments, and the activity and two
 * click listeners in fields. onCreateView uses the flags to choose which actions are visible and
 * the delete label. onClick opens the event details screen itself and passes invite and delete to
 * the caller's listeners, then dismisses the sheet.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;

public class EventActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Read from arguments in onCreate; isDraft shows the invite row and picks the delete label,
     * and isMyEvent shows the delete row.
     */
    private String eventId, eventName;
    private boolean isDraft, isMyEvent;
    private FragmentActivity activity;
    /**
     * Invoked with a null view from onClick; held in fields, not arguments.
     */
    private View.OnClickListener finalizeDraftClickListener, deleteEventClickListener;

    /**
     * Both flags start false, matching the defaults used when arguments lack them.
     */
    public EventActionsBottomSheet() {
        this.isDraft = false;
        this.isMyEvent = false;
    }

    /**
     * Use this rather than the constructor so the activity and both listeners are in place before
     * the sheet is shown.
     */
    public static EventActionsBottomSheet newInstance(final FragmentActivity activity, final String eventId, final String eventName, final boolean isDraft, final boolean isMyEvent, final View.OnClickListener finalizeDraftClickListener, final View.OnClickListener deleteEventClickListener) {
        final EventActionsBottomSheet instance = new EventActionsBottomSheet();
        final Bundle bundle = new Bundle();
        bundle.putString("extra_event_id", eventId);
        bundle.putString("extra_event_name", eventName);
        bundle.putBoolean("extra_event_is_draft", isDraft);
        bundle.putBoolean("extra_event_is_my_event", isMyEvent);
        instance.setArguments(bundle);
        instance.setActivity(activity);
        instance.setFinalizeDraftClickListener(finalizeDraftClickListener);
        instance.setDeleteEventClickListener(deleteEventClickListener);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys leave the strings null and the flags false.
        final Bundle bundle = getArguments();
        if(bundle != null) {
            eventId = bundle.getString("extra_event_id", null);
            eventName = bundle.getString("extra_event_name", null);
            isDraft = bundle.getBoolean("extra_event_is_draft", false);
            isMyEvent = bundle.getBoolean("extra_event_is_my_event", false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Forces the Material sheet container to the expanded state when the dialog shows.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
                if(bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bottom_sheet_event_actions, container, false);
        final TextView title = view.findViewById(R.id.event_name);
        final View sendInviteAction = view.findViewById(R.id.action_send_invite);
        final View deleteEventAction = view.findViewById(R.id.action_delete_event);
        final TextView deleteEventText = view.findViewById(R.id.action_delete_event_text);

        // Uses the generic event-actions title when safeNullCheck rejects the event name.
        if(TextUtils.safeNullCheck(eventName)) {
            title.setText(eventName);
        }
        else {
            title.setText(R.string.event_actions);
        }
        // Example: isDraft true and isMyEvent false shows send-invite, hides delete, and still
        // sets the hidden delete label to delete_draft; both false shows only event details.
        sendInviteAction.setVisibility(isDraft ? View.VISIBLE : View.GONE);
        deleteEventAction.setVisibility(isMyEvent ? View.VISIBLE : View.GONE);
        deleteEventText.setText(isDraft ? R.string.delete_draft : R.string.delete_event);

        view.findViewById(R.id.action_event_details).setOnClickListener(this);
        deleteEventAction.setOnClickListener(this);
        sendInviteAction.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View v) {
        // With no activity set, clicks only dismiss the sheet.
        if(activity != null) {
            switch (v.getId()) {
                case R.id.action_event_details: {
                    showEventDetailsActivity();
                    break;
                }
                case R.id.action_send_invite: {
                    // Hidden rows never receive clicks, so this listener is reached only for
                    // drafts and the delete listener only for the user's own events.
                    finalizeDraftClickListener.onClick(null);
                    break;
                }
                case R.id.action_delete_event: {
                    deleteEventClickListener.onClick(null);
                    break;
                }
            }
        }
        // Dismisses after every click, whichever action ran.
        dismiss();
    }

    private void showEventDetailsActivity() {
        // The scene transition options come from the stored activity, which must be non-null here,
        // as onClick checks.
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        final Intent intent = new Intent(activity, EventDetailsActivity.class);
        // EventDetailsActivity must read the id under this same extra key.
        intent.putExtra("extra_event_id", eventId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    public void setActivity(final FragmentActivity activity) {
        this.activity = activity;
    }

    public void setFinalizeDraftClickListener(final View.OnClickListener finalizeDraftClickListener) {
        this.finalizeDraftClickListener = finalizeDraftClickListener;
    }

    public void setDeleteEventClickListener(final View.OnClickListener deleteEventClickListener) {
        this.deleteEventClickListener = deleteEventClickListener;
    }

}
