/*
 * Follows a first launch through onboarding and into sign-up. Each activity is built by
 * Robolectric, and the test reads the intent that activity started. That intent is then used to
 * build the next activity. In turn, HomeActivity sends the user to onboarding and finishes. The
 * login link in onboarding returns to HomeActivity with action_signup. Given that extra,
 * HomeActivity opens SignupActivity.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.OnboardingActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;

/** The launcher on a first run goes through onboarding; its log-in link leads to sign-up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunGoesThroughOnboardingToSignup() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // getNextStartedActivity returns the intent that setup made HomeActivity start, which lets
        // the test inspect the launch without running it.
        Intent onboarding = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // Home finishes, so Back from onboarding does not return to it.
        assertTrue(home.isFinishing());

        OnboardingActivity pager = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        pager.findViewById(R.id.login_link).performClick();
        // Running the main looper lets work posted by the click take place before the test reads
        // the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(pager).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // The extra_action value is what makes the next HomeActivity choose sign-up instead of
        // onboarding.
        assertEquals("action_signup", back.getStringExtra("extra_action"));

        // The HomeActivity rebuilt from that intent must go straight to SignupActivity.
        HomeActivity signedOut = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        Intent signup = shadowOf(signedOut).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
    }
}
