/*
 * Edits an event's description and custom host name, using the Realm Event whose id is passed in
 * the fragment arguments. onCreate reads the id, onCreateView builds the two fields and the
 * host-name clear button, onStart loads the event and fills the fields, and validateStep writes
 * the trimmed text back inside a Realm transaction. The options menu holds a links action whose
 * badge shows how many EventLink rows belong to the event. Both menu actions post HideTooltip on
 * the default EventBus before they open another activity.
 */
package io.quarafen.quarafen.view.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.HideTooltip;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.EditEventSettingsActivity;
import io.quarafen.quarafen.view.activity.EventLinksActivity;
import io.quarafen.quarafen.view.customview.Badge;
import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;

public class CreateInviteDescriptionFragment extends BaseFragment {
    public static final String TAG = "CreateInviteDescriptionFragment";

    /**
     * Stays null until the lookup in onStart finds a match, and validateStep refuses to save while
     * it is null.
     */
    private Event event;
    private String eventId;
    private EditText editEventDescription;
    private EditText editCustomHostName;
    private View clearHostName;
    private Badge countBadge;

    public CreateInviteDescriptionFragment() {
        // Required no-arg constructor
    }

    /**
     * The id travels in the arguments bundle so it survives recreation through the no-arg
     * constructor, and onCreate reads it back under the same key.
     */
    public static CreateInviteDescriptionFragment newInstance(String eventId) {
        CreateInviteDescriptionFragment fragment = new CreateInviteDescriptionFragment();

        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getString("extra_event_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_invite_description, container, false);

        editCustomHostName = view.findViewById(R.id.edit_host_name);
        clearHostName = view.findViewById(R.id.host_name_clear);
        editEventDescription = view.findViewById(R.id.edit_event_description);
        editEventDescription.setHint(getString(R.string.description_hint)
                + " \uD83C\uDF78\uD83C\uDF88\uD83C\uDF89\uD83C\uDF70");

        // The watcher keeps the clear button's visibility in step with the host-name text.
        editCustomHostName.addTextChangedListener(new MyTextWatcher(editCustomHostName));
        // The button starts hidden. When onStart fills in a stored host name, the watcher fires
        // and shows it.
        clearHostName.setVisibility(View.GONE);
        clearHostName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides this button again.
                editCustomHostName.setText("");
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // This runs on every start, so after the user returns from the links or settings
            // screen both fields are refilled from the stored event. An exception here is only
            // printed, and event keeps whatever value it had before.
            event = getRealm().where(Event.class).equalTo("id", eventId).findFirst();

            if (event != null) {
                // A field is overwritten only when TextUtils.safeNullCheck accepts the stored
                // value. Otherwise it keeps its current content, or shows the hint when empty.
                if (TextUtils.safeNullCheck(event.getDescription())) {
                    editEventDescription.setText(event.getDescription());
                }
                if (TextUtils.safeNullCheck(event.getCustomHostName())) {
                    editCustomHostName.setText(event.getCustomHostName());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume, because the number of links can change while
        // EventLinksActivity is open.
        updateLinksCount();

        if (activity != null) {
            Mixpanel.getInstance(activity).track("Description Viewed");
        }
    }

    /**
     * The keyboard is dismissed first in every case. The method returns false without saving if
     * the Realm is invalid or no event was loaded.
     */
    public boolean validateStep() {
        LayoutUtils.dismissKeyboard(activity);

        if (realmIsValid() && event != null) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Both values are trimmed before storing, so "  Ann's party " is saved as
                    // "Ann's party".
                    event.setDescription(editEventDescription.getText().toString().trim());
                    event.setCustomHostName(editCustomHostName.getText().toString().trim());
                }
            });
            return true;
        }

        return false;
    }

    private void updateLinksCount() {
        // countBadge stays null until the menu is built. A call before that does nothing, and
        // onCreateOptionsMenu repeats the call once the badge exists.
        if (realmIsValid() && countBadge != null) {
            RealmResults<EventLink> linkList = EventLink.findAllByEvent(eventId, getRealm());

            // For example, 3 links show the badge with text "3", and 0 links or a null result hide
            // it.
            if (linkList != null && linkList.size() > 0) {
                countBadge.setText(String.valueOf(linkList.size()));
                countBadge.setVisibility(View.VISIBLE);
            } else {
                countBadge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.description, menu);

        MenuItem linksMenuItem = menu.findItem(R.id.action_links);
        if (linksMenuItem != null) {
            // The links item uses an action view, so its clicks are handled by this listener on
            // the view.
            linksMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new HideTooltip());

                    EventLinksActivity.startForResultUsing(activity, eventId);
                }
            });

            countBadge = linksMenuItem.getActionView().findViewById(R.id.count_badge);
            updateLinksCount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item id skips this block and goes only to the superclass.
        if (item.getItemId() == R.id.action_event_settings) {
            EventBus.getDefault().post(new HideTooltip());

            EditEventSettingsActivity.startUsing(activity, eventId, false,true);

            if (activity != null) {
                Mixpanel.getInstance(activity).track("Event Settings Button Tapped");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the view it was attached to, so afterTextChanged can check which field changed.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Nothing to do here
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Nothing to do here
        }

        public void afterTextChanged(Editable editable) {
            // Only the host-name field drives the clear button. Watchers on other fields would do
            // nothing here.
            if (view.getId() == R.id.edit_host_name) {
                if (editCustomHostName.getText().length() > 0) {
                    clearHostName.setVisibility(View.VISIBLE);
                } else {
                    clearHostName.setVisibility(View.GONE);
                }
            }
        }
    }
}
