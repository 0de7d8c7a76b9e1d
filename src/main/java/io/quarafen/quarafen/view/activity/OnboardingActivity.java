package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.OnboardingPageFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity that guides the user through the Onboarding experience and leads into the sign up and log in flows
 */
public class OnboardingActivity extends BaseActivity implements View.OnClickListener {

  /** Tracks if this is the first time the user is opening the app */
  private boolean isFirstAppOpen = false;

  /** If we should fetch data from Branch or not, this tracks if we already checked the data from Branch */
  private boolean shouldCheckBranch = true;

  /** String defining an event token retrieved successfully from Branch */
  private String eventToken;

  /** String defining an invitation token retrieved successfully from Branch */
  private String invitationToken;

  /** String defining an invitation type retrieved successfully from Branch */
  private String invitationType;

  /** String defining a community id retrieved successfully from Branch */
  private String communityId;

  /** Tracks the data from the intent that allowed this activity to be started */
  private Uri intentData = null;

  /** Stores the partner brand received from Branch. Null if not populated */
  private String partnerBrand;

  /** Stores the id representing an event partner ONLY. Null if not populated */
  private String partnerEventId;

  /** The top-level splash view container of the onboarding layout */
  private View splashView;

  /** The logo displayed at the top, replaced by the partner brand logo when one is received */
  private ImageView logo;

  /** The {@link ViewPager} containing multiple {@link OnboardingPageFragment}s, each containing a different
   * onboarding message */
  private ViewPager viewpager;

  /** View indicating the onboarding screen/page the user is currently at (first out of 4 displayed) */
  private ImageView stepMarker1;

  /** View indicating the onboarding screen/page the user is currently at (second out of 4 displayed) */
  private ImageView stepMarker2;

  /** View indicating the onboarding screen/page the user is currently at (third out of 4 displayed) */
  private ImageView stepMarker3;

  /** View indicating the onboarding screen/page the user is currently at (fourth out of 4 displayed) */
  private ImageView stepMarker4;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window transitions are set before super.onCreate and setContentView so the window is
    // configured before any content is installed. The exit slide plays when this screen launches
    // HomeActivity with scene-transition options.
    if (android.os.Build.VERSION.SDK_INT >= 21) {
      try {
        getWindow().setExitTransition(new Slide(Gravity.START));
        getWindow().setStatusBarColor(Color.WHITE);
      } catch (Exception ignore) {
        // Window transitions are optional
      }
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_onboarding);

    // Initialize views and local variables
    splashView = findViewById(R.id.splash_view);
    TextView loginLink = findViewById(R.id.login_link);
    logo = findViewById(R.id.logo);
    viewpager = findViewById(R.id.viewpager);
    stepMarker1 = findViewById(R.id.step_marker_1);
    stepMarker2 = findViewById(R.id.step_marker_2);
    stepMarker3 = findViewById(R.id.step_marker_3);
    stepMarker4 = findViewById(R.id.step_marker_4);

    // Login link text span
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
    // The span must start after the sign-up text and its trailing space so only the log-in words
    // get the accent color. For example, a 22-character sign-up text gives start = 23.
    spannableStringBuilder.append(getString(R.string.signup_text)).append(" ");
    int start = spannableStringBuilder.length();
    spannableStringBuilder.append(getString(R.string.log_in));
    spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.textColorAccent)),
        start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    loginLink.setText(spannableStringBuilder);

    setupViewPager();

    // Setup shared preferences with defaults
    isFirstAppOpen = !AuthUtils.get(this).hasLaunchedAppBefore();
    AuthUtils.get(this).setLaunchedAppBefore(true);

    // This click leads to HomeActivity with the "action_signup" action (see onClick).
    findViewById(R.id.login_link).setOnClickListener(this);

    // Kept only until the first checkBranch call, which inspects it once and clears it.
    intentData = this.getIntent().getData();
  }

  /**
   * Initializes the {@link #viewpager} using the {@link OnboardingActivity.FragmentAdapter} and applying an
   * {@link ViewPager.OnPageChangeListener} to update the appropriate "step marker" when the page changes in
   * the {@link #viewpager}
   */
  private void setupViewPager() {
    // Initialize onboarding pages and add listener to update tab colors
    FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
    // Page order must match the four step markers in onPageSelected (index 0 to 3). Only the last
    // page gets the listener that leaves onboarding.
    adapter.addFragment(OnboardingPageFragment.newInstance(OnboardingPageFragment.STEP_1));
    adapter.addFragment(OnboardingPageFragment.newInstance(OnboardingPageFragment.STEP_2));
    adapter.addFragment(OnboardingPageFragment.newInstance(OnboardingPageFragment.STEP_3));
    adapter.addFragment(OnboardingPageFragment.newInstance(OnboardingPageFragment.STEP_4, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        redirectToHomeAndCreateInvite();
      }
    }));
    viewpager.setAdapter(adapter);
    viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // No-op during this event
      }

      @Override
      public void onPageSelected(int position) {
        // All four markers are reset to gray first so exactly one is green. A position outside 0
        // to 3 leaves all of them gray.
        int gray = ContextCompat.getColor(OnboardingActivity.this, R.color.bombay);
        int green = ContextCompat.getColor(OnboardingActivity.this, R.color.shamrock);
        stepMarker1.setColorFilter(gray);
        stepMarker2.setColorFilter(gray);
        stepMarker3.setColorFilter(gray);
        stepMarker4.setColorFilter(gray);
        switch (position) {
          case 0:
            stepMarker1.setColorFilter(green);
            break;
          case 1:
            stepMarker2.setColorFilter(green);
            break;
          case 2:
            stepMarker3.setColorFilter(green);
            break;
          case 3:
            stepMarker4.setColorFilter(green);
            break;
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // No-op during this event
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, but the Branch session is initialized at most once per instance because
    // shouldCheckBranch is cleared on first use.
    checkBranch();
  }

  /**
   * Checks if we should fetch data from Branch and, if so, initializes the Branch session. When it completes,
   * the app open is tracked and the received data is handled.
   */
  private void checkBranch() {
    // Handle if this Activity is being started from a Branch Link
    if (intentData != null) {
      // Be sure to set that the Activity is being started from the Branch deep link flow
      if (intentData.getScheme() != null && intentData.getScheme().equals(getString(R.string.deep_link_uri_scheme))
          && intentData.getHost() != null && intentData.getHost().equals("open")) {
        shouldCheckBranch = true;
      }

      // The intent data is only checked once
      intentData = null;
    }

    // Handle initializing Branch and fetching the data, if we have not yet done that
    if (shouldCheckBranch) {
      // Cleared before the asynchronous init, so a second onStart before the callback arrives does
      // not open another session.
      shouldCheckBranch = false;
      // Passes the original intent URI, not intentData, which has already been set to null above.
      Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {

        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {

          // Handle data, if it exists
          if (error == null && referringParams != null) {
            Log.i("Quarafen - Onboarding", ">>> Branch deep link data: " + referringParams.toString());

            // Handle only if this was an actual Branch link
            if (referringParams.optBoolean("+clicked_branch_link", false)) {
              // Extract the data we care about from the JSON object
              eventToken = referringParams.optString("event_token", null);
              invitationToken = referringParams.optString("invitation_token", null);
              // A missing contact method type defaults to "PhoneNumberContactMethod", so this
              // field is never null after a clicked link.
              invitationType =
                  referringParams.optString("contact_method_type", "PhoneNumberContactMethod");
              communityId = referringParams.optString("community_id", null);
              String referralToken = referringParams.optString("referral_token", null);
              // The referral token is stored only when TextUtils.safeNullCheck accepts it, so an
              // earlier stored token is not overwritten by a missing one.
              if (TextUtils.safeNullCheck(referralToken)) {
                AuthUtils.get(OnboardingActivity.this).setReferralToken(referralToken);
              }

              handlePartnerBrand(referringParams);
            }
          }

          // @mixpanel - Track whether first time to app open or subsequent app opens
          if (isFirstAppOpen) {
            // Tracked whether or not Branch returned an error, so referringParams may be null
            // here.
            Mixpanel.getInstance(OnboardingActivity.this).track("First App Open", referringParams, Mixpanel.NORMAL);
          } else {
            Mixpanel.getInstance(OnboardingActivity.this).track("App Open", referringParams, Mixpanel.NORMAL);
          }

          // Runs even after a Branch error. It then acts only on whatever fields are already set.
          handleBranchData();

        }
      }, getIntent().getData(), this);
    }
  }

  /**
   * Reads "partner_brand" and swaps the logo. An unrecognized brand shows the default logo but is
   * still queued as a gallery to unlock and still has its partner event parsed. A missing brand
   * changes nothing.
   */
  private void handlePartnerBrand(JSONObject referringParams) {
    partnerBrand = referringParams.optString("partner_brand", null);

    if (TextUtils.safeNullCheck(partnerBrand)) {
      switch (partnerBrand) {
        case "stella_dot":
          logo.setImageResource(R.drawable.onboarding_logo_stella);
          break;
        case "ever_skincare":
          logo.setImageResource(R.drawable.onboarding_logo_ever);
          break;
        case "keep_collective":
          logo.setImageResource(R.drawable.onboarding_logo_keep);
          break;
        default:
          logo.setImageResource(R.drawable.onboarding_logo_quarafen);
          break;
      }

      // Add this brand as a new gallery to unlock.
      AuthUtils.get(this).addGalleryToUnlock(partnerBrand);

      // Sent later as "extra_event_id" when the create-invite flow opens HomeActivity.
      partnerEventId = JSONParser.parsePartnerEvent(referringParams.optJSONObject("event"), partnerBrand, this);

      // Unlock the galleries right away if the user is signed in
      if(AuthUtils.get(this).isAuthenticated()) {
        // For signed-out users the brand only stays in the to-unlock list held by AuthUtils.
        Api.unlockGalleriesForUser(this);
      }
    }
  }

  /**
   * After a short delay, starts the next screen matching the data received from Branch: the event, the partner
   * brand screen or the community
   */
  private void handleBranchData() {

    // No event token was received, check for a partner brand or a community
    if (!TextUtils.safeNullCheck(eventToken)) {

      // Precedence is event token, then partner brand, then community. If none is set, the user
      // stays on onboarding.
      if(TextUtils.safeNullCheck(partnerBrand)) {

        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // The result of this screen is handled in onActivityResult.
            BrandedScreenActivity.startForResultUsing(OnboardingActivity.this, partnerBrand);
          }
        }, 500);

      } else if (TextUtils.safeNullCheck(communityId)) {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            redirectToHomeAndShowCommunity();
          }
        }, 500);

      }
    } else {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          redirectToHomeAndShowEvent();
        }
      }, 500);
    }
  }

  @Override
  protected void onStop() {
    // Ensure to flush analytics events so they do not persist longer than needed
    Mixpanel.getInstance(this).flush();

    super.onStop();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {

      case R.id.login_link:
        redirectToHomeAndSignup();
        break;

      default:
        break;
    }
  }

  /**
   * Redirect the user from the OnboardingActivity and into {@link HomeActivity}, triggering the
   * display of the CreateEvent Activity when the Activity fully starts up
   */
  private void redirectToHomeAndCreateInvite() {
    // Marked before navigating, so onboarding counts as done even if the launch below fails.
    AuthUtils.get(this).setBeenThroughOnboarding(true);

    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(OnboardingActivity.this);
    Intent intent = new Intent(this, HomeActivity.class);
    intent.putExtra("extra_action", "action_create_event");
    // partnerEventId and partnerBrand are null unless a partner link was received; the extras are
    // then stored as null.
    intent.putExtra("extra_event_id", partnerEventId);
    intent.putExtra("extra_partner_brand", partnerBrand);
    intent.putExtra("is_root", true);

    ActivityCompat.startActivity(this, intent, options.toBundle());
    // Finishing is delayed 1000 ms rather than done at once, leaving the exit transition time to
    // play with this activity still present.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        OnboardingActivity.this.finish();
      }
    }, 1000);

    // @mixpanel - Track the clicks on the "Get Started" button
    Mixpanel.getInstance(this).track("Get Started Button Tapped");
  }

  /**
   * Redirect the user from the OnboardingActivity and into {@link HomeActivity}, triggering the
   * display of the SignupActivity when the Activity fully starts up
   */
  private void redirectToHomeAndSignup() {
    AuthUtils.get(this).setBeenThroughOnboarding(true);

    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(OnboardingActivity.this);
    Intent intent = new Intent(this, HomeActivity.class);
    intent.putExtra("extra_action", "action_signup");
    intent.putExtra("extra_partner_brand", partnerBrand);
    intent.putExtra("is_root", true);
    ActivityCompat.startActivity(this, intent, options.toBundle());

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        OnboardingActivity.this.finish();
      }
    }, 1000);
  }

  /**
   * Redirect the user from the OnboardingActivity and into {@link HomeActivity}, triggering the
   * display of the invitation response Activity when the Activity fully starts up
   */
  private void redirectToHomeAndShowEvent() {
    AuthUtils.get(this).setBeenThroughOnboarding(true);

    try {
      Intent intent = new Intent(this, HomeActivity.class);
      intent.putExtra("extra_action", "action_event");
      // Each extra is added only when set, so HomeActivity sees it as absent rather than as an
      // empty value.
      if (TextUtils.safeNullCheck(eventToken)) {
        intent.putExtra("extra_event_id", eventToken);
      }

      if (TextUtils.safeNullCheck(invitationToken)) {
        intent.putExtra("extra_invitation_id", invitationToken);
      }

      if (TextUtils.safeNullCheck(invitationType)) {
        intent.putExtra("extra_invitation_type", invitationType);
      }

      intent.putExtra("is_root", true);

      // On API 21 and above the framework ActivityOptions is used directly; older versions go
      // through the compat helper.
      if (android.os.Build.VERSION.SDK_INT >= 21) {
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
      } else {
        ActivityCompat.startActivity(this, intent,
            ActivityOptionsCompat.makeSceneTransitionAnimation(OnboardingActivity.this).toBundle());
      }

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          OnboardingActivity.this.finish();
        }
      }, 1000);

    } catch (Exception ex) {
      Toast.makeText(this, "Could not load invite", Toast.LENGTH_LONG).show();
      CrashReport.logException("ERROR REPORT while redirecting to home screen and showing event" +
          ", eventToken: " + eventToken + ", invitationToken: " + invitationToken + ", " +
          "invitationType: " + invitationType, ex);
    }
  }

  /**
   * Redirect the user into HomeActivity with the "action_community" action, passing the community
   * id when one was received from Branch. On failure the user stays here, sees a toast, and the id
   * is logged.
   */
  private void redirectToHomeAndShowCommunity() {
    AuthUtils.get(this).setBeenThroughOnboarding(true);

    try {
      Intent intent = new Intent(this, HomeActivity.class);
      intent.putExtra("extra_action", "action_community");
      if (TextUtils.safeNullCheck(communityId)) {
        intent.putExtra("extra_community_id", communityId);
      }

      intent.putExtra("is_root", true);

      if (android.os.Build.VERSION.SDK_INT >= 21) {
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
      } else {
        ActivityCompat.startActivity(this, intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(OnboardingActivity.this).toBundle());
      }

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          OnboardingActivity.this.finish();
        }
      }, 1000);

    } catch (Exception ex) {
      Toast.makeText(this, "Could not load community", Toast.LENGTH_LONG).show();
      CrashReport.logException("ERROR REPORT while redirecting to home screen and showing community: "
              + communityId, ex);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Returning from the partner brand screen
    if(requestCode == RequestCodes.REQUEST_CREATE_BRANDED_INVITE && resultCode == RESULT_OK) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          redirectToHomeAndCreateInvite();
        }
      }, 500);

    }
  }

  /**
   * Starts an instance of this Activity, using an {@link Intent} and transitioning to the new activity
   * using {@link ActivityOptionsCompat#makeSceneTransitionAnimation(Activity, androidx.core.util.Pair[])}
   *
   * @param currentActivity the currently open {@link Activity} used to start and show the new Activity
   */
  public static void startUsing(Activity currentActivity) {
    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity);
    Intent intent = new Intent(currentActivity, OnboardingActivity.class);
    ActivityCompat.startActivity(currentActivity, intent, options.toBundle());
  }

  /**
   * Handles {@link androidx.fragment.app.Fragment}s that present the onboarding experience, typically shown
   * inside a {@link androidx.viewpager.widget.ViewPager}
   */
  private static class FragmentAdapter extends FragmentPagerAdapter {

    /** The list of {@link Fragment}s held in this adapter to provide to the containing view */
    private final List<Fragment> mFragments = new ArrayList<>();

    /**
     * Instantiates the container that provides {@link Fragment}s to the view that holds this adapter
     *
     * @param fm the internal fragment manager used to bind the {@link Fragment}s held in this adapter
     */
    FragmentAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Adds a {@link Fragment} to the list of Fragments that are presented to the containing view
     *
     * @param fragment the {@link Fragment} to add to the collection of Fragments held in this adapter
     */
    void addFragment(Fragment fragment) {
      // Insertion order is page order. Fragments are created up front and held for the adapter's
      // lifetime.
      mFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the same held instance each time. position must be below getCount().
      return mFragments.get(position);
    }

    @Override
    public int getCount() {
      return mFragments.size();
    }
  }
}
