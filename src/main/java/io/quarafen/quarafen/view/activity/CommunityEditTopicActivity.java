/*
 * Lets the user create a chat topic in a community, rename an existing one or delete it. The
 * screen is in edit mode when the topic id extra passes TextUtils.safeNullCheck, and in create
 * mode otherwise. Each save or delete goes one of two ways: for an active community a TopicRequest
 * call is made and the screen waits for the matching created, updated or deleted event on the
 * EventBus; otherwise Realm is changed directly and the same event is posted locally. Both routes
 * end in the same subscriber methods, which adjust the community's topic count, hide the hud and
 * quit. A text watcher reruns validateFields on every edit to refresh the counter and enable or
 * disable saving.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.TopicHasBeenCreated;
import io.quarafen.quarafen.events.TopicHasBeenDeleted;
import io.quarafen.quarafen.events.TopicHasBeenUpdated;
import io.quarafen.quarafen.io.api.requests.TopicRequest;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.realm.Realm;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommunityEditTopicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key of the boolean extra; true sends changes to the server through TopicRequest, while false
     * (also the getBooleanExtra default) applies them only to Realm.
     */
    public static final String EXTRA_COMMUNITY_IS_ACTIVE = "extra_community_is_active";
    /**
     * validateFields only uses this in the counter text, e.g. a 12 character name shows "12/30".
     */
    public static final int MAX_TOPIC_NAME_CHAR_COUNT = 30;

    private String communityId;
    /**
     * When this fails TextUtils.safeNullCheck the screen creates a new topic instead of editing
     * one, and the delete menu item is hidden.
     */
    private String topicId;

    private EditText editTopicName;
    private TextView topicNameCharCount;
    private TextView saveButton;
    private ImageView topicNameDeleteButton;
    private HudView hud;

    /**
     * Name loaded from Realm in updateData; dataHasBeenEdited compares the field against it, so
     * for a new topic any non-empty text counts as an edit.
     */
    private String oldName = "";
    private String oldDescription = "";
    private boolean startedTypingDescription = false;
    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window transitions are set before super.onCreate and setContentView, and any exception
        // here is swallowed so the screen still opens without the slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) {}
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_edit_topic);

        Intent intent = getIntent();
        // These literal keys must match the ones written by startUsing.
        this.communityId = intent.getStringExtra("extra_community_id");
        this.topicId = intent.getStringExtra("extra_topic_id");
        this.isActive = intent.getBooleanExtra(EXTRA_COMMUNITY_IS_ACTIVE, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.appBarLayout = findViewById(R.id.appbar);
        this.editTopicName = findViewById(R.id.topic_name_edit);
        this.topicNameCharCount = findViewById(R.id.description_char_count);
        this.saveButton = findViewById(R.id.save_button);
        this.topicNameDeleteButton = findViewById(R.id.topic_name_delete_button);
        this.hud = findViewById(R.id.hud);

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            if (TextUtils.safeNullCheck(this.topicId)) {
                ab.setTitle(R.string.edit_topic);
            } else {
                ab.setTitle(R.string.new_chat_topic);
            }
        }

        // The watcher is attached before updateData, so loading an existing name with setText
        // already runs validateFields once.
        this.editTopicName.addTextChangedListener(new MyTextWatcher(this.editTopicName));

        // validateFields may later remove this listener and put it back; for a new topic it stays
        // attached until the first keystroke.
        this.saveButton.setOnClickListener(this);
        this.topicNameDeleteButton.setOnClickListener(this);

        // For an existing topic "News", setText triggers validateFields, which finds the text
        // unchanged and dims the save button.
        updateData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so request results posted while the activity
        // is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Unlike the update and delete handlers, this one compares no id before acting. On success it
     * increments the community's topic count in a Realm transaction, which covers both the server
     * route and the local create route since neither increments it elsewhere. On error the error
     * hud is shown and the screen stays open so the user can retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicHasBeenCreated busMessage) {
        if (busMessage.exception == null) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Community community = Community.findById(communityId, realm);
                    if (community != null) {
                        community.setTopicCount(community.getTopicCount() + 1);
                    }
                }
            });
            AlertUtils.hideHud(hud);
            quitActivity();
        } else {
            // Show error
            AlertUtils.showHud(this.hud, HudView.ERROR, getString(R.string.error_updating), true, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicHasBeenUpdated busMessage) {
        // Events for other topics are ignored, so only the topic shown here can close the screen.
        if (busMessage != null &&
                TextUtils.safeNullCheck(busMessage.topicId) &&
                busMessage.topicId.equals(topicId)) {
                if (busMessage.exception == null) {
                    // Success
                    AlertUtils.hideHud(hud);
                    quitActivity();
                } else {
                    // Show error
                    AlertUtils.showHud(hud, HudView.ERROR, getString(R.string.error_updating), true, null);
                }
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicHasBeenDeleted busMessage) {
        if (busMessage != null &&
                TextUtils.safeNullCheck(busMessage.topicId) &&
                busMessage.topicId.equals(topicId)) {
            // The topic is looked up again because the local delete path has already removed it,
            // which is why the null check is needed, while the count decrement still runs exactly
            // once here.
            if (busMessage.exception == null) {
                // Success
                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        CommunityTopic communityTopic = CommunityTopic.findById(topicId, realm);
                        if (communityTopic != null) {
                            communityTopic.deleteFromRealm();
                        }

                        Community community = Community.findById(communityId, realm);
                        if (community != null) {
                            community.setTopicCount(community.getTopicCount() - 1);
                        }
                    }
                });
                AlertUtils.hideHud(hud);
                quitActivity();
            } else {
                // Show error
                AlertUtils.showHud(hud, HudView.ERROR, getString(R.string.error_updating), true, null);
            }
        }
    }

    /**
     * Only edit mode loads data; the cursor is placed after the last character so typing appends
     * to the loaded name.
     */
    private void updateData() {
        if (TextUtils.safeNullCheck(this.topicId)) {
            // Topic exists (Editing)
            CommunityTopic topic = CommunityTopic.findById(this.topicId, getRealm());
            if (topic != null) {
                oldName = (topic.getName() != null) ? topic.getName() : "";
                this.editTopicName.setText(oldName);
                this.editTopicName.setSelection(this.editTopicName.length());
            }
        }
    }

    /**
     * Refreshes the hint colour, clear button visibility, counter and save button, then returns
     * true only when the name is non-empty and differs from oldName. For example, with oldName
     * "News", the text "News" returns false and "News2" returns true, while an empty field returns
     * false and turns the hint red.
     */
    private boolean validateFields() {
        int topicNameLength = this.editTopicName.length();
        if (topicNameLength > 0) {
            editTopicName.setHintTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            topicNameDeleteButton.setVisibility(View.VISIBLE);
        } else {
            editTopicName.setHintTextColor(ContextCompat.getColor(this, R.color.radical_red_faded));
            topicNameDeleteButton.setVisibility(View.GONE);
        }

        String topicNameCountText = topicNameLength + "/" + MAX_TOPIC_NAME_CHAR_COUNT;
        topicNameCharCount.setText(topicNameCountText);

        if ((topicNameLength > 0) && dataHasBeenEdited()) {
            saveButton.setAlpha(1);
            saveButton.setOnClickListener(this); // We may not have one if we started with insufficient data
            return true;
        } else {
            // A disabled save is shown at 20% opacity and has its click listener removed, so taps
            // do nothing until the text becomes valid again.
            saveButton.setAlpha(0.2f);
            saveButton.setOnClickListener(null);
            return false;
        }
    }

    /**
     * Exact string comparison, so adding a trailing space counts as an edit and retyping the
     * original name does not.
     */
    private boolean dataHasBeenEdited() {
        return !this.editTopicName.getText().toString().equals(this.oldName);
    }

    /**
     * When the text differs from oldName a confirmation dialog is shown; its confirm action quits
     * without saving, and cancel has a null listener so the user stays on the screen.
     */
    @Override
    public void onBackPressed() {
        LayoutUtils.dismissKeyboard(this);

        // Check for modified data
        if (dataHasBeenEdited()) {
            // Show an alert asking if we indeed want to erase the changes
            DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitActivity();
                }
            };
            YesNoDialog.newInstance(R.string.unsaved_changes_title, R.string.unsaved_changes_text, R.string.yes, R.string.cancel, confirmAction, null)
                    .show(getSupportFragmentManager(), "DeleteConfirmDialog");
        } else {
            // Everything has been saved, just quit
            super.onBackPressed();
        }
    }

    /**
     * The delete item is visible only in edit mode, using the same topicId check as onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topic_edit, menu);

        MenuItem itemDelete = menu.findItem(R.id.action_delete);

        CommunityTopic topic = CommunityTopic.findById(this.topicId, getRealm());
        itemDelete.setVisible(TextUtils.safeNullCheck(this.topicId));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar arrow goes through onBackPressed so the unsaved-changes prompt applies
            // there too.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_delete:
                YesNoDialog.newInstance(R.string.topic_delete_dialog_title, R.string.topic_delete_dialog_text,
                                R.string.yes_delete, R.string.cancel,
                                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loading hud is shown before either branch; in both cases it is
                        // hidden by onMessageEvent(TopicHasBeenDeleted) once the matching event
                        // arrives.
                        AlertUtils.showHud(hud, HudView.LOADING, getString(R.string.deleting_topic), true, null);
                        if (isActive) {
                            TopicRequest.delete(communityId, topicId, CommunityEditTopicActivity.this);
                        } else {
                            // When the community is not active we can directly apply changes locally
                            getRealm().beginTransaction();
                            CommunityTopic topic = CommunityTopic.findById(topicId, getRealm());
                            if (topic != null) {
                                topic.deleteFromRealm();
                            }
                            getRealm().commitTransaction();

                            // Send the "Topic deleted" event
                            EventBus.getDefault().post(new TopicHasBeenDeleted(topicId, null));
                        }
                    }
                }, null).show(getSupportFragmentManager(), "DeleteConfirmDialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                this.startedTypingDescription = true;
                // Validation is repeated on click because in create mode the listener can still be
                // attached before any text was typed, and validateFields then returns false.
                if (validateFields()) {
                    LayoutUtils.dismissKeyboard(this);

                    if (!TextUtils.safeNullCheck(this.topicId)) {
                        // Creating a new topic
                        AlertUtils.showHud(this.hud, HudView.LOADING, getString(R.string.creating_topic), true, null);
                        if (this.isActive) {
                            // The community is active, also push changes to server
                            TopicRequest.create(this.communityId, this.editTopicName.getText().toString(), "", this);
                        } else {
                            // When the community is not active we can directly apply changes locally
                            getRealm().beginTransaction();
                            // A random UUID becomes the primary key of the local topic; the topic
                            // count is increased later by onMessageEvent(TopicHasBeenCreated).
                            CommunityTopic topic = getRealm().createObject(CommunityTopic.class, UUID.randomUUID().toString());
                            topic.setCommunityId(this.communityId);
                            topic.setName(this.editTopicName.getText().toString());
                            getRealm().commitTransaction();

                            // Send the "Topic created" event
                            EventBus.getDefault().post(new TopicHasBeenCreated(null));
                        }
                    } else {
                        // Updating an existing topic
                        AlertUtils.showHud(this.hud, HudView.LOADING, getString(R.string.updating_topic), true, null);
                        if (this.isActive) {
                            // The community is active, also push changes to server
                            TopicRequest.update(this.communityId, this.topicId, this.editTopicName.getText().toString(), "", this);
                        } else {
                            // When the community is not active we can directly apply changes locally
                            getRealm().beginTransaction();
                            CommunityTopic topic = CommunityTopic.findById(this.topicId, getRealm());
                            if (topic != null) {
                                topic.setName(this.editTopicName.getText().toString());
                            }
                            getRealm().commitTransaction();

                            // Send the "Topic edited" event
                            EventBus.getDefault().post(new TopicHasBeenUpdated(topicId, null));
                        }
                    }
                }
                break;
            case R.id.topic_name_delete_button:
                // Clearing the text fires the watcher, which disables saving and hides this clear
                // button.
                this.editTopicName.setText("");
                break;
            default:
                break;
        }
    }

    /*
     * Text change listener which keeps a reference to the View that's changed.
     */
    private class MyTextWatcher implements TextWatcher {
        /**
         * The watcher keeps its view so afterTextChanged can switch on its id; only
         * topic_name_edit triggers validation.
         */
        private View view;
        private MyTextWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            switch (this.view.getId()) {
                case R.id.topic_name_edit:
                    validateFields();
                    break;
            }
        }
    }

    public static void startUsing(Activity source, String communityId, String topicId) {
        // This overload treats the community as active, so changes go to the server.
        startUsing(source, communityId, topicId, true);
    }

    public static void startUsing(Activity source, String communityId, String topicId, boolean isCommunityActive) {
        // The extras written here are the ones onCreate reads, and the scene transition options
        // drive the slide set in onCreate.
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(source);
        final Intent intent = new Intent(source, CommunityEditTopicActivity.class);
        intent.putExtra("extra_community_id", communityId);
        intent.putExtra("extra_topic_id", topicId);
        intent.putExtra(CommunityEditTopicActivity.EXTRA_COMMUNITY_IS_ACTIVE, isCommunityActive);
        ActivityCompat.startActivity(source, intent, options.toBundle());
    }
}
