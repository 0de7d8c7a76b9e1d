/*
 * Lets the user write a post with a title and text body into one community, under a topic picked
 * from a horizontal list. onCreate reads the community and topic ids from the launching intent and
 * binds the views. Each onStart reloads that community from Realm and marks the chosen topic,
 * falling back to the first one. The create button sends the post through PostRequest. The outcome
 * comes back as a CreatePostPayload on the EventBus, which either closes the screen with RESULT_OK
 * or shows an error.
 */
package io.quarafen.quarafen.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CreatePostPayload;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.io.api.requests.PostRequest;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.MyNoAlphaItemAnimator;
import io.quarafen.quarafen.view.adapter.SpaceTopicAdapter;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.realm.RealmList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCreateActivity extends BaseActivity {
    private ActionBar actionBar;

    private EditText editTitle;
    private EditText editContent;

    private TextView createPostBtn;
    private RecyclerView topicRecyclerView;
    private SpaceTopicAdapter spaceTopicAdapter;

    /**
     * Read from the "communityId" extra; used both to look up the community's topics and as the
     * post target.
     */
    private String communityId;
    /**
     * Starts from the "topicId" extra, is overwritten when the user taps a topic chip, and
     * defaults to the first topic in onStart when empty.
     */
    private String topicId;

    /**
     * If you need to start this activity download the community first and
     * use the id field of this object as parameter
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The slide transitions need API 21+, and a failure there is swallowed so the screen still
        // opens without animation.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception ignore) {

            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        Intent intent = getIntent();
        if (intent != null) {
            communityId = intent.getStringExtra("communityId");
            topicId = intent.getStringExtra("topicId");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();


        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            actionBar.setTitle("");

        }

        editTitle = findViewById(R.id.edit_post_title);
        editContent = findViewById(R.id.edit_post_content);
        hudView = findViewById(R.id.hud);

        topicRecyclerView = findViewById(R.id.post_topic_recyclerview);
        setupTopicRecyclerView();

        createPostBtn = findViewById(R.id.create_post_button);
        createPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPost();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onDestroy, so a post result is delivered even
        // while this screen is in the background.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Looked up on every onStart, so topics added to the stored community are picked up when
        // the screen is shown again.
        Community community = Community.findById(communityId, this.getRealm());

        if (this.spaceTopicAdapter != null) {
            RealmList<CommunityTopic> topics = community.getTopics();
            // With no topic preselected, the first topic is used, e.g. topics [A, B] and an empty
            // topicId give topicId = A and index 0.
            if (topics != null && topics.size() > 0 && !TextUtils.safeNullCheck(topicId)) {
                topicId = topics.get(0).getId();
            }
            // Finds the position of topicId so the adapter highlights it; if the id is not in the
            // list, the current index is left unchanged.
            for (int i = 0; topics != null && i < topics.size(); i++) {
                if(topicId.equals(topics.get(i).getId())) {
                    this.spaceTopicAdapter.setCurrentIndex(i);
                    break;
                }
            }
            spaceTopicAdapter.updateData(topics);
            this.spaceTopicAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                // On API 21+ finishAfterTransition lets the bottom slide return transition from
                // onCreate play before the screen closes.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    private void setupTopicRecyclerView() {
        // The click listener only records the tapped id, so the topic actually sent is whatever
        // was tapped last before pressing create.
        spaceTopicAdapter = new SpaceTopicAdapter(this, true, null, new IDClickListener() {
            @Override
            public void onClick(View v, String id, int position) {
                topicId = id;
            }
        });
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topicRecyclerView.setLayoutManager(mLayoutManager);
        topicRecyclerView.setItemAnimator(new MyNoAlphaItemAnimator());
        topicRecyclerView.setAdapter(spaceTopicAdapter);
    }

    /**
     * Builds a body of the form {"message_parts":[{"body":content,"type":"text"}]} and sends it as
     * a string together with the title, community and topic ids.
     */
    private void createPost() {
        String title = editTitle.getText().toString();
        String content = editContent.getText().toString();
        // A title that TextUtils.safeNullCheck rejects stops the request silently, with no HUD or
        // message, while an empty content is still sent.
        if (!TextUtils.safeNullCheck(title)) {
            return;
        }
        JSONObject payload = new JSONObject();
        JSONArray messageParts = new JSONArray();
        JSONObject textObject = new JSONObject();
        try {
            textObject.put("body", content);
            textObject.put("type", "text");
            messageParts.put(textObject);
            payload.put("message_parts", messageParts);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        // The loading HUD stays up until onMessageEvent replaces it with a success or error HUD.
        AlertUtils.showHud(this.hudView, HudAlert.LOADING, "", true, null);

        // The call returns before the outcome is known; the result comes back later through the
        // CreatePostPayload event.
        PostRequest.create(this.communityId, title, payload.toString(), this.topicId, this);
    }

    /* EVENTBUS */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CreatePostPayload busMessage){
        // A null payload and one carrying an exception are both treated as failure; only success
        // closes the screen, after the HUD's done callback fires.
        if(busMessage != null && busMessage.exception == null) {
            AlertUtils.showHud(this.hudView, HudAlert.SMILE, getString(R.string.saved), true, new DoneCallback<Exception>() {
                @Override
                public void done(Exception exception) {
                    quitActivity(RESULT_OK);
                }
            });
        } else {
            AlertUtils.showHud(this.hudView, HudAlert.ERROR, getString(R.string.generic_error), false, null);
        }
    }
}
