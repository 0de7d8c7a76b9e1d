/*
 * Lets the user add web links to one event and delete them, shown as a list read from Realm. Each
 * edit of the URL field re-runs validation against Patterns.WEB_URL, which recolours the input
 * icons and enables or disables the Done menu view. Sending shows a loading HUD and calls
 * Api.unfurlLink; the reply arrives as EventLinkUnfurled over EventBus and clears the input, may
 * close the screen and may store a partner brand on the event. onStart queries the links and adds
 * a change listener that refreshes the empty view and title, and onStop removes it. EventBus stays
 * registered from the first onStart until onDestroy.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventLinkHasBeenDeleted;
import io.quarafen.quarafen.events.EventLinkUnfurled;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.EventLinkAdapter;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventLinksActivity extends BaseActivity {

    private String eventId;
    /**
     * Set when Done is pressed with a valid URL still typed; the screen then closes with RESULT_OK
     * only after a successful unfurl reply.
     */
    private boolean shouldQuit = false;

    // Views
    private RecyclerView recyclerView;
    private View emptyView;
    private EditText editUrl;
    private ImageView linkIcon;
    private ImageView urlCheck;
    private ImageView urlClear;
    private HudAlert hudView;
    private EventLinkAdapter adapter;

    /**
     * Live Realm results for this event's links, re-queried on every onStart.
     */
    private RealmResults<EventLink> realmLinks;
    private ActionBar actionBar;

    // Done menu
    private View menuNextView;

    // Default empty edit text focus to not focus in URL
    private View defaultFocusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Transitions are set before super.onCreate so the screen slides in from the
                // bottom and back out the same way.
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception e) {

            }
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_links);
        eventId = getIntent().getStringExtra("extra_event_id");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The close icon replaces the up arrow; pressing it returns RESULT_CANCELED through
            // onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        defaultFocusView = findViewById(R.id.default_focus_view);
        editUrl = findViewById(R.id.edit_url);
        urlCheck = findViewById(R.id.link_check);
        urlClear = findViewById(R.id.link_delete);
        linkIcon = findViewById(R.id.link_icon);
        hudView = findViewById(R.id.hud);
        recyclerView = findViewById(R.id.link_recyclerview);
        emptyView = findViewById(R.id.empty_view);

        defaultFocusView.requestFocus();

        // Url listener
        editUrl.addTextChangedListener(new MyTextWatcher(editUrl));

        urlCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUrl();
            }
        });


        urlClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text fires the watcher, which re-validates the empty field and
                // updates the Done button.
                editUrl.setText("");
            }
        });


        editUrl.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Only ENTER's down event sends, so one key press does not send twice;
                        // returning true consumes it.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (
                                keyCode == KeyEvent.KEYCODE_ENTER)) {
                            // send link

                            sendUrl();
                            return true;
                        }
                        return false;
                    }
                }
        );

        setupRecyclerView();
    }

    private void setupRecyclerView() {

        // Create adapter
        adapter = new EventLinkAdapter(this, null, new IDClickListener() {
            @Override
            public void onClick(View sourceView, final String id, int position) {

                if (realmIsValid()) {

                    final EventLink link = EventLink.findById(id, getRealm());
                    if (link != null) {

                        Event event = Event.findById(link.getEventId(), getRealm());
                        // The server delete is sent only when the link's event exists and is not a
                        // local draft; links of local drafts are removed locally only.
                        if (event != null && !event.isLocalDraft()) {
                            Api.deleteEventLink(eventId, id, link.getUpdatedAt(), EventLinksActivity.this);

                        }

                        // Local removal runs 400 ms later and re-checks the Realm and the link
                        // first, since either may have closed or been deleted during the wait.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!realmIsValid() || !link.isValid()) {
                                    return;
                                }
                                getRealm().executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        link.deleteFromRealm();
                                    }
                                });
                            }
                        }, 400);

                    }
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

    }

    private void showOrHideEmptyView() {

        // The list is shown only with a valid Realm and at least one link; otherwise the empty
        // view replaces it.
        if(realmIsValid() && realmLinks != null && realmLinks.size()!=0){
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    //Helper
    private void sendUrl() {
        if (validateUrl()) {
            LayoutUtils.dismissKeyboard(EventLinksActivity.this);
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading_link), true, null);

            String urlString = editUrl.getText().toString().trim();

            if (!urlString.startsWith("http")) {
                urlString = "http://" + urlString;
            }

            Api.unfurlLink(urlString, eventId, EventLinksActivity.this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again after each stop while unregistering waits for onDestroy, and EventBus
        // rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        realmLinks = EventLink.findAllByEvent(eventId, getRealm());
        if (adapter != null) {
            adapter.updateData(realmLinks);
        }
        updateToolbar();


        // Realm listener
        realmLinks.addChangeListener(new RealmChangeListener<RealmResults<EventLink>>() {
            @Override
            public void onChange(RealmResults<EventLink> element) {
                showOrHideEmptyView();
                updateToolbar();
            }
        });

        showOrHideEmptyView();

        // With no links yet, focus moves to the URL field to invite the first entry.
        if (realmLinks == null || realmLinks.size() == 0) {
            editUrl.requestFocus();
        }
    }

    @Override
    protected void onStop() {

        if (realmLinks != null) {
            realmLinks.removeChangeListeners();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The link is already gone from the list; only a failed delete on the server is told.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventLinkHasBeenDeleted busMessage) {
        if (busMessage.exception != null) {
            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventLinkUnfurled busMessage) {

        // Replies for other events are ignored; the HUD is hidden for this event's reply whether
        // it succeeded or failed.
        if (busMessage != null && busMessage.eventId != null && busMessage.eventId.equals(eventId)) {
            AlertUtils.hideHud(hudView);

            if (busMessage.exception == null) {

                // Only a send started from Done closes the screen; an ordinary send keeps it open
                // for more links.
                if (shouldQuit) {
                    quitActivity(RESULT_OK);
                }

            } else {
                String error = getString(R.string.unfurl_error_message);
                Toast.makeText(EventLinksActivity.this, error, Toast.LENGTH_LONG).show();
            }

            // Clearing the field fires the watcher, whose validation marks the check icon invalid
            // for empty text; the next two lines then set it back to neutral.
            editUrl.setText("");
            // That will reset the check button to disabled state
            urlCheck.setColorFilter(ContextCompat.getColor(this, R.color.bombay));
            urlCheck.setAlpha(1f);

            defaultFocusView.requestFocus();

            // Detect partner
            String brand = Partner.fromLink(busMessage.link);
            if ("stella_dot".equals(brand)) {
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            Event event = Event.findById(eventId, getRealm());

                            if (event != null) {
                                event.setPartnerBrand("stella_dot");
                            }
                        }
                    });
                }

            } else if ("keep_collective".equals(brand)) {
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            Event event = Event.findById(eventId, getRealm());

                            if (event != null) {
                                event.setPartnerBrand("keep_collective");
                            }
                        }
                    });
                }
            }
        }
    }

    //
    // Done
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.custom_option, menu);

        // The custom action view stands in for a plain menu item; its arrow is hidden and its text
        // reads Done.
        menuNextView = menu.findItem(R.id.custom_action).getActionView();
        TextView actionText = menuNextView.findViewById(R.id.action_text);
        actionText.setText(R.string.done);
        actionText.setTextColor(ContextCompat.getColor(this, R.color.textColorAccent));

        View nextArrow = menuNextView.findViewById(R.id.next_arrow);
        nextArrow.setVisibility(View.GONE);

        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present, only a valid URL proceeds and closing waits for the unfurl
                // reply; with an empty field the screen closes at once with RESULT_OK.
                if (TextUtils.safeNullCheck(editUrl.getText().toString())) {
                    if (validateUrl()) {
                        shouldQuit = true;
                        sendUrl();
                    }

                } else {
                    // Go back
                    quitActivity(RESULT_OK);
                }
            }
        });

        // Sets the Done view's starting state, as the watcher has not run yet.
        updateMenuNextButton();

        return true;
    }

    private void updateMenuNextButton() {
        // Done is enabled for an empty field or a valid URL, and dimmed to 0.3 alpha and made
        // unclickable otherwise; menuNextView is null until the menu is created.
        boolean correctNextState = true;

        if(TextUtils.safeNullCheck(editUrl.getText().toString())){
            correctNextState = validateUrl();
        }

        if (menuNextView != null) {
            menuNextView.setAlpha(correctNextState ? 1.0f : 0.3f);
            menuNextView.setClickable(correctNextState);
            menuNextView.setEnabled(correctNextState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            quitActivity(RESULT_CANCELED);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // Helpers
    //

    private void updateToolbar() {
        if(actionBar != null) {

            if(realmLinks != null && realmLinks.size() > 0) {
                // Appends the link count, e.g. three links give the title followed by " - 3"; with
                // none, the plain title is used.
                actionBar.setTitle(getString(R.string.title_activity_event_links) + " - " + realmLinks.size());
            } else {
                actionBar.setTitle(getString(R.string.title_activity_event_links));
            }
        }
    }

    /*
    * Validates the entered URL and updates the input icons
    * */
    private boolean validateUrl() {

        // Validation has side effects: it shows the clear button and darkens the link icon for
        // non-empty text, then colours the check icon green or half-transparent red. The trimmed
        // text must match Patterns.WEB_URL in full, so an empty field returns false.
        String urlString = editUrl.getText().toString().trim();

        if (TextUtils.safeNullCheck(urlString)) {
            urlClear.setVisibility(View.VISIBLE);
            linkIcon.setColorFilter(ContextCompat.getColor(this, R.color.mine_shaft));

        } else {
            urlClear.setVisibility(View.GONE);
            linkIcon.setColorFilter(ContextCompat.getColor(this, R.color.gray_chateau));
        }

        if (!Patterns.WEB_URL.matcher(urlString).matches()) {
            urlCheck.setColorFilter(ContextCompat.getColor(this, R.color.radical_red));
            urlCheck.setAlpha(0.5f);

            return false;
        }

        // Valid link
        urlCheck.setColorFilter(ContextCompat.getColor(this, R.color.shamrock));
        urlCheck.setAlpha(1f);

        return true;
    }

    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {
            // The id check limits the work to the URL field, the only view this watcher is
            // attached to here.
            if (view.getId() == R.id.edit_url) {
                validateUrl();
                updateMenuNextButton();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * The caller's onActivityResult must match request code REQUEST_ADD_LINKS.
     */
    public static void startForResultUsing(Activity activity, String eventId) {

        // The scene-transition options give the slide animation set in onCreate; the result comes
        // back under REQUEST_ADD_LINKS.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);

        Intent intent = new Intent(activity, EventLinksActivity.class);
        intent.putExtra("extra_event_id", eventId);
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_ADD_LINKS, options.toBundle());
    }
}
