/*
 * Builds the account and settings screen. One shared click handler sends each row to another
 * screen, a dialog, mail, the store or logout, and the header text shows the signed-in user's
 * plan, invite allowance and renewal with styling. updateLayout reads the user from the local
 * Realm store and resets every visibility and click listener for either the signed-in or the
 * signed-out state, so it can run any number of times. onResume first draws from stored data and
 * then asks the API for the current user and contact methods. The EventBus subscription is held
 * only between onStart and onStop.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.view.activity.AcknowledgementsActivity;
import io.quarafen.quarafen.view.activity.EditProfileActivity;
import io.quarafen.quarafen.view.activity.GeneralSettingsActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.activity.SubscriptionsActivity;
import io.quarafen.quarafen.view.activity.WebviewActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Account and settings screen. The header reflects the signed-in user and is redrawn on resume, on
 * UserHasBeenUpdated events and on an OK result for request REQUEST_SIGNUP.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Header and row views are kept in fields so updateLayout can toggle them after inflation.
     */
    private FullAvatar avatarView;
    private TextView fullnameView, subscriptionDetails, subscriptionButton;
    private ImageView userPremium;
    private View headerView, profileSettingsView, manageSubscriptionRow, logoutView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        headerView = rootView.findViewById(R.id.profile_header);
        fullnameView = rootView.findViewById(R.id.profile_fullname);
        subscriptionDetails = rootView.findViewById(R.id.subscription_details);
        subscriptionButton = rootView.findViewById(R.id.subscription_button);
        avatarView = rootView.findViewById(R.id.profile_avatar);
        userPremium = rootView.findViewById(R.id.user_premium);
        profileSettingsView = rootView.findViewById(R.id.profile_settings);
        logoutView = rootView.findViewById(R.id.nav_logout);
        TextView footerVersion = rootView.findViewById(R.id.footer_version_text);
        TextView freeInvitesText = rootView.findViewById(R.id.nav_free_invites_text);
        manageSubscriptionRow = rootView.findViewById(R.id.nav_manage_subscription);

        // Every row shares this fragment as its listener, and onClick tells them apart by view id.
        subscriptionButton.setOnClickListener(this);
        manageSubscriptionRow.setOnClickListener(this);
        rootView.findViewById(R.id.nav_settings).setOnClickListener(this);
        rootView.findViewById(R.id.nav_free_invites).setOnClickListener(this);
        rootView.findViewById(R.id.nav_edit_profile).setOnClickListener(this);
        rootView.findViewById(R.id.nav_faq).setOnClickListener(this);
        rootView.findViewById(R.id.nav_help).setOnClickListener(this);
        rootView.findViewById(R.id.nav_feedback).setOnClickListener(this);
        rootView.findViewById(R.id.nav_terms).setOnClickListener(this);
        rootView.findViewById(R.id.nav_privacy).setOnClickListener(this);
        rootView.findViewById(R.id.nav_acknowledgement).setOnClickListener(this);
        rootView.findViewById(R.id.nav_rate).setOnClickListener(this);
        rootView.findViewById(R.id.nav_share).setOnClickListener(this);
        rootView.findViewById(R.id.nav_logout).setOnClickListener(this);

        // Appends a space and a character written as a UTF-16 surrogate pair to the label.
        freeInvitesText.setText(getString(R.string.nav_free_invites) + " \ud83c\udf89");

        String versionName = "4.3.8";
        int versionCode = 501;
        // app_version is a format string that takes the version name first and the numeric code
        // second.
        String version = String.format(getString(R.string.app_version), versionName, versionCode);
        if (!MyApplication.isProduction()) version += " - production";
        footerVersion.setText(version);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onMessageEvent runs only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws from locally stored data at once, before the API calls below can return.
        updateLayout();
        //retrieve current user from API
        Api.getCurrentUser(activity);
        Api.getCurrentContactMethods(activity);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread because updateLayout changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UserHasBeenUpdated ignored) {
        updateLayout();
    }

    private void updateLayout() {
        // A null user means signed out and selects the second branch.
        User user = AuthUtils.get(activity).getAuthUser(getRealm());
        if (user != null) {
            fullnameView.setText(user.getFullname());
            fullnameView.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
            subscriptionDetails.setVisibility(View.VISIBLE);
            subscriptionButton.setVisibility(View.VISIBLE);
            avatarView.configureUser(user.getFullname(), true, AuthUtils.get(activity).getAuthUserPhotoUrl());

            SpannableStringBuilder spannable = new SpannableStringBuilder();
            // Both counts are read before the SKU branch and feed the invites line further down.
            int invitesFree = user.getSubscriptionInvitesPerMonth();
            int invitesLeft = user.getSubscriptionInvitesRemaining();
            // A non-null SKU first sets the premium state; the switch below may then undo parts of
            // it.
            if (user.getSubscriptionSku() != null) {
                //user is premium
                userPremium.setVisibility(View.VISIBLE);
                subscriptionButton.setText(R.string.nav_premium_subscribed);
                manageSubscriptionRow.setVisibility(View.VISIBLE);
                switch (user.getSubscriptionSku()) {
                    // This SKU hides the subscribe button and the manage row and adds no plan
                    // name. Later checks also skip the accent color, the line break and the
                    // tap-through for it.
                    case "quarafen_ambassador":
                        subscriptionButton.setVisibility(View.GONE);
                        manageSubscriptionRow.setVisibility(View.GONE);
                        break;
                    // Each listed SKU puts the plan's display name at the start of the text.
                    case "sub_new_essentials_1_month":
                    case "sub_group_organizer_1_month":
                    case "sub_event_planner_1_month":
                    case "sub_party_host_monthly":
                    case "sub_invitation_maker_monthly":
                    case "sub_essentials_yearly":
                    case "sub_group_organizer_annual":
                    case "sub_event_planner_annual":
                    case "sub_party_host_annual":
                    case "sub_invitation_maker_annual":
                    case "sub_standard_1_month":
                    case "sub_basic_yearly":
                    case "sub_standard_1_year":
                    case "sub_pro_1_month":
                    case "sub_premium_1_month":
                    case "sub_pro_1_year":
                    case "sub_premium_1_year":
                    case "sub_plus_1_month":
                    case "sub_plus_1_year":
                    case "sub_premium_2_yearly":
                        spannable.append(Subscription.getName(user.getSubscriptionSku(), activity));
                        break;
                    // An unrecognised SKU is drawn like a free plan: no premium badge, the free
                    // label and no manage row.
                    default:
                        userPremium.setVisibility(View.GONE);
                        spannable.append(getString(R.string.subscription_free));
                        manageSubscriptionRow.setVisibility(View.GONE);
                        break;
                }
            } else {
                //user is free
                userPremium.setVisibility(View.GONE);
                spannable.append(activity.getString(R.string.app_name));
                spannable.append(" ");
                spannable.append(getString(R.string.subscription_free));
                subscriptionButton.setText(R.string.nav_premium_unsubscribed);
                manageSubscriptionRow.setVisibility(View.GONE);
            }
            // The accent span runs from 0 to the current end, so it colors only the plan text
            // built so far. The newline after it puts the invite count on its own line.
            if (user.getSubscriptionSku() == null || !user.getSubscriptionSku().equals("quarafen_ambassador")) {
                spannable.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.textColorAccent)),
                        0,
                        spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.append("\n");
            }
            // Example: with 3 invites left of 5 a month, the text is "3/" followed by the plural
            // string chosen by quantity 3 and formatted with 5.
            spannable.append(String.valueOf(invitesLeft))
                    .append("/")
                    .append(activity
                            .getResources()
                            .getQuantityString(R.plurals.numberOfInvitesRemaining, invitesLeft, invitesFree));
            //number of days to renew
            spannable.append("\n")
                    .append(getString(R.string.monthly_limit_resets))
                    .append(" ");
            // Days.daysBetween counts whole days, so a renewal 2.5 days away gives 2. A missing
            // date, one less than a day away or one in the past leaves 0 or less, which shows the
            // lowercased today string.
            int days = 0;
            if (user.getSubscriptionInvitesRenewalAt() != null)
                days = Days.daysBetween(DateTime.now(),
                        new DateTime(user.getSubscriptionInvitesRenewalAt().getTime())
                ).getDays();
            if (days > 0) {
                spannable.append("in ")
                        .append(activity
                                .getResources()
                                .getQuantityString(R.plurals.numberOfDays, days, days));
            } else {
                spannable.append(getString(R.string.today).toLowerCase());
            }
            //list the partners that give unlimited invites
            if (user.getGalleries() != null) {
                spannable.append("\n");
                // st is taken after the first line break, so the italic span covers only the
                // partner lines, each of which starts with its own break.
                int st = spannable.length();
                for (Partner partner : user.getGalleries())
                    spannable.append("\n")
                            .append(partner.getDisplayName())
                            .append(": ")
                            .append(getString(R.string.unlimited_invites));
                spannable.setSpan(
                        new StyleSpan(Typeface.ITALIC),
                        st,
                        spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            subscriptionDetails.setText(spannable);
            // Tapping the details opens subscriptions for every user except those on the
            // ambassador SKU. The else branch clears a listener left from an earlier redraw.
            if (user.getSubscriptionSku() == null || !user.getSubscriptionSku().equals("quarafen_ambassador")) {
                subscriptionDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SubscriptionsActivity.startForResultUsing(activity);
                    }
                });
            } else {
                subscriptionDetails.setOnClickListener(null);
            }
            // Copied into a final local so the anonymous listener can open this user's profile.
            final String currentUserId = user.getId();
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.startUsing(activity, currentUserId);
                }
            });
            // When signed in, the header itself is not a signup target. Listeners are reset in
            // both branches because updateLayout runs again after sign-in or sign-out.
            headerView.setOnClickListener(null);
        } else {
            // When signed out, the name slot becomes a login prompt and tapping the header starts
            // signup.
            fullnameView.setText(R.string.nav_login);
            fullnameView.setTextColor(ContextCompat.getColor(activity , R.color.textColorAccent));
            subscriptionDetails.setVisibility(View.GONE);
            subscriptionButton.setVisibility(View.GONE);
            avatarView.configureEmpty();
            userPremium.setVisibility(View.GONE);
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignupActivity.startForResultUsing(activity);
                }
            });
            avatarView.setOnClickListener(null);
        }
        // The profile settings and logout rows are shown only for a signed-in user.
        profileSettingsView.setVisibility(user != null ? View.VISIBLE : View.GONE);
        logoutView.setVisibility(user == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        // Built on every click, although only the cases that launch an activity with a transition
        // use it.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        switch (v.getId()) {
            case R.id.subscription_button:
                SubscriptionsActivity.startForResultUsing(activity);
                break;
            case R.id.nav_settings:
                // Settings need a signed-in user; otherwise signup starts instead.
                if (AuthUtils.get(activity).isAuthenticated()) {
                    i = new Intent(activity, GeneralSettingsActivity.class);
                    ActivityCompat.startActivity(activity, i, options.toBundle());
                } else {
                    SignupActivity.startForResultUsing(activity);
                }
                break;
            case R.id.nav_edit_profile:
                EditProfileActivity.startForResultUsing(activity);
                break;
            case R.id.nav_manage_subscription:
                // A subscription bought in another store is not managed through the store page
                // here; a dialog is shown instead.
                if (AuthUtils.get(activity).isSubscriptionFromOtherStore()) {
                    LayoutUtils.showSubscriptionFromOtherStoreDialog(activity);
                } else {
                    LayoutUtils.openStoreSubscriptions(activity);
                }
                break;
            case R.id.nav_free_invites:
                LayoutUtils.showSubscriptionFreeInvitesDialog(activity);
                break;
            case R.id.nav_faq:
                i = new Intent(activity, WebviewActivity.class);
                i.putExtra("extra_url", "https://site.example/faq");
                ActivityCompat.startActivity(activity, i, options.toBundle());
                break;
            case R.id.nav_feedback:
                String[] addressFeedback = new String[]{getString(R.string.quarafen_feedback_email)};
                // The subject template takes the version name and the device-and-API description.
                String subjectFeedback = String.format(getString(R.string.quarafen_feedback_subject),
                        "4.3.8",
                        MyApplication.getDeviceAndApi());
                SocialUtils.composeEmail(activity, addressFeedback, subjectFeedback);
                break;
            case R.id.nav_help:
                String[] addressHelp = new String[]{getString(R.string.quarafen_help_email)};
                String subjectHelp = String.format(getString(R.string.quarafen_help_subject),
                        "4.3.8",
                        MyApplication.getDeviceAndApi());
                SocialUtils.composeEmail(activity, addressHelp, subjectHelp);
                break;
            case R.id.nav_terms:
                i = new Intent(activity, WebviewActivity.class);
                i.putExtra("extra_url", "https://site.example/terms");
                ActivityCompat.startActivity(activity, i, options.toBundle());
                break;
            case R.id.nav_privacy:
                i = new Intent(activity, WebviewActivity.class);
                i.putExtra("extra_url", "https://site.example/privacy");
                ActivityCompat.startActivity(activity, i, options.toBundle());
                break;
            case R.id.nav_acknowledgement:
                i = new Intent(activity, AcknowledgementsActivity.class);
                ActivityCompat.startActivity(activity, i, options.toBundle());
                break;
            case R.id.nav_rate:
                LayoutUtils.startRatingApp(activity);
                break;
            case R.id.nav_share:
                SocialUtils.shareApp(activity);
                break;
            case R.id.nav_logout:
                // This case only calls logoutUser and does not redraw the layout itself.
                AuthUtils.get(activity).logoutUser();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request REQUEST_SIGNUP with RESULT_OK redraws here; onResume runs afterwards and redraws
        // again anyway.
        if (requestCode == RequestCodes.REQUEST_SIGNUP && resultCode == Activity.RESULT_OK)
            updateLayout();
    }
}
