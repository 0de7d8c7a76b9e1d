/*
 * Lists the users who liked one medium. onCreate reads the medium id from the intent, binds live
 * Realm results for it to the list, then asks Api to fetch the likes. An anonymous change listener
 * on the results refreshes both the empty view and the count in the title. The empty view's button
 * closes the screen with RESULT_OK, while the up arrow closes it with RESULT_CANCELED.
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
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.MediumLike;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.adapter.MediumLikeAdapter;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class MediumLikesActivity extends BaseActivity {

    private RealmResults<MediumLike> realmLikes;
    private String mediumId;
    private RecyclerView recyclerView;
    private View emptyView;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The transitions are set before super.onCreate and setContentView. Any exception is
        // ignored, and the default animation stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medium_likes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.recyclerview);
        View emptyViewButton = findViewById(R.id.empty_view_button);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        // Uses the same key that startForResultUsing stores. A missing extra gives a null id.
        mediumId = getIntent().getStringExtra("extra_photo_id");

        setupRecyclerView();
        Api.getMediumLikes(mediumId, this);

        // RESULT_OK here, against RESULT_CANCELED from the up arrow, lets the caller tell the two
        // exits apart.
        emptyViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitActivity(RESULT_OK);
            }
        });
    }

    /**
     * For three likes this yields the likers string followed by " - 3". Before the query exists,
     * only the bare string is used.
     */
    private void updateTitle() {
        StringBuilder builder = new StringBuilder(getString(R.string.likers));
        if (realmLikes != null) {
            builder.append(" - ").append(realmLikes.size());
        }
        actionBar.setTitle(builder);
    }

    private void setupRecyclerView() {
        realmLikes = MediumLike.findAllByMedium(mediumId, getRealm());

        MediumLikeAdapter adapter = new MediumLikeAdapter(this, realmLikes);
        recyclerView.setHasFixedSize(true);

        // The default vertical layout is not reversed, so position 0 is at the top.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Keeps the empty view and the count in the title current whenever the stored likes
        // change.
        realmLikes.addChangeListener(new RealmChangeListener<RealmResults<MediumLike>>() {
            @Override
            public void onChange(RealmResults<MediumLike> element) {
                showOrHideEmptyView();
                updateTitle();
            }
        });

        // Both run once now because the listener fires only on later changes.
        showOrHideEmptyView();
        updateTitle();
    }

    private void showOrHideEmptyView() {
        // An invalid Realm, a query not yet made or zero likes shows the empty view. Otherwise the
        // empty view is removed from the layout.
        if (!realmIsValid() || realmLikes == null || realmLikes.size() == 0) {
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
     * Start the MediumLikesActivity for the result. Used to contain the list of all users who had liked
     * a certain medium.
     */
    public static void startForResultUsing(Activity startingActivity, String targetId) {
        // The scene-transition options let the Slide transitions set in onCreate play on entry and
        // return.
        ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(startingActivity);
        Intent intent = new Intent(startingActivity, MediumLikesActivity.class);
        intent.putExtra("extra_photo_id", targetId);
        // The caller must match request code REQUEST_LIKE_MEDIUM in onActivityResult.
        ActivityCompat.startActivityForResult(startingActivity, intent, RequestCodes.REQUEST_LIKE_MEDIUM, transition.toBundle());
    }
}
