/*
 * Runs a two-step flow that claims an email address as a contact method. In step 1,
 * ClaimEmailFragment collects the address; the FAB validates it, keeps the resulting contact
 * method and calls Api.initiateClaimContactMethod. The EmailClaimInitiated event then swaps in
 * ClaimEmailCodeFragment on the back stack for step 2, where the FAB submits the confirmation code
 * through Api.claimContactMethod. A successful EmailClaimed event finishes with RESULT_OK.
 * currentStep, isLoading and newContactMethod are shared by the FAB, the event handlers, back
 * handling and state saving.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EmailClaimInitiated;
import io.quarafen.quarafen.events.EmailClaimed;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.fragment.ClaimEmailCodeFragment;
import io.quarafen.quarafen.view.fragment.ClaimEmailFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClaimEmailActivity extends BaseActivity {

    /**
     * Read in onCreate and handed to ClaimEmailFragment. Both are null when the screen is opened
     * with startUsing.
     */
    public static final String EXTRA_MASKED_EMAIL = "extra_masked_email";
    public static final String EXTRA_HASHED_EMAIL = "extra_hashed_email";
    /**
     * Keeps the pending contact method across recreation, so step 2 can still submit after a
     * configuration change.
     */
    private static final String STATE_CONTACT_METHOD_VALUE = "extra_contact_method_value";
    private static final String STATE_CONTACT_METHOD_HASH = "extra_contact_method_hash";

    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;

    /**
     * Decides what the FAB and back navigation do.
     */
    private int currentStep = STEP_1;
    /**
     * True while a request is outstanding; FAB taps are ignored until a reply event or onStop
     * clears it.
     */
    private boolean isLoading = false;

    private ActionBar actionBar;
    private FloatingActionButton fab;
    private HudAlert hudView;

    /**
     * Null until the step 1 submit. It then feeds the step 2 fragment, the claim request and saved
     * state.
     */
    private ContactMethod newContactMethod;
    public ContactMethod getNewContactMethod() {
        return newContactMethod;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if(Build.VERSION.SDK_INT>=21) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            }
            catch(Exception ex) {}
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_email);

        Toolbar toolbar = findViewById(R.id.toolbar);
        hudView = findViewById(R.id.loading);

        Intent inIntent = getIntent();
        String maskedEmail = inIntent.getStringExtra(EXTRA_MASKED_EMAIL);
        String hashedEmail = inIntent.getStringExtra(EXTRA_HASHED_EMAIL);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLoading) {
                    handleNextButton();
                }
            }
        });

        // The step 1 fragment is added only on first creation; on recreation the FragmentManager
        // restores fragments itself, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            ClaimEmailFragment fragment = ClaimEmailFragment.newInstance(maskedEmail, hashedEmail);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.fragment_container, fragment, ClaimEmailFragment.TAG);
            transaction.commit();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            currentStep = STEP_2;
            showBackArrow(true);
            setToolbarTitle(getString(R.string.claim_email_step_2_title));
            newContactMethod = new ContactMethod();
            newContactMethod.setValue(savedInstanceState.getString(STATE_CONTACT_METHOD_VALUE));
            newContactMethod.setHash(savedInstanceState.getString(STATE_CONTACT_METHOD_HASH));
            newContactMethod.setType("EmailContactMethod");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the step 1 submit, which leaves the restore above reading absent
        // keys.
        if (newContactMethod != null) {
            outState.putString(STATE_CONTACT_METHOD_VALUE, newContactMethod.getValue());
            outState.putString(STATE_CONTACT_METHOD_HASH, newContactMethod.getHash());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        if (isLoading) {
            // A response arriving while stopped is not delivered, so the fab is re-enabled.
            showLoading(false);
        }
        super.onStop();
    }

    /**
     * Displays the confirmation code prompt
     *
     * @param busMessage Contains info about the pending contact method
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EmailClaimInitiated busMessage) {
        // The loading state is cleared whatever the outcome.
        showLoading(false);

        if (busMessage.exception == null) {

            // Go into step 2, which is showing the confirmation prompt
            currentStep = STEP_2;

            // Relies on newContactMethod having been set in handleNextButton before the request
            // went out.
            ClaimEmailCodeFragment fragment = ClaimEmailCodeFragment.newInstance(newContactMethod.getValue());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            // Replace plus addToBackStack lets back pop to the step 1 fragment, using the reverse
            // slide animations.
            transaction.replace(R.id.fragment_container, fragment, ClaimEmailCodeFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();

            showBackArrow(true);
            setToolbarTitle(getString(R.string.claim_email_step_2_title));

        }
        else {
            // A 422 status shows the already-claimed HUD and a network failure shows the network
            // error; any other failure only clears the loading state.
            if(busMessage.exception.getHttpStatusCode() == 422) {
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_email_already_claimed), false, null);
            }
            else if(busMessage.exception.isNetworkError()) {
                LayoutUtils.showNetworkError(this, fab);
            }
        }
    }

    /**
     * Completes the email claiming process
     *
     * @param busMessage Contains the error, if claiming failed
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EmailClaimed busMessage) {
        showLoading(false);

        if(busMessage.exception == null) {
            // RESULT_OK tells a caller that used startForResultUsing that the claim completed.
            setResult(RESULT_OK);
            // finishAfterTransition plays the return Slide on API 21 and later.
            if(Build.VERSION.SDK_INT >= 21) {
                finishAfterTransition();
            }
            else {
                finish();
            }
        }
        else if(busMessage.exception.isNetworkError()) {
            LayoutUtils.showNetworkError(this, fab);
        }
    }

    /**
     * Step 2 shows a back arrow and step 1 shows a close icon.
     */
    private void showBackArrow(boolean showBackArrow) {
        if(actionBar != null) {
            if (showBackArrow) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            }
            else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            }
        }
    }

    private void setToolbarTitle(String title) {
        if (actionBar != null && title != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * In step 2, nothing is sent unless the code fragment is found, its form validates and
     * newContactMethod is set; failures are silent. In step 1, a missing or invalid form is only
     * logged.
     */
    public void handleNextButton() {

        if(currentStep != STEP_1) {
            // Not in step 1, so we're in step 2: submit the confirmation code
            ClaimEmailCodeFragment fragment = (ClaimEmailCodeFragment) getSupportFragmentManager().findFragmentByTag(ClaimEmailCodeFragment.TAG);
            if(fragment != null) {
                if (fragment.validateForm()) {
                    if (newContactMethod != null) {
                        showLoading(true);
                        Api.claimContactMethod(newContactMethod, fragment.retrieveConfirmationCode(), this);
                    }
                }
            }
        }
        else {
            // If we're in step 1, just make sure the form is valid before moving forward
            ClaimEmailFragment fragment = (ClaimEmailFragment) getSupportFragmentManager().findFragmentByTag(ClaimEmailFragment.TAG);
            if(fragment != null && fragment.validateForm()) {
                showLoading(true);
                // Stored before the request so the reply handler and onSaveInstanceState can read
                // it.
                newContactMethod = fragment.retrieveContactMethod();
                Api.initiateClaimContactMethod(newContactMethod, true, this);
            }
            else {
                Log.e("Quarafen - Claim", "Unable to validate email form...");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In step 2, super pops the code fragment off the back stack, returning to
        // ClaimEmailFragment, and the step, icon and title are reset afterwards. In step 1, the
        // screen closes as cancelled.
        if(currentStep != STEP_1) {
            super.onBackPressed();
            currentStep = STEP_1;
            showBackArrow(false);
            setToolbarTitle(getString(R.string.title_activity_claim_email));
        }
        else {
            setResult(RESULT_CANCELED);
            if(Build.VERSION.SDK_INT >= 21) {
                finishAfterTransition();
            }
            else {
                finish();
            }
        }
    }

    private void showLoading(boolean show) {
        // The flag and the HUD always change together here, so the FAB guard matches what is on
        // screen.
        isLoading = show;
        if (show) {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading), true, null);
        }
        else {
            AlertUtils.hideHud(hudView);
        }
    }

    public static void startUsing(Activity callingActivity) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(callingActivity);
        // Passes no extras, so ClaimEmailFragment receives null masked and hashed values.
        Intent intent = new Intent(callingActivity, ClaimEmailActivity.class);
        ActivityCompat.startActivity(callingActivity, intent, options.toBundle());
    }

    public static void startForResultUsing(Activity callingActivity, String maskedEmail, String hashedEmail) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(callingActivity);
        Intent intent = new Intent(callingActivity, ClaimEmailActivity.class);
        intent.putExtra(ClaimEmailActivity.EXTRA_MASKED_EMAIL, maskedEmail);
        intent.putExtra(ClaimEmailActivity.EXTRA_HASHED_EMAIL, hashedEmail);
        // Callers must check for request code REQUEST_CLAIM_EMAIL in onActivityResult.
        ActivityCompat.startActivityForResult(callingActivity, intent,
                RequestCodes.REQUEST_CLAIM_EMAIL, options.toBundle());
    }
}
