/*
 * Shows the event-sharing fragment in a screen that slides up from the bottom, and can first play
 * a full-screen animation overlay with a success message. startUsing puts the event id and message
 * into the intent and launches with a scene transition. onCreate reads both, adds the fragment on
 * first creation, and either fades the overlay in or hides it at once. Once the animation passes
 * 90 percent, the overlay fades out, and the fadingAnimation flag makes that happen only once.
 * Permission results are handed to the fragment found by its tag.
 */
package io.quarafen.quarafen.view.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.ShareEventFragment;

public class ShareEventActivity extends BaseActivity {

    /**
     * Intent key for the overlay text; the overlay is shown only when TextUtils.safeNullCheck
     * accepts the value.
     */
    public static final String EXTRA_MESSAGE = "extra_message";

    /**
     * Set when the fade-out starts; the update listener fires on every frame past 0.9, so without
     * it the fade would restart again and again.
     */
    private boolean fadingAnimation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window transitions are set before super.onCreate and the content view, so they are in
        // place for the enter slide; if setting them throws, the screen opens without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            }
            catch (Exception ignored) { }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_event);

        Intent intent = getIntent();
        // This literal key must match the one written in startUsing.
        String eventId = intent.getStringExtra("extra_event_id");
        String successMessage = intent.getStringExtra(EXTRA_MESSAGE);

        final CoordinatorLayout rootLayout = findViewById(R.id.root_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        final LottieAnimationView animationView = findViewById(R.id.animation_view);
        final View animationBackground = findViewById(R.id.animation_bg);
        final TextView animationText = findViewById(R.id.animation_text);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        // Add the fragment
        if (savedInstanceState == null) {
            // Only on first creation; after recreation the fragment manager brings the tagged
            // fragment back, and adding it again would stack a second copy.
            ShareEventFragment shareEventFragment = ShareEventFragment.newInstance(eventId);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, shareEventFragment, ShareEventFragment.TAG);
            fragmentTransaction.commit();
        }

        if (TextUtils.safeNullCheck(successMessage)) {
            animationText.setText(successMessage);
            // The delayed transition must start before the visibility changes so the 700 ms fade
            // animates them.
            TransitionManager.beginDelayedTransition(rootLayout, new Fade().setDuration(700));
            animationBackground.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.VISIBLE);
            animationText.setVisibility(View.VISIBLE);
            animationView.playAnimation();

            // Fraction runs from 0 to 1, so a frame at 0.92 starts the fade-out while the last
            // tenth of the animation is still playing.
            animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!fadingAnimation && (valueAnimator.getAnimatedFraction() > 0.9)) {
                        fadingAnimation = true;
                        TransitionManager.beginDelayedTransition(rootLayout, new Fade().setDuration(700));
                        animationBackground.setVisibility(View.GONE);
                        animationView.setVisibility(View.GONE);
                        animationText.setVisibility(View.GONE);
                    }
                }
            });
        }
        else {
            // With no message the overlay is hidden at once, with no transition.
            animationBackground.setVisibility(View.GONE);
            animationView.setVisibility(View.GONE);
            animationText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later this plays the bottom slide return transition before
                    // closing.
                    this.finishAfterTransition();
                } else {
                    this.finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // The fragment is found by the tag used when it was added; if it is absent, the result is
        // dropped and super is not called.
        ShareEventFragment shareEventFragment = (ShareEventFragment) getSupportFragmentManager().findFragmentByTag(ShareEventFragment.TAG);
        if (shareEventFragment != null) {
            shareEventFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void startUsing(Activity activity, String eventId, String successMessage) {

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);

        Intent intent = new Intent(activity, ShareEventActivity.class);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra(EXTRA_MESSAGE, successMessage);

        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
