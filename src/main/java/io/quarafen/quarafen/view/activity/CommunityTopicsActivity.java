/*
 * Lists one community's topics from Realm, with an empty-state view when there are none. Tapping a
 * topic opens CommunityEditTopicActivity with that topic's id, and the add button opens it with
 * null in place of an id. The adapter is built in onCreate before any data exists. onStart queries
 * the topics, attaches a change listener that keeps the empty view in step, and hands the results
 * to the adapter. onStop removes those listeners, and the query is made again on each start.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.view.adapter.EditTopicAdapter;
import io.quarafen.quarafen.view.customview.bottomsheet.CommunityAddTopicBottomSheet;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class CommunityTopicsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from "extra_community_id" in onCreate; used for the topic query and passed on to the
     * edit screen.
     */
    private String communityId;

    // The RecyclerView
    private RecyclerView topicsRecyclerView;

    // Empty view (no topics)
    private View emptyView;

    // Adapter for the RecyclerView
    private EditTopicAdapter topicAdapter;

    // The data to be used by the adapter (RecyclerView)
    private RealmResults<CommunityTopic> realmTopics;

    // Add topic bottom sheet
    private CommunityAddTopicBottomSheet addTopicBottomSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The version check is needed because Slide exists only from Lollipop; any failure is
        // ignored so the screen opens without the animation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));

            }catch (Exception e) {
                // in case the Slide animation isn't supported
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_topics);

        // Get extra data
        communityId = getIntent().getStringExtra("extra_community_id");

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appbar);

        // Views
        emptyView = findViewById(R.id.empty_view);
        topicsRecyclerView = findViewById(R.id.recyclerview);
        
        // ActionBar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        // Add button
        findViewById(R.id.add_topic_button).setOnClickListener(this);

        // Setup recyclerview
        setupRecyclerview();

        // Bottom sheets
        addTopicBottomSheet = CommunityAddTopicBottomSheet.newInstance(this);
    }

     /* --------------------------------------- */
    /* ---------- RecyclerView Setup ---------- */
   /* --------------------------------------- */

    private void setupRecyclerview() {
        // Create adapter
        topicAdapter = new EditTopicAdapter(this, realmTopics, new IDClickListener() {
            @Override
            public void onClick(View view, String mongoId, int position) {
                // The clicked row's id is passed as the topic id for editing.
                CommunityEditTopicActivity.startUsing(CommunityTopicsActivity.this, communityId, mongoId);
            }
        });

        // Setup Recyclerview
        topicsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        topicsRecyclerView.setAdapter(topicAdapter);
    }

     /* ----------------------------------- */
    /* ---------- Data Listeners ---------- */
   /* ----------------------------------- */

    @Override
    protected void onStart() {
        super.onStart();

        // Topics data
        realmTopics = CommunityTopic.findAllByCommunityId(communityId, getRealm());
        // This listener only toggles the empty view; it is added again on every start, which is
        // why onStop removes it.
        realmTopics.addChangeListener(new RealmChangeListener<RealmResults<CommunityTopic>>() {
            @Override
            public void onChange(RealmResults<CommunityTopic> results) {
                // Update the empty view
                showOrHideEmptyView(results);
            }
        });

        // Update empty view
        showOrHideEmptyView(realmTopics);

        // Update adapter
        topicAdapter.updateData(realmTopics);
        topicAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {

        // Remove listeners
        if (realmTopics != null) {
            // Removes every listener on these results; without it, one more listener would pile up
            // on each start.
            realmTopics.removeChangeListeners();
        }

        super.onStop();
    }

     /* ------------------------- */
    /* ---------- Logic ---------- */
   /* ------------------------- */

    private void showOrHideEmptyView(RealmResults<CommunityTopic> topics) {
        // Update the empty view
        if (topics != null && topics.size() > 0) {
            emptyView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

     /* ----------------------------- */
    /* ---------- Toolbar ---------- */
   /* ----------------------------- */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

     /* ----------------------------------- */
    /* ---------- General Events ---------- */
   /* ----------------------------------- */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_topic_button: {
                // Opens the same edit screen as a tapped topic, but with null as the topic id.
                CommunityEditTopicActivity.startUsing(this, communityId, null);
                break;
            }
        }
    }

     /* ------------------------------------ */
    /* ---------- Navigation Logic ---------- */
   /* ------------------------------------ */

    public static void startUsing(Activity activity, String communityId) {
        // Same launch pattern as the other community screens: the id goes under
        // "extra_community_id", and the scene-transition options let the window slides play.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CommunityTopicsActivity.class);
        intent.putExtra("extra_community_id", communityId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
