/*
 * Lets the user edit the Twitter, Facebook and Instagram links of one community. onCreate reads
 * the community id from the intent and loads the stored links from Realm into three edit fields,
 * keeping them as the old values. Each text change re-runs validation, which tints each field's
 * icons and turns the save button on or off. Saving writes the links into the Realm record in one
 * transaction, shows a loading HUD and calls Api.updateCommunity. The screen then waits for a
 * CommunityHasBeenUpdated event with the same id, which is delivered only between onStart and
 * onStop, and either closes or shows an error. Back navigation asks for confirmation while edits
 * are unsaved.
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
import io.quarafen.quarafen.events.CommunityHasBeenUpdated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommunitySocialMediaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null when the intent has no "extra_community_id"; updateData and onMessageEvent both check
     * it before use.
     */
    private String communityId;

    /**
     * Links as loaded by updateData, with null stored as "". dataHasBeenEdited compares the fields
     * against these; they stay "" if the community is not found.
     */
    private String oldTwitter = "";
    private String oldFacebook = "";
    private String oldInstagram = "";

    private EditText editTwitter;
    private EditText editFacebook;
    private EditText editInstagram;

    /**
     * Tinted by validateFields: an icon is greyed while its field is empty, and a check turns red
     * or green by URL validity.
     */
    private ImageView twitterIcon;
    private ImageView twitterCheck;
    private ImageView facebookIcon;
    private ImageView facebookCheck;
    private ImageView instagramIcon;
    private ImageView instagramCheck;

    // Buttons
    private TextView saveButton;

    // The HUD
    private HudView hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The Slide class exists only from Lollipop, hence the version check; any exception is
        // swallowed so the screen still opens without the animation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));

            }catch (Exception e) {
                // in case the Slide animation isn't supported
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_social_media);

        // Get extra data
        communityId = getIntent().getStringExtra("extra_community_id");

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appbar);

        // Views
        editTwitter = findViewById(R.id.twitter_edit);
        editFacebook = findViewById(R.id.fb_edit);
        editInstagram = findViewById(R.id.instagram_edit);
        twitterIcon = findViewById(R.id.twitter_icon);
        twitterCheck = findViewById(R.id.twitter_check);
        facebookIcon = findViewById(R.id.fb_icon);
        facebookCheck = findViewById(R.id.fb_check);
        instagramIcon = findViewById(R.id.instagram_icon);
        instagramCheck = findViewById(R.id.instagram_check);
        saveButton = findViewById(R.id.save_button);
        hud = findViewById(R.id.hud);
        
        // ActionBar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        // Listeners for validation
        editTwitter.addTextChangedListener(new MyTextWatcher(editTwitter));
        editFacebook.addTextChangedListener(new MyTextWatcher(editFacebook));
        editInstagram.addTextChangedListener(new MyTextWatcher(editInstagram));

        // Save click
        saveButton.setOnClickListener(this);

        // Populate community data
        updateData();
    }

    /* EventBus */
    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so update results that arrive while the screen is stopped
        // do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityHasBeenUpdated busMessage) {
        // Skips events without a community id or for other communities, so only this screen's save
        // is handled.
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId) && busMessage.communityId.equals(communityId)) {
            // Hide the HUD and quit
            if (busMessage.exception == null) {
                AlertUtils.hideHud(hud);
                quitActivity();
            }
            else {
                // Show HUD with error message
                AlertUtils.showHud(hud, HudView.ERROR, getString(R.string.error_updating), true, null);
            }
        }
    }

     /* -------------------------- */
    /* ---------- Logic ---------- */
   /* -------------------------- */

    private void updateData() {
        // Populate the views of the community
        if (TextUtils.safeNullCheck(communityId)) {
            Community realmCommunity = Community.findById(communityId, getRealm());
            if (realmCommunity != null) {
                // Save the old values
                oldTwitter = (realmCommunity.getTwitterLink() != null) ? realmCommunity.getTwitterLink() : "";
                oldFacebook = (realmCommunity.getFacebookLink() != null) ? realmCommunity.getFacebookLink() : "";
                oldInstagram = (realmCommunity.getInstagramLink() != null) ? realmCommunity.getInstagramLink() : "";

                // Update views
                editTwitter.setText(oldTwitter);
                editFacebook.setText(oldFacebook);
                editInstagram.setText(oldInstagram);
            }
        }
    }

    private boolean validateFields() {
        boolean isValid = true;

        // Twitter
        if (editTwitter.length() > 0) {
            // Text present: restore the icon's own colour, then judge the check mark by the URL
            // test.
            twitterIcon.clearColorFilter();

            // matches() needs the whole text to be a URL, so trailing words or spaces make it
            // invalid.
            if (!android.util.Patterns.WEB_URL.matcher(editTwitter.getText()).matches()) {
                twitterCheck.setColorFilter(ContextCompat.getColor(this, R.color.radical_red));
                isValid = false;
            }
            else {
                twitterCheck.setColorFilter(ContextCompat.getColor(this, R.color.shamrock));
            }
        }
        else {
            twitterIcon.setColorFilter(ContextCompat.getColor(this, R.color.bombay));
            twitterCheck.setColorFilter(ContextCompat.getColor(this, R.color.gray_chateau));
        }

        // Facebook
        if (editFacebook.length() > 0) {
            facebookIcon.clearColorFilter();

            if (!android.util.Patterns.WEB_URL.matcher(editFacebook.getText()).matches()) {
                facebookCheck.setColorFilter(ContextCompat.getColor(this, R.color.radical_red));
                isValid = false;
            }
            else {
                facebookCheck.setColorFilter(ContextCompat.getColor(this, R.color.shamrock));
            }
        }
        else {
            facebookIcon.setColorFilter(ContextCompat.getColor(this, R.color.bombay));
            facebookCheck.setColorFilter(ContextCompat.getColor(this, R.color.gray_chateau));
        }

        // Instagram
        if (editInstagram.length() > 0) {
            instagramIcon.clearColorFilter();

            if (!android.util.Patterns.WEB_URL.matcher(editInstagram.getText()).matches()) {
                instagramCheck.setColorFilter(ContextCompat.getColor(this, R.color.radical_red));
                isValid = false;
            }
            else {
                instagramCheck.setColorFilter(ContextCompat.getColor(this, R.color.shamrock));
            }
        }
        else {
            instagramIcon.setColorFilter(ContextCompat.getColor(this, R.color.bombay));
            instagramCheck.setColorFilter(ContextCompat.getColor(this, R.color.gray_chateau));
        }

        // Update save button
        if (isValid && dataHasBeenEdited()) {
            saveButton.setAlpha(1.0f);
            saveButton.setOnClickListener(this);
            return true;
        }
        else {
            saveButton.setAlpha(0.2f);
            saveButton.setOnClickListener(null);
            return false;
        }
    }

    /**
     * Compares the current text of each field with the values loaded in updateData; one difference
     * is enough. Typing a change and then deleting it counts as no edit.
     */
    private boolean dataHasBeenEdited() {
        return (!editTwitter.getText().toString().equals(oldTwitter)) ||
                (!editFacebook.getText().toString().equals(oldFacebook)) ||
                (!editInstagram.getText().toString().equals(oldInstagram));
    }

    /**
     * Dismisses the keyboard first so it does not stay open over the dialog or the previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        // Close keyboard
        LayoutUtils.dismissKeyboard(this);

        // Check if edit has been made
        if (dataHasBeenEdited()) {
            // Prompt user with dialog to go back
            YesNoDialog.newInstance(R.string.unsaved_changes_title, R.string.unsaved_changes_text, R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming leaves without saving; the cancel button has no listener and only
                    // closes the dialog.
                    quitActivity();
                }
            }, null).show(getSupportFragmentManager(), "DeleteConfirmDialog");
        }
        else {
            super.onBackPressed();
        }
    }

     /* ----------------------------- */
    /* ---------- Toolbar ---------- */
   /* ----------------------------- */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so it gets the same unsaved-changes prompt.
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

            // Save
            case R.id.save_button: {
                // Re-checks before saving because the click listener can be live before validation
                // has run, for example when no community was loaded in onCreate.
                if (validateFields()) {
                    // Close keyboard (just in case)
                    LayoutUtils.dismissKeyboard(this);

                    // Find community
                    Community realmCommunity = Community.findById(communityId, getRealm());
                    // If the community is no longer in Realm, nothing is saved and no HUD is
                    // shown.
                    if (realmCommunity != null) {
                        // Show loading indicator
                        AlertUtils.showHud(hud, HudView.LOADING, getString(R.string.saving_changes), true, null);

                        // Save changes locally
                        getRealm().beginTransaction();
                        realmCommunity.setTwitterLink(editTwitter.getText().toString());
                        realmCommunity.setFacebookLink(editFacebook.getText().toString());
                        realmCommunity.setInstagramLink(editInstagram.getText().toString());
                        getRealm().commitTransaction();

                        // Update community
                        Api.updateCommunity(communityId, this);
                    }
                }

                break;
            }
        }
    }

     /* ---------------------------------- */
    /* ---------- Text Watcher ---------- */
   /* ---------------------------------- */

    private class MyTextWatcher implements TextWatcher {

        /**
         * Used only for its id in afterTextChanged.
         */
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // All three ids lead to the same full validation, since validateFields checks every
            // field and the save button together.
            switch (view.getId()) {
                case R.id.fb_edit:
                case R.id.instagram_edit:
                case R.id.twitter_edit: {
                    validateFields();
                    break;
                }
            }
        }
    }

     /* ------------------------------------ */
    /* ---------- Navigation Logic ---------- */
   /* ------------------------------------ */

    public static void startUsing(Activity activity, String communityId) {
        // Puts the id under "extra_community_id", the key onCreate reads. The scene-transition
        // options let the Slide transitions set in onCreate take effect.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CommunitySocialMediaActivity.class);
        intent.putExtra("extra_community_id", communityId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
