/*
 * Shows the comments on one medium and lets the user post a new one. onCreate reads the medium id
 * from the intent, binds live Realm results for that id to a reversed list, and asks Api to fetch
 * the comments. Posting writes the comment to Realm first and then hands its id to Api. One shared
 * listener keeps the empty view matched to the result count. onStop drops every listener on the
 * results, and onStart attaches this one again.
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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.MediumComment;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.adapter.MediumCommentAdapter;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class MediumCommentsActivity extends BaseActivity {

    /**
     * Live Realm query of this medium's comments. It is null until setupRecyclerView runs, which
     * is why the lifecycle methods check it before use.
     */
    private RealmResults<MediumComment> mediumComments;
    private String mediumId;
    private EditText editMessage;
    private TextView sendMessageButton;
    private RecyclerView recyclerView;
    private View emptyView;
    private ActionBar actionBar;
    /**
     * Kept as a single instance so onStart can remove exactly this listener before adding it
     * again, which keeps it registered once.
     */
    private final RealmChangeListener<RealmResults<MediumComment>> emptyViewListener =
            new RealmChangeListener<RealmResults<MediumComment>>() {
                @Override
                public void onChange(RealmResults<MediumComment> element) {
                    showOrHideEmptyView();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window transitions are set before super.onCreate and setContentView. Any exception
        // is swallowed, which leaves the default window animation in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medium_comments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.recyclerview);
        sendMessageButton = findViewById(R.id.send_message_button);
        editMessage = findViewById(R.id.send_message_edit_text);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        editMessage.addTextChangedListener(new MyTextWatcher(editMessage));

        editMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when the field gains focus while it is empty. The list then scrolls to
                // position 0 after 500 ms; with the reversed layout from setupRecyclerView,
                // position 0 sits at the bottom beside the input.
                if (hasFocus && editMessage.getText().length() == 0 && recyclerView != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(0);
                        }
                    }, 500);
                }
            }
        });

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createComment();
            }
        });

        editMessage.requestFocus();

        // The key must match the one startForResultUsing stores. A missing extra yields a null id,
        // which is passed unchanged to the query and to the request.
        mediumId = getIntent().getStringExtra("extra_photo_id");

        setupRecyclerView();
        Api.getMediumComments(mediumId, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the keyboard opens again after the user returns from another
        // screen.
        LayoutUtils.showKeyboard(this, editMessage);
    }

    private void updateTitle() {
        StringBuilder builder = new StringBuilder(getString(R.string.comments));
        if (mediumComments != null) {
            builder.append(" - ").append(mediumComments.size());
        }
        actionBar.setTitle(builder);
    }

    private void setupRecyclerView() {
        mediumComments = MediumComment.findAllByMedium(mediumId, getRealm());

        MediumCommentAdapter adapter = new MediumCommentAdapter(this, mediumComments);
        recyclerView.setHasFixedSize(true);

        // reverseLayout is true, so adapter position 0 is drawn at the bottom and later positions
        // stack upward.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        mediumComments.addChangeListener(emptyViewListener);

        // Called once here because the listener fires only on later changes.
        showOrHideEmptyView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mediumComments != null) {
            // Removing before adding means the first onStart, which follows the add in
            // setupRecyclerView, still leaves a single registration.
            mediumComments.removeChangeListener(emptyViewListener);
            mediumComments.addChangeListener(emptyViewListener);
            showOrHideEmptyView();
        }
    }

    @Override
    protected void onStop() {
        if (mediumComments != null) {
            // Removes every change listener on these results, not only emptyViewListener. onStart
            // adds back only that one.
            mediumComments.removeChangeListeners();
        }
        super.onStop();
    }

    private void createComment() {

        // The check runs again because the button state changes only after the text changes, so a
        // click on a never-edited empty field still stops here. A whitespace-only message such as
        // "  " trims to empty and is rejected.
        if (!validateMessageField() || !realmIsValid()) return;

        MediumComment comment = MediumComment.newInstanceForMedium(mediumId, editMessage.getText().toString());
        User user = AuthUtils.get(this).getAuthUser(getRealm());

        // Without a signed-in user, the author fields keep whatever newInstanceForMedium set.
        if (user != null) {
            comment.setUserId(user.getId());
            comment.setUserFirstname(user.getFirstname());
            comment.setUserLastname(user.getLastname());
            comment.setUserAvatarUrl(user.getAvatarUrl());
            comment.setUserAppUser(user.isAppUser());
        }

        // copyToRealmOrUpdate inserts the comment or replaces a stored one with the same primary
        // key. The commit happens before the request, so the local copy exists when
        // Api.createMediumComment receives only its id.
        getRealm().beginTransaction();
        getRealm().copyToRealmOrUpdate(comment);
        getRealm().commitTransaction();

        // Clearing the field fires MyTextWatcher, which disables the send button until new text is
        // typed.
        editMessage.setText("");

        Api.createMediumComment(comment.getId(), this);
    }

    private void showOrHideEmptyView() {
        // An invalid Realm, a query not yet made and zero comments each show the empty view.
        if (!realmIsValid() || mediumComments == null || mediumComments.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            quitActivity(RESULT_CANCELED);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates only when the watched view is the message field. Any other id falls through the
     * switch with no effect.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {
                case R.id.send_message_edit_text:
                    validateMessageField();
                    break;
            }
        }
    }

    /**
     * Returns whether the trimmed text is non-empty and sets the button to match. The same method
     * serves both the watcher and createComment.
     */
    private boolean validateMessageField() {

        String message = editMessage.getText().toString().trim();

        if (message.isEmpty()) {
            enableSendMessageButton(false);
            return false;
        } else {
            enableSendMessageButton(true);
            return true;
        }
    }

    private void enableSendMessageButton(boolean enable) {

        sendMessageButton.setClickable(enable);
        sendMessageButton.setEnabled(enable);
        // The disabled state shows as 30% opacity as well as turned-off clicks.
        sendMessageButton.setAlpha(enable ? 1f : 0.3f);
    }

    /**
     * Start the MediumCommentsActivity for the result.
     */
    public static void startForResultUsing(Activity startingActivity, String photoId) {
        // The scene-transition options let the Slide transitions set in onCreate play on entry and
        // return.
        ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(startingActivity);
        Intent intent = new Intent(startingActivity, MediumCommentsActivity.class);
        intent.putExtra("extra_photo_id", photoId);
        // The caller's onActivityResult must check for REQUEST_COMMENT_MEDIUM; the likes screen uses REQUEST_LIKE_MEDIUM.
        ActivityCompat.startActivityForResult(startingActivity, intent, RequestCodes.REQUEST_COMMENT_MEDIUM, transition.toBundle());
    }
}
