/*
 * Runs a two-step signup whose API replies come back as EventBus events on the main thread. In
 * step 1 the FAB validates SignupFragment, creates the user, and once creation replies (or
 * conflicts) requests an SMS code; that reply moves the screen to step 2 by swapping in
 * SignupCodeFragment. In step 2 the FAB confirms the code, then updates the current user, and the
 * update reply sets RESULT_OK and finishes. currentStep and signingUser carry state between these
 * replies and are saved and restored for step 2. isLoading, shown through loadingView, blocks the
 * FAB while a request is in flight.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appsflyer.AppsFlyerLib;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.SignupCodeConfirmed;
import io.quarafen.quarafen.events.SignupCodeRequested;
import io.quarafen.quarafen.events.UserHasBeenCreated;
import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Facebook;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.fragment.SignupCodeFragment;
import io.quarafen.quarafen.view.fragment.SignupFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignupActivity extends BaseActivity {

    /**
     * Decides what the FAB does, where activity and permission results go, and what back does.
     */
    private int currentStep = SIGNUP_STEP_1;
    private static final int SIGNUP_STEP_1 = 1;
    private static final int SIGNUP_STEP_2 = 2;
    public final static String EXTRA_FROM_CREATION_FLOW = "extra_from_creation_flow";
    /**
     * Bundle keys; the user fields are written only at step 2.
     */
    private static final String STATE_CURRENT_STEP = "state_current_step";
    private static final String STATE_FIRSTNAME = "state_firstname";
    private static final String STATE_LASTNAME = "state_lastname";
    private static final String STATE_PHONE = "state_phone";
    private static final String STATE_AVATAR_URI = "state_avatar_uri";
    /**
     * True from a FAB request until its reply hides the loading view.
     */
    private boolean isLoading = false;
    private ActionBar actionBar;
    private View loadingView;
    private FloatingActionButton fab;
    /**
     * Taken from the step 1 form; step 2 reads its phone and names to confirm the code.
     */
    private User signingUser;
    /**
     * Read from the launch intent; changes the toolbar title, the intro text and the title
     * restored on back.
     */
    private boolean fromCreationFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            }
            catch (Exception ignored) { }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Intent intent = getIntent();
        fromCreationFlow = intent.getBooleanExtra(EXTRA_FROM_CREATION_FLOW, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        loadingView = findViewById(R.id.loading);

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
            public void onClick(View view) {

                // Taps during a request are dropped so the same API call is not sent twice.
                if (!isLoading) {
                    handleNextButton();
                }
            }
        });

        if (fromCreationFlow) {
            actionBar.setTitle(R.string.signup_title_from_creation_flow);

            // Fetched by its container id, unlike SignupCodeFragment, which is fetched by tag.
            SignupFragment fragmentSignup = (SignupFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_signup);
            if (fragmentSignup != null) {
                fragmentSignup.setIntroText(R.string.signup_intro_from_creation_flow);
            }
        }

        // A recreated screen goes on at the code step, with the user captured in step 1.
        if (savedInstanceState != null && savedInstanceState.getInt(STATE_CURRENT_STEP) == SIGNUP_STEP_2) {
            currentStep = SIGNUP_STEP_2;
            signingUser = new User();
            signingUser.setFirstname(savedInstanceState.getString(STATE_FIRSTNAME));
            signingUser.setLastname(savedInstanceState.getString(STATE_LASTNAME));
            signingUser.setPrimaryContactMethod(ContactMethod.fromValue(savedInstanceState.getString(STATE_PHONE), ContactMethod.TYPE_PHONE));
            signingUser.setNewAvatarUri(savedInstanceState.getString(STATE_AVATAR_URI));
            showBackArrow(true);
            setToolbarTitle(getString(R.string.signup_step_2_title));
        }

        Mixpanel.getInstance(this).track("Account Creation Viewed");

        // Bus events are delivered between onCreate and onDestroy, so replies that arrive while
        // the screen is in the background are not lost. Registration and unregistration must
        // stay paired there.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The step is always saved; user fields are saved only at step 2, since signingUser can
        // still be null at step 1.
        outState.putInt(STATE_CURRENT_STEP, currentStep);
        if (currentStep == SIGNUP_STEP_2) {
            outState.putString(STATE_FIRSTNAME, signingUser.getFirstname());
            outState.putString(STATE_LASTNAME, signingUser.getLastname());
            outState.putString(STATE_PHONE, signingUser.getPrimaryContactMethod().getValue());
            outState.putString(STATE_AVATAR_URI, signingUser.getNewAvatarUri());
        }
    }

    @Override
    protected void onDestroy() {

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reply to sendSMSCode; with no exception handleResponse moves on to step 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SignupCodeRequested busMessage) {

        if (busMessage != null) {
            handleResponse(busMessage.exception);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserHasBeenCreated busMessage) {

        if (busMessage != null) {

            if (busMessage.exception == null) {
                Mixpanel.getInstance(this).track("New User Created");
            }

            // A conflict error is handled like success, so signup goes on to the SMS code; the
            // loading view stays on until that code reply arrives.
            if ((busMessage.exception == null) || busMessage.exception.isConflictError()) {
                sendSMSCode();

                if (signingUser != null) {
                    // Uses the id on signingUser, alias before identify.
                    Mixpanel.getInstance(this).alias(signingUser.getId());
                    Mixpanel.getInstance(this).identify(signingUser.getId());
                    AppsFlyerLib.getInstance().setCustomerUserId(signingUser.getId());
                }

                Facebook.track(this, "fb_mobile_complete_registration");
            }
            else {
                handleResponse(busMessage.exception);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SignupCodeConfirmed busMessage) {

        // A null message or an error marks the code field; any exception thrown here is swallowed.
        if ((busMessage == null) || (busMessage.exception != null)) {
            try {
                SignupCodeFragment signupCodeFragment = (SignupCodeFragment) getSupportFragmentManager().findFragmentByTag(SignupCodeFragment.TAG);
                if (signupCodeFragment != null) {
                    signupCodeFragment.highlightSignupCodeError();
                }

                if (busMessage != null) {
                    handleResponse(busMessage.exception);
                }
            }
            catch (Exception ignored) { }
        }
        else {
            // Sends the names captured in step 1; the reply comes back as UserHasBeenUpdated.
            Api.updateCurrentUserAfterSignup(signingUser, SignupActivity.this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserHasBeenUpdated busMessage) {

        // Hidden first, whatever the outcome, so the FAB works again.
        showLoading(false);

        if (busMessage != null) {

            if (busMessage.exception == null) {
                Mixpanel.getInstance(SignupActivity.this).track("Logged In");
                CrashReport.setUserInformation(SignupActivity.this);
                // Runs after tracking and crash-report user info are set, and before the result is
                // set and the screen closes.
                SocketService.getInstance().startServer(SignupActivity.this);

                Api.unlockGalleriesForUser(this);

                // RESULT_OK tells the caller, which started this screen with request code REQUEST_SIGNUP,
                // that signup completed.
                setResult(RESULT_OK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.finishAfterTransition();
                }
                else {
                    this.finish();
                }
            }
            else {
                // Only network errors are shown; other errors leave the screen as it is, so the
                // user can press the FAB again.
                if (busMessage.exception.isNetworkError()) {
                    LayoutUtils.showNetworkError(this, fab);
                }
            }
        }
    }

    /**
     * The back arrow marks step 2, where back returns to step 1; the close icon marks step 1,
     * where back leaves.
     */
    private void showBackArrow(boolean show) {

        if (actionBar != null) {
            if (show) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            }
            else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            }
        }
    }

    private void setToolbarTitle(String title) {

        if ((actionBar != null) && (title != null)) {
            actionBar.setTitle(title);
        }
    }

    /**
     * FAB entry point: step 1 starts user creation, any other step confirms the code.
     */
    public void handleNextButton() {

        if (currentStep == SIGNUP_STEP_1) {
            requestSignupCode();
        }
        else {
            finalizeSignup();
        }
    }

    /**
     * The loading view is hidden before the branches, so every reply frees the FAB. Example: an
     * exception with status 422 and key "user_banned" skips the first two branches and shows the
     * banned dialog with the server message.
     */
    private void handleResponse(ApiException exception) {

        showLoading(false);

        // Advances only on a clean reply at step 1 with a contact method, so a stale success at
        // step 2 does nothing.
        if ((exception == null) && (currentStep == SIGNUP_STEP_1) && (signingUser != null) && (signingUser.getPrimaryContactMethod() != null)) {

            currentStep = SIGNUP_STEP_2;

            SignupCodeFragment signupCodeFragment = SignupCodeFragment.newInstance(signingUser.getPrimaryContactMethod().getValue());
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragment_container, signupCodeFragment, SignupCodeFragment.TAG);
            // The back stack entry lets super.onBackPressed pop back to SignupFragment.
            fragmentTransaction.addToBackStack(null);
            // Replies can arrive after state is saved while the screen is in the background, where
            // a plain commit would throw IllegalStateException.
            fragmentTransaction.commitAllowingStateLoss();

            showBackArrow(true);
            setToolbarTitle(getString(R.string.signup_step_2_title));
        }
        else if ((exception != null) && (exception.getHttpStatusCode() == 422) && "contact_method_blocked".equals(exception.getErrorKey())) {
            LayoutUtils.showPhoneNumberBlockedDialog(this, null);
        }
        else if ((exception != null) && (exception.getHttpStatusCode() == 422) && "user_banned".equals(exception.getErrorKey())) {
            LayoutUtils.showUserBannedDialog(this, exception.getMessage(), null);
        }
        else if ((exception != null) && exception.isNetworkError()) {
            LayoutUtils.showNetworkError(this, fab);

            try {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to signup!!! Status code: ");
                builder.append(exception.getHttpStatusCode());
                builder.append(" - Message: ");
                builder.append(exception.getMessage());

                SignupFragment fragmentSignup = (SignupFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_signup);

                if (fragmentSignup != null) {
                    // The form is read again here, and this local hides the field of the same
                    // name.
                    User signingUser = fragmentSignup.retrieveUserData();

                    if (signingUser != null) {
                        builder.append(" - Username: ");
                        builder.append(signingUser.getFullname());

                        if (signingUser.getPrimaryContactMethod() != null) {
                            builder.append(" - Phone: ");
                            builder.append(signingUser.getPrimaryContactMethod().getValue());
                        }
                    }
                }

                // Any failure while building or logging this report is ignored.
                CrashReport.logException(new Exception(builder.toString()));
            }
            catch (Exception ignored) { }
        }
    }

    private void requestSignupCode() {

        SignupFragment fragmentSignup = (SignupFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_signup);

        // A form that fails validation sends nothing and shows no loading view.
        if ((fragmentSignup != null) && fragmentSignup.validateForm()) {

            showLoading(true);

            signingUser = fragmentSignup.retrieveUserData();
            Api.createUser(signingUser, this);
        }
    }

    public void sendSMSCode() {

        if ((signingUser != null) && (signingUser.getPrimaryContactMethod() != null)) {
            // The reply comes back as SignupCodeRequested.
            Api.requestSignupCode(signingUser.getPrimaryContactMethod().getValue(), getApplicationContext());
        }
    }

    private void finalizeSignup() {

        SignupCodeFragment signupCodeFragment = (SignupCodeFragment) getSupportFragmentManager().findFragmentByTag(SignupCodeFragment.TAG);

        // signingUser must be set at step 2, either from step 1 or from the restored state.
        if ((signupCodeFragment != null) && signupCodeFragment.validateForm() && (signingUser.getPrimaryContactMethod() != null)) {

            showLoading(true);

            Api.confirmSignupCode(
                    signingUser.getPrimaryContactMethod().getValue(),
                    signupCodeFragment.retrieveSignupCode(),
                    signingUser.getFirstname(),
                    signingUser.getLastname(),
                    SignupActivity.this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so the toolbar icon and the system back key act
                // the same.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        if (currentStep != SIGNUP_STEP_1) {
            // Pops the code fragment entry added in handleResponse, then resets the step, icon and
            // title to match step 1.
            super.onBackPressed();

            currentStep = SIGNUP_STEP_1;
            showBackArrow(false);

            if (fromCreationFlow) {
                setToolbarTitle(getString(R.string.signup_title_from_creation_flow));
            }
            else {
                setToolbarTitle(getString(R.string.title_activity_signup));
            }
        }
        else {
            // Leaving from step 1 reports a cancel to the caller.
            setResult(RESULT_CANCELED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.finishAfterTransition();
            }
            else {
                this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // At step 1 results go straight to SignupFragment; at step 2 they take the default
        // dispatch.
        if (currentStep != SIGNUP_STEP_1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Fragment fragmentSignup = getSupportFragmentManager().findFragmentById(R.id.fragment_signup);
            if (fragmentSignup != null) {
                fragmentSignup.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        if (currentStep != SIGNUP_STEP_1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            Fragment fragmentSignup = getSupportFragmentManager().findFragmentById(R.id.fragment_signup);
            if (fragmentSignup != null) {
                fragmentSignup.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Only step 1 passes this on, since the SignupFragment it looks up belongs to that step.
        if (currentStep == SIGNUP_STEP_1) {
            SignupFragment signupFragment = (SignupFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_signup);
            if (signupFragment != null) {
                signupFragment.onActivityPostResume();
            }
        }
    }

    private void showLoading(boolean loading) {

        this.isLoading = loading;
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public static void startForResultUsing(Activity activity) {
        // Defaults to a launch from outside the creation flow.
        startForResultUsing(activity, false);
    }

    public static void startForResultUsing(Activity activity, boolean fromCreationFlow) {

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);

        Intent intent = new Intent(activity, SignupActivity.class);
        intent.putExtra(EXTRA_FROM_CREATION_FLOW, fromCreationFlow);
        // Request code REQUEST_SIGNUP is what callers must match in onActivityResult.
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_SIGNUP, options.toBundle());
    }
}
