/*
 * Drives sign-up and the account screens end to end under Robolectric, with StubServer answering
 * the app's calls, and then checks the sign-up and log-out rules. Each test starts in newInstall,
 * which resets the AuthUtils and EventBus singletons and empties Realm. Each test ends in
 * closeScreens, which clears the system properties the server reads and tears down every screen
 * recorded in the screens list. The helpers type and tap act on views by id, next follows the
 * intent a screen started, and Await.until waits for results that arrive asynchronously from the
 * job queues and the server. feedbackReceived copies System.out into a buffer so the server's
 * feedback log lines can be read back, and consoleBack restores the console afterwards.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import io.quarafen.quarafen.io.api.jobs.GetCurrentContactMethods;
import io.quarafen.quarafen.io.api.jobs.GetCurrentUser;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.NetworkQueueHighPriority;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.AcknowledgementsActivity;
import io.quarafen.quarafen.view.activity.BrandedScreenActivity;
import io.quarafen.quarafen.view.activity.ClaimEmailActivity;
import io.quarafen.quarafen.view.activity.EditProfileActivity;
import io.quarafen.quarafen.view.activity.GeneralSettingsActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.OnboardingActivity;
import io.quarafen.quarafen.view.activity.SettingsActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.activity.WebviewActivity;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

/**
 * Sign-up and the account tasks, driven through their screens
 * against the backend stand-in, then the rules of sign-up and log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithStubServer {

    /**
     * Static counter shared by every test in the class, seeded from the clock so that separate
     * runs start from different numbers. newPhone and the e-mail addresses built from it use it to
     * stay unique against the server.
     */
    private static int phones = (int) (System.currentTimeMillis() % 10000);

    /**
     * Each test starts as a new install: no stored user or settings, an empty Realm, a new bus
     * (Robolectric empties the main looper between tests, and a bus whose main-thread delivery
     * was queued there would deliver nothing more).
     */
    @Before
    public void newInstall() throws Exception {
        // Both singletons are static fields, so setting them to null through reflection makes the
        // next get() build fresh instances. setAccessible is needed because the fields are not
        // public.
        for (Field instance : new Field[]{AuthUtils.class.getDeclaredField("mInstance"),
                EventBus.class.getDeclaredField("defaultInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Inside a transaction, because Realm refuses writes outside one.
        Realm.getDefaultInstance().executeTransaction(Realm::deleteAll);
    }

    /** Screens left open would still answer the bus in the next test. */
    @After
    public void closeScreens() {
        // Some tests set these properties to change how the server answers, so they are cleared
        // here to keep them from reaching the next test.
        System.clearProperty("stub.server.minClientVersion");
        System.clearProperty("stub.server.blocked");
        // Every screen opened through open or homeWithFeedbackPrompt is torn down in the order it
        // was opened.
        for (ActivityController<?> screen : screens) {
            try {
                // A screen that has already finished or was left in a state this chain cannot
                // start from throws here; the exception is swallowed so the remaining screens
                // still close.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        // Emptied so the next test does not try to close the same controllers again.
        screens.clear();
    }

    /**
     * Every controller opened in a test, kept so screenOf can find it and closeScreens can destroy
     * it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * A null intent lets Robolectric build its default launch intent. setup() runs create, start,
     * post-create, resume and makes the screen visible before the activity is returned.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    private <T extends Activity> T open(Class<T> cls) {
        return open(cls, null);
    }

    /** The controller of a screen opened here, to turn it or send it to the background. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> screenOf(T activity) {
        // Matches by identity, so the instance from before a recreate() is still found through the
        // same controller.
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) return (ActivityController<T>) screen;
        }
        throw new AssertionError("not opened here: " + activity);
    }

    /**
     * Settings once it has loaded, as a person waits for it: the refresh of the account it starts
     * on opening (the user, then the contact methods) has come back and been stored, so it cannot
     * land on what the person does next there.
     */
    private SettingsActivity openSettings() {
        // A concurrent set, because the job queue calls onDone from its own threads while the test
        // thread reads the set.
        Set<Class<?>> done = ConcurrentHashMap.newKeySet();
        JobManagerCallbackAdapter refresh = new JobManagerCallbackAdapter() {
            @Override
            public void onDone(Job job) {
                done.add(job.getClass());
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        // The callback goes on both queues, because it is only known that the two refresh jobs
        // finish, not which queue each one runs on.
        NetworkQueueHighPriority.getInstance(app).addCallback(refresh);
        NetworkQueue.getInstance(app).addCallback(refresh);
        SettingsActivity settings = open(SettingsActivity.class);
        // Waits for both job classes to finish, in either order.
        Await.until("the account refreshed", () -> done.contains(GetCurrentUser.class) && done.contains(GetCurrentContactMethods.class));
        // Removed again so later jobs in the test do not keep reporting into this set, and
        // repeated calls do not pile up callbacks.
        NetworkQueueHighPriority.getInstance(app).removeCallback(refresh);
        NetworkQueue.getInstance(app).removeCallback(refresh);
        return settings;
    }

    /** A phone number no other test has used. */
    private static String newPhone() {
        // The pre-increment binds tighter than the addition. For example, phones at 1234 becomes
        // 1235, then 5550000 + 1235 = 5551235 gives "2025551235". The modulus keeps the
        // seven-digit part between 5550000 and 6549999.
        return String.format("202%07d", 5550000 + ++phones % 1000000);
    }

    /**
     * setText runs the view's text watchers, which is how typing a code submits it without a tap.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the click listener at once on the test thread; anything it starts in the
     * background still has to be awaited.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The sign-up form filled and sent: the screen then waits for the server. */
    private SignupActivity sendSignupForm(String firstname, String phone) {
        SignupActivity signup = open(SignupActivity.class);
        // The last name is fixed, so the full name a test expects is always the first name
        // followed by "Tester".
        type(signup, R.id.edit_firstname, firstname);
        type(signup, R.id.edit_lastname, "Tester");
        type(signup, R.id.edit_phone, phone);
        tap(signup, R.id.fab);
        // The code field only exists once the server has accepted the form, so its presence marks
        // that answer.
        Await.until("the code step", () -> signup.findViewById(R.id.edit_signup_code) != null);
        return signup;
    }

    /** Sign-up as a person does it: form, then the SMS code, which submits itself. */
    private void signUp(String firstname, String phone) {
        SignupActivity signup = sendSignupForm(firstname, phone);
        // The code the server last issued for this number; typing it submits the code by itself.
        type(signup, R.id.edit_signup_code, StubServer.lastCodeFor(phone));
        // The screen finishes itself on success, so finishing together with RESULT_OK marks a
        // completed sign-in.
        Await.until("signed in", signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so a second call returns the next
        // one. A screen that started nothing gives null and fails at getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Opened with the very intent that was started, so its extras reach the new screen.
        return open(expected, intent);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Null while no dialog with that tag is added, which is what the Await.until checks poll
        // on.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static User authUser(Activity activity) {
        return AuthUtils.get(activity).getAuthUser(Realm.getDefaultInstance());
    }

    @Test
    public void signUpWithPhoneAndSmsCode() {
        signUp("Ada", newPhone());
        AuthUtils auth = AuthUtils.get(RuntimeEnvironment.getApplication());
        assertTrue(auth.isAuthenticated());
        assertEquals("Ada Tester", auth.getAuthUser(Realm.getDefaultInstance()).getFullname());
    }

    /**
     * A screen turned while the code step shows stays at that step: Back goes to the form again
     * instead of closing, and the right code signs up the person the form was sent for.
     */
    @Test
    public void codeStepOutlivesTurningTheScreen() {
        String phone = newPhone();
        ActivityController<SignupActivity> screen = screenOf(sendSignupForm("Lou", phone));

        // recreate() rebuilds the activity as a turn of the screen does, so finding the code field
        // afterwards means the step was restored from saved state.
        SignupActivity turned = screen.recreate().get();
        assertNotNull(turned.findViewById(R.id.edit_signup_code));
        turned.onBackPressed();
        // Runs the work Back posted to the main looper before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(turned.isFinishing());
        assertNull(turned.findViewById(R.id.edit_signup_code));

        // Sends the form again from the restored form; the phone number typed before the turn is
        // still in its field.
        tap(turned, R.id.fab);
        Await.until("the code step", () -> turned.findViewById(R.id.edit_signup_code) != null);
        // A second turn at the code step, so the code is typed into a screen that was rebuilt
        // after the second send.
        SignupActivity turnedAgain = screen.recreate().get();
        type(turnedAgain, R.id.edit_signup_code, StubServer.lastCodeFor(phone));
        Await.until("signed in", turnedAgain::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(turnedAgain).getResultCode());
        assertEquals("Lou Tester", authUser(turnedAgain).getFullname());
    }

    @Test
    public void settingsFromHomeRefreshesMyAccount() {
        String phone = newPhone();
        signUp("Bea", phone);
        HomeActivity home = open(HomeActivity.class);
        // A stale local copy, as if changed elsewhere
        Realm realm = Realm.getDefaultInstance();
        // The local first name is changed to "Old", so seeing "Bea Tester" on the settings screen
        // can only come from a fresh fetch from the server.
        realm.executeTransaction(r -> authUser(home).setFirstname("Old"));

        home.findViewById(R.id.toolbar_profile_button).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        TextView name = settings.findViewById(R.id.profile_fullname);
        Await.until("the account refreshed", () -> "Bea Tester".equals(name.getText().toString()));
        // The phone contact method is stored with "1" in front of the ten digits typed; finding it
        // shows the contact-method refresh landed as well.
        Await.until("the contact methods", () -> realm.where(ContactMethod.class)
                .equalTo("value", "1" + phone).findFirst() != null);
    }

    @Test
    public void editProfileAndNotificationSettings() {
        signUp("Cy", newPhone());
        // openSettings waits for its own refresh, so the refresh cannot overwrite the edited name
        // read back below.
        SettingsActivity settings = openSettings();

        tap(settings, R.id.nav_edit_profile);
        EditProfileActivity edit = next(settings, EditProfileActivity.class);
        type(edit, R.id.edit_firstname, "Cyril");
        // The toolbar's custom action saves the profile; the screen finishes once the server has
        // answered.
        edit.findViewById(R.id.custom_action).performClick();
        Await.until("the profile saved", edit::isFinishing);
        assertEquals("Cyril", authUser(edit).getFirstname());

        tap(settings, R.id.nav_settings);
        // peekNextStartedActivity leaves the intent in the queue for next() to take, while
        // resolveActivity checks that the intent names an activity the app declares.
        assertNotNull("a screen the phone can start", settings.getPackageManager()
                .resolveActivity(shadowOf(settings).peekNextStartedActivity(), 0));
        GeneralSettingsActivity general = next(settings, GeneralSettingsActivity.class);
        ((CompoundButton) general.findViewById(R.id.switch_media_liked)).setChecked(false);
        general.findViewById(R.id.custom_action).performClick();
        Await.until("the settings saved", general::isFinishing);
        // The switch turned off is read back from the stored user, not from the switch itself.
        assertFalse(authUser(general).isMediaLikedNotifEnabled());
    }

    /**
     * A profile save the server answers only after the person has left the app still closes the
     * screen with its result once the answer comes.
     */
    @Test
    public void profileSaveAnsweredInTheBackgroundStillClosesTheScreen() {
        signUp("Max", newPhone());
        SettingsActivity settings = openSettings();
        tap(settings, R.id.nav_edit_profile);
        EditProfileActivity edit = next(settings, EditProfileActivity.class);
        type(edit, R.id.edit_firstname, "Maxine");
        // The server's answer is held back while the save is clicked and the screen is paused and
        // stopped, so it can only arrive once the screen is in the background.
        StubServer.holding(() -> {
            edit.findViewById(R.id.custom_action).performClick();
            return screenOf(edit).pause().stop();
        });
        Await.until("the profile saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void outOfDateAppIsToldToUpdate() {
        signUp("Dot", newPhone());
        // The server then reports this client's version as too old. The property is cleared again
        // in closeScreens.
        System.setProperty("stub.server.minClientVersion", "9.0");
        SettingsActivity settings = open(SettingsActivity.class);
        Await.until("the update dialog", () -> dialog(settings, "outOfDateDialog") != null);
        // Not cancelable, so the person cannot dismiss the update prompt and go on using the app.
        assertFalse(dialog(settings, "outOfDateDialog").isCancelable());
    }

    @Test
    public void claimAnEmailWithItsCode() {
        signUp("Eve", newPhone());
        ClaimEmailActivity claim = open(ClaimEmailActivity.class);
        // phones was just advanced by newPhone, so each test's address is new to the server.
        String email = "eve" + phones + "@mail.example";
        type(claim, R.id.edit_email, email);
        tap(claim, R.id.fab);
        Await.until("the code step", () -> claim.findViewById(R.id.edit_signup_code) != null);
        type(claim, R.id.edit_signup_code, StubServer.lastCodeFor(email));
        Await.until("the email claimed", claim::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(claim).getResultCode());
        ContactMethod claimed = Realm.getDefaultInstance().where(ContactMethod.class).equalTo("value", email).findFirst();
        assertTrue(claimed.isVerified());
    }

    /**
     * An address typed with the space a keyboard's autocomplete leaves after it is claimed as the
     * plain address: the code is sent to it, its hash is that of the plain address, and the claim
     * goes through.
     */
    @Test
    public void emailWithATrailingSpaceIsClaimedAsThePlainAddress() {
        signUp("Lea", newPhone());
        ClaimEmailActivity claim = open(ClaimEmailActivity.class);
        String email = "lea" + phones + "@mail.example";
        // The space at the end is what is typed; every check below compares against the address
        // without it.
        type(claim, R.id.edit_email, email + " ");
        tap(claim, R.id.fab);
        Await.until("the code step", () -> claim.findViewById(R.id.edit_signup_code) != null);
        // The code step shows the address the code went to, already trimmed.
        assertEquals(email, ((TextView) claim.findViewById(R.id.signup_phone)).getText().toString());
        assertEquals(email, claim.getNewContactMethod().getValue());
        // The hash has to come from the trimmed text, or it would not match the hash of the
        // address the server stored.
        assertEquals(TextUtils.hash(email), claim.getNewContactMethod().getHash());
        type(claim, R.id.edit_signup_code, StubServer.lastCodeFor(email));
        Await.until("the email claimed", claim::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(claim).getResultCode());
        ContactMethod claimed = Realm.getDefaultInstance().where(ContactMethod.class).equalTo("value", email).findFirst();
        assertTrue(claimed.isVerified());
    }

    @Test
    public void logOutClearsTheUserAndRealm() {
        signUp("Fay", newPhone());
        SettingsActivity settings = openSettings();
        // Log-out runs asynchronously, so its effects are awaited before anything is checked.
        tap(settings, R.id.nav_logout);
        Realm realm = Realm.getDefaultInstance();
        Await.until("Realm emptied", () -> realm.where(User.class).findAll().isEmpty());
        assertFalse(AuthUtils.get(settings).isAuthenticated());
        assertNull(AuthUtils.get(settings).getAuthUser(realm));
        // Taken from the application's queue rather than the screen's, since the onboarding intent
        // is started from the application.
        Intent onboarding = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // CLEAR_TASK must be set so that no screen of the signed-out session stays under
        // onboarding.
        assertTrue((onboarding.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void freeInvitesShareTheReferralLink() throws Exception {
        signUp("Gus", newPhone());
        SettingsActivity settings = open(SettingsActivity.class);
        // A messaging activity that accepts ACTION_SEND with an image type is registered, so the
        // share intent has an app that can take it.
        ComponentName messages = new ComponentName("com.example.sms", "Compose");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(messages);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(messages, send);

        tap(settings, R.id.nav_free_invites);
        Await.until("the free invites dialog", () -> dialog(settings, "subscriptionDialog") != null);
        // The dialog's action button starts the share; the started intent is then awaited because
        // it follows asynchronous work.
        dialog(settings, "subscriptionDialog").getDialog().findViewById(R.id.action_button).performClick();
        Await.until("the link shared", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent sms = shadowOf(settings).getNextStartedActivity();
        String link = AuthUtils.get(settings).getAuthUserReferralLink();
        assertNotNull(link);
        // The shared text only has to contain the referral link stored for the user, not equal it.
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void rateTheAppThenSendFeedback() {
        signUp("Hal", newPhone());
        HomeActivity home = open(HomeActivity.class);
        Await.until("the rate prompt", () -> dialog(home, "rateTheAppDialog") != null);
        // A thumbs down on the rate prompt opens the feedback prompt in its place.
        dialog(home, "rateTheAppDialog").getDialog().findViewById(R.id.thumb_down_button).performClick();
        Await.until("the feedback dialog", () -> dialog(home, "feedbackDialog") != null);
        android.app.Dialog feedback = dialog(home, "feedbackDialog").getDialog();
        // The primary button is pressed once before any text is typed and once after it; the
        // second press sends what was typed.
        feedback.findViewById(R.id.primary_button).performClick();
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("More fonts");
        feedback.findViewById(R.id.primary_button).performClick();
        TextView primary = feedback.findViewById(R.id.primary_button);
        // The primary button's label turning to the thank-you text marks that the send succeeded.
        Await.until("the thanks", () -> home.getString(R.string.dialog_rate_thank_you).equals(primary.getText().toString()));
        assertTrue(AuthUtils.get(home).feedbackSent());
    }

    @Test
    public void helpPagesAcknowledgementsAndContact() {
        // Opened without signing in; the help pages do not need an account.
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, R.id.nav_faq);
        WebviewActivity faq = next(settings, WebviewActivity.class);
        // Reads the URL the WebView was last told to load, without fetching it.
        assertEquals("https://site.example/faq", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        tap(settings, R.id.nav_acknowledgement);
        AcknowledgementsActivity thanks = next(settings, AcknowledgementsActivity.class);
        assertEquals(thanks.getString(R.string.acknowledgements_text),
                ((TextView) thanks.findViewById(R.id.acknowledgements_text)).getText().toString());
    }

    @Test
    public void partnerBrandLinkUnlocksItsGalleryOnSignUp() {
        // What a Branch partner_brand link leaves: onboarding shows the brand's screen.
        OnboardingActivity onboarding = open(OnboardingActivity.class);
        // The gallery is queued to unlock before sign-up; the end of the test checks that sign-up
        // used it up.
        AuthUtils.get(onboarding).addGalleryToUnlock(Partner.STELLA_DOT);
        BrandedScreenActivity.startForResultUsing(onboarding, Partner.STELLA_DOT);
        // The intent the branded screen was started with, reused both to open it and to deliver
        // its result back to onboarding.
        Intent brandedIntent = shadowOf(onboarding).getNextStartedActivity();
        BrandedScreenActivity branded = open(BrandedScreenActivity.class, brandedIntent);
        tap(branded, R.id.get_started_button);
        // The branded screen's result code is handed back to onboarding by hand, since the
        // activities are not linked here.
        shadowOf(onboarding).receiveResult(brandedIntent, shadowOf(branded).getResultCode(), null);
        // Runs the main looper's tasks posted for up to one second ahead, so delayed work after
        // the result has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("action_create_event", shadowOf(onboarding).getNextStartedActivity().getStringExtra("extra_action"));

        signUp("Ivy", newPhone());
        // Waits until exactly one gallery is stored; its key must then be the partner that was
        // queued.
        Await.until("the gallery unlocked", () -> authUser(onboarding).getGalleries().size() == 1);
        assertEquals(Partner.STELLA_DOT, authUser(onboarding).getGalleries().first().getKey());
        // Null and empty both count as nothing left to unlock.
        assertTrue(AuthUtils.get(onboarding).getGalleriesToUnlock() == null
                || AuthUtils.get(onboarding).getGalleriesToUnlock().isEmpty());
    }

    @Test
    public void blockedNumberCannotSignUp() {
        String phone = newPhone();
        // The server then answers a sign-up for this number as blocked; closeScreens clears the
        // property.
        System.setProperty("stub.server.blocked", phone);
        SignupActivity signup = open(SignupActivity.class);
        type(signup, R.id.edit_firstname, "Jo");
        type(signup, R.id.edit_phone, phone);
        tap(signup, R.id.fab);
        Await.until("the blocked dialog", () -> dialog(signup, "phoneNumberBlockedErrorDialog") != null);
        // No code field means the flow never reached the code step.
        assertNull(signup.findViewById(R.id.edit_signup_code));
    }

    @Test
    public void existingUserContinuesToTheCodeStepAndAWrongCodeIsRejected() {
        String phone = newPhone();
        signUp("Kit", phone);
        // The user's id is kept so the later sign-in can be shown to reach the same account.
        String userId = AuthUtils.get(RuntimeEnvironment.getApplication()).getAuthUserId();
        AuthUtils.get(RuntimeEnvironment.getApplication()).logoutUser();

        // The account exists (409), so signing up again signs in to it.
        SignupActivity signup = sendSignupForm("Kit", phone);
        String code = StubServer.lastCodeFor(phone);
        // The wrong code is picked to differ from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        type(signup, R.id.edit_signup_code, code.equals("000000") ? "111111" : "000000");
        // The loading view going back to GONE marks that the answer to the wrong code was handled.
        Await.until("the wrong code answered", () -> signup.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertFalse(signup.isFinishing());
        assertFalse(AuthUtils.get(signup).isAuthenticated());

        // The real code typed into the same field replaces the wrong one and submits again.
        type(signup, R.id.edit_signup_code, code);
        Await.until("signed in", signup::isFinishing);
        // The same id as before the log-out, so the person signed in to the existing account
        // instead of creating a new one.
        assertEquals(userId, AuthUtils.get(signup).getAuthUserId());
    }

    /**
     * The console as it was before feedbackReceived redirected it; null while nothing is
     * redirected.
     */
    private PrintStream console;

    /** The console as it was, once a test has listened to what the server stand-in logs. */
    @After
    public void consoleBack() {
        // Restored after every test, so later tests print to the real console again.
        if (console != null) System.setOut(console);
        console = null;
    }

    /**
     * The feedback reports the server stand-in takes in from now on, each as it logs it: the
     * content sent, "null" for none.
     */
    private Supplier<List<String>> feedbackReceived() {
        // Captured before System.out is replaced, so the copy below writes to the real console,
        // not back into itself.
        PrintStream shown = System.out;
        console = shown;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            // Each byte goes both to the console and to the buffer. Both write methods are
            // synchronized because the server can log from threads other than the test's.
            @Override
            public synchronized void write(int b) {
                shown.write(b);
                log.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                shown.write(b, off, len);
                log.write(b, off, len);
            }
        }, true));
        // Each call rereads the whole buffer, so the list grows as new reports are logged.
        return () -> {
            List<String> reports = new ArrayList<>();
            // Splitting on the server's log prefix instead of on line breaks keeps a report that
            // spans lines in one piece. For example, "[stub-server] feedback x: _- clicked on
            // 'Rate Us' -_\n" yields "_- clicked on 'Rate Us' -_". An entry with no ": " would
            // keep its text from the second character on.
            for (String entry : log.toString().split("\\[stub-server\\] ")) {
                if (entry.startsWith("feedback ")) reports.add(entry.substring(entry.indexOf(": ") + 2).stripTrailing());
            }
            return reports;
        };
    }

    /** Home after signing up, with the feedback prompt that a thumbs down on the rate prompt opens. */
    private ActivityController<HomeActivity> homeWithFeedbackPrompt(String firstname) {
        signUp(firstname, newPhone());
        // Built here instead of through open so the controller is returned for recreate and pause;
        // it is still added to screens for teardown.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class);
        screens.add(home);
        home.setup();
        Await.until("the rate prompt", () -> dialog(home.get(), "rateTheAppDialog") != null);
        dialog(home.get(), "rateTheAppDialog").getDialog().findViewById(R.id.thumb_down_button).performClick();
        Await.until("the feedback dialog", () -> dialog(home.get(), "feedbackDialog") != null);
        return home;
    }

    /**
     * Feedback sent while the phone is offline comes back in its field, ready to edit, and Send
     * then delivers it once the phone is online again.
     */
    @Test
    public void feedbackThatFailedToSendCanBeSentAgain() {
        HomeActivity home = homeWithFeedbackPrompt("Lou").get();
        // Listening starts after the prompt has opened, so only reports sent from this point on
        // are counted.
        Supplier<List<String>> received = feedbackReceived();
        android.app.Dialog feedback = dialog(home, "feedbackDialog").getDialog();
        TextView primary = feedback.findViewById(R.id.primary_button);
        EditText field = feedback.findViewById(R.id.edit_feedback);
        primary.performClick();
        field.setText("More fonts");

        ShadowConnectivityManager network = shadowOf(home.getSystemService(ConnectivityManager.class));
        // The current network is kept before it is removed, so the same one can be restored below.
        NetworkInfo online = home.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, the send fails.
        network.setActiveNetworkInfo(null);
        primary.performClick();
        // The button's label going back to the send text marks the failure.
        Await.until("the send failed", () -> home.getString(R.string.dialog_rate_send_feedback).equals(primary.getText().toString()));
        // The typed text is still in the field, and the field and the button stay enabled, so the
        // person can edit and send again.
        assertEquals("More fonts", field.getText().toString());
        assertTrue(field.isEnabled());
        assertTrue(primary.isEnabled());

        network.setActiveNetworkInfo(online);
        primary.performClick();
        Await.until("the thanks", () -> home.getString(R.string.dialog_rate_thank_you).equals(primary.getText().toString()));
        // Exactly one report with the typed text, so the attempt made while offline never reached
        // the server.
        assertEquals(List.of("_- clicked on 'Send Feedback' -_\nMore fonts"), received.get());
    }

    /**
     * Turning the phone with the feedback prompt open reports nothing; leaving the turned prompt
     * for the store then reports once.
     */
    @Test
    public void turningThePhoneWithTheFeedbackPromptOpenReportsNothing() {
        ActivityController<HomeActivity> home = homeWithFeedbackPrompt("Max");
        Supplier<List<String>> received = feedbackReceived();
        // A turn of the phone with the feedback prompt open.
        home.recreate();
        // The restored fragment alone is not enough; its Dialog must be rebuilt before a button
        // can be pressed.
        Await.until("the feedback dialog again", () -> dialog(home.get(), "feedbackDialog") != null
                && dialog(home.get(), "feedbackDialog").getDialog() != null);
        // The secondary button leaves for the store.
        dialog(home.get(), "feedbackDialog").getDialog().findViewById(R.id.secondary_button).performClick();
        Await.until("the report", () -> received.get().contains("_- clicked on 'Rate Us' -_"));
        // Exactly one report, so the turn itself reported nothing.
        assertEquals(List.of("_- clicked on 'Rate Us' -_"), received.get());
    }

    /**
     * Feedback sent just before the app goes to the background: the thank-you closes the prompt
     * meanwhile, and it is gone when the app is back.
     */
    @Test
    public void feedbackPromptClosesWhileTheAppIsInTheBackground() {
        ActivityController<HomeActivity> home = homeWithFeedbackPrompt("Ned");
        DialogFragment prompt = dialog(home.get(), "feedbackDialog");
        android.app.Dialog feedback = prompt.getDialog();
        TextView primary = feedback.findViewById(R.id.primary_button);
        primary.performClick();
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("Bigger text");
        primary.performClick();
        Await.until("the thanks", () -> home.get().getString(R.string.dialog_rate_thank_you).equals(primary.getText().toString()));

        // State is saved between pause and stop, as in a real move to the background, so the
        // fragment is closed while its state is already saved.
        home.pause().saveInstanceState(new Bundle()).stop();
        // isAdded going false means the prompt was removed while the screen was stopped.
        Await.until("the prompt closed", () -> !prompt.isAdded());
        home.restart().resume();
        // After coming back there is no fragment with that tag, and the dialog window is no longer
        // showing.
        assertNull(dialog(home.get(), "feedbackDialog"));
        assertFalse(feedback.isShowing());
    }
}
