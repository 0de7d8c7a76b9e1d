/*
 * Shows the settings screen, which hosts SettingsFragment, and opens and closes it with a circular
 * reveal from the top-right corner on Lollipop and above. On a fresh start, onCreate hides the
 * root until the first layout, then computes the reveal centre and radius and calls
 * revealActivity. Back and up both go through unRevealActivity, which plays the reveal in reverse
 * and then finishes. finish is overridden to suppress the window animation, and activity results
 * are passed to the fragment found by its tag.
 */
package io.quarafen.quarafen.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentTransaction;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.view.fragment.SettingsFragment;

public class SettingsActivity extends BaseActivity {

  private View rootLayout;

  /**
   * Reveal centre and end radius, recomputed from the root's current size before each animation.
   */
  private int revealX;
  private int revealY;
  private float revealFinalRadius;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // Reveal animation
    rootLayout = findViewById(R.id.root_layout);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    appBarLayout = findViewById(R.id.appbar);

    // Only a fresh start animates; a restored instance shows the content at once.
    if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      rootLayout.setVisibility(View.INVISIBLE);
      ViewTreeObserver vto = rootLayout.getViewTreeObserver();
      if (vto.isAlive()) {
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Centre is the top-right corner; the radius is 1.1 times the longer side, e.g.
            // 1080×1920 gives 2112.
            revealX = rootLayout.getWidth();
            revealY = 0;
            revealFinalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
            revealActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              // Removed after the first pass so the reveal runs only once, after the size is
              // known.
              rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
          }
        });
      }
    } else {
      rootLayout.setVisibility(View.VISIBLE);
    }

    setSupportActionBar(toolbar);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
    }

    // The fragment is added only on a fresh start; on restore the fragment manager brings it back
    // under the same tag.
    if (savedInstanceState == null) {
      SettingsFragment settingsFragment = SettingsFragment.newInstance();
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.fragment_container, settingsFragment, SettingsFragment.TAG);
      fragmentTransaction.commit();
    }
  }

  protected void revealActivity() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Grows from radius 0 to the computed radius over 400 ms, speeding up as it goes.
      Animator animator = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY, 0, revealFinalRadius);
      animator.setDuration(400);
      animator.setInterpolator(new AccelerateInterpolator());
      rootLayout.setVisibility(View.VISIBLE);
      animator.start();
    } else {
      rootLayout.setVisibility(View.VISIBLE);
    }
  }

  protected void unRevealActivity() {
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      finish();
    } else {
      // The same centre and radius as the opening, run from full size back to 0; finish is called
      // only when the animation ends.
      revealX = rootLayout.getWidth();
      revealY = 0;
      revealFinalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
      Animator animator = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY, revealFinalRadius, 0);
      animator.setDuration(400);
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          rootLayout.setVisibility(View.INVISIBLE);
          finish();
        }

      });
      animator.start();
    }

  }

  @Override
  public void finish() {
    super.finish();
    // Zero animations stop the default exit transition from playing over the reveal.
    overridePendingTransition(0, 0);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    unRevealActivity();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // A missing fragment or failed cast is caught and only printed, so the result is dropped.
      SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
      fragment.onActivityResult(requestCode, resultCode, data);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void startUsing(Activity context) {
    // Scene transition options from the calling activity are passed so the window transition
    // applies on launch.
    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context);
    Intent i = new Intent(context, SettingsActivity.class);
    ActivityCompat.startActivity(context, i, options.toBundle());
  }
}
