package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CommunityHasBeenUpdated;
import io.quarafen.quarafen.interfaces.DataValidationListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.fragment.EditCommunityDescriptionFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Host of EditCommunityDescriptionFragment for a community that already exists. Save writes the
 * description and sends it to the server, unless the community is still being created.
 */
public class CommunityEditDescriptionActivity extends BaseActivity implements DataValidationListener {

    public static final String EXTRA_IS_CREATING_COMMUNITY = "extra_is_creating_community";

    private String communityId;
    private boolean isCreatingCommunity;
    private String previousDescription;
    private static final String STATE_PREVIOUS_DESCRIPTION = "state_previous_description";

    private View menuNextView;
    private boolean validData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_edit_description);

        Toolbar toolbar = findViewById(R.id.toolbar);
        hudView = findViewById(R.id.hud);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        communityId = getIntent().getStringExtra(Community.EXTRA_COMMUNITY_ID);
        isCreatingCommunity = getIntent().getBooleanExtra(EXTRA_IS_CREATING_COMMUNITY, false);

        Community community = Community.findById(communityId, getRealm());
        if (savedInstanceState != null) {
            previousDescription = savedInstanceState.getString(STATE_PREVIOUS_DESCRIPTION);
        } else {
            previousDescription = community != null ? community.getDescription() : null;
        }

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, EditCommunityDescriptionFragment.newInstance(communityId),
                    EditCommunityDescriptionFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PREVIOUS_DESCRIPTION, previousDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityHasBeenUpdated busMessage) {
        if (busMessage != null && communityId != null && communityId.equals(busMessage.communityId)) {
            if (busMessage.exception == null) {
                AlertUtils.hideHud(hudView);
                quitActivity(RESULT_OK);
            } else {
                // The server kept the old text, so the stored community gets it back too.
                final Community community = Community.findById(communityId, getRealm());
                if (community != null) {
                    getRealm().executeTransaction(realm -> community.setDescription(previousDescription));
                }
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating), true, null);
            }
        }
    }

    @Override
    public void updateUI(boolean validData, boolean isEmpty) {
        this.validData = validData;
        if (menuNextView != null) {
            menuNextView.setAlpha(validData ? 1f : 0.3f);
            menuNextView.setClickable(validData);
            menuNextView.setEnabled(validData);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        menuNextView = menu.findItem(R.id.custom_action).getActionView();
        ((TextView) menuNextView.findViewById(R.id.action_text)).setText(R.string.save);
        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        updateUI(validData, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        EditCommunityDescriptionFragment fragment = (EditCommunityDescriptionFragment) getSupportFragmentManager()
                .findFragmentByTag(EditCommunityDescriptionFragment.TAG);
        // validateStep writes the description to the stored community when it is valid.
        if (fragment != null && fragment.validateStep()) {
            if (isCreatingCommunity) {
                quitActivity(RESULT_OK);
            } else {
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);
                Api.updateCommunity(communityId, this);
            }
        }
    }

    private boolean dataHasBeenEdited() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EditCommunityDescriptionFragment.TAG);
        View view = fragment != null ? fragment.getView() : null;
        if (view == null) {
            return false;
        }
        // Compared as the fragment saves it: trimmed.
        String text = ((TextView) view.findViewById(R.id.edit_description)).getText().toString().trim();
        return !text.equals(previousDescription != null ? previousDescription : "");
    }

    @Override
    public void onBackPressed() {
        if (dataHasBeenEdited()) {
            LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitActivity(RESULT_CANCELED);
                }
            });
        } else {
            quitActivity(RESULT_CANCELED);
        }
    }

    public static void startForResultUsing(Activity activity, String communityId, boolean isCreatingCommunity) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CommunityEditDescriptionActivity.class);
        intent.putExtra(Community.EXTRA_COMMUNITY_ID, communityId);
        intent.putExtra(EXTRA_IS_CREATING_COMMUNITY, isCreatingCommunity);
        // Callers match request code REQUEST_COMMUNITY_UPDATE in onActivityResult.
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_COMMUNITY_UPDATE, options.toBundle());
    }
}
