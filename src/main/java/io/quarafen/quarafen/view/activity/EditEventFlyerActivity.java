/*
 * Lets the user change an event's flyer design or custom image, then either saves the change or
 * restores the earlier values before closing. onCreate loads the event from Realm, keeps a copy of
 * its flyer's design number and image fields, and adds an EditInviteDesignFragment that does the
 * editing and calls back through DesignStepListener. dataHasBeenEdited compares that copy with the
 * live flyer; the result drives the Save button, the discard dialog and whether anything is sent.
 * For an event that is not a local draft, saving calls Api.createEventFlyer and waits for an
 * EventFlyerHasBeenCreated message on EventBus before closing with RESULT_OK. Every other exit
 * goes through revertChangesAndQuit, which writes the stored values back and closes with
 * RESULT_CANCELED.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;


import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventFlyerHasBeenCreated;
import io.quarafen.quarafen.interfaces.BoolClickListener;
import io.quarafen.quarafen.interfaces.DesignStepListener;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.fragment.EditInviteDesignFragment;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditEventFlyerActivity extends BaseActivity implements DesignStepListener {

  private String eventId;
  private Event event;
  /**
   * Values copied from the flyer in onCreate, before the fragment changes it. dataHasBeenEdited
   * compares against them and revertChangesAndQuit writes them back; -1 and null stay only when
   * the event or flyer was missing.
   */
  private int originalFlyerDesignNumber = -1;
  private String originalCustomImageLocalPath = null;
  private String originalCustomImageUrl = null;
  private boolean shouldGenerateThumbnails = true;
  /**
   * Holds whether the gallery list is open. Both the toolbar click listener and
   * setGalleriesAreVisible change it, so the arrow rotates only on a real change.
   */
  private boolean galleriesAreVisible = false;

  private FrameLayout fragmentContainer;
  private HudAlert hudView;

  private TextView toolbarTitleText;
  private ImageView toolbarTitleIconRight;
  private View menuNextView;
  private Animation rotateForward, rotateBack;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Transitions are set before super.onCreate and any failure is ignored, so the screen still
    // opens without the slide.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        getWindow().setEnterTransition(new Slide(Gravity.END));
        getWindow().setReturnTransition(new Slide(Gravity.END));
      } catch (Exception ex) {
      }
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_event_flyer);

    Toolbar toolbar = findViewById(R.id.toolbar);
    hudView = findViewById(R.id.hud_alert);
    fragmentContainer = findViewById(R.id.fragment_container);
    appBarLayout = findViewById(R.id.appbar);
    toolbarTitleText = findViewById(R.id.toolbar_title_text);
    toolbarTitleIconRight = findViewById(R.id.toolbar_title_icon_right);
    eventId = getIntent().getStringExtra("extra_event_id");

    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
      actionBar.setTitle("");
    }

    makeFloatingToolbar(true);
    setToolbarTitle(getString(R.string.title_activity_edit_flyer), false, null);
    rotateForward = AnimationUtils.loadAnimation(this, R.anim.rotate_180_forward);
    rotateBack = AnimationUtils.loadAnimation(this, R.anim.rotate_180_back);

    // Get the event
    event = getRealm()
        .where(Event.class)
        .equalTo("id", eventId != null ? eventId : "")
        .findFirst();

    // Remember the current flyer design and custom image
    if (event != null && event.getFlyer() != null) {
      originalFlyerDesignNumber = event.getFlyer().getDesignNumber();
      originalCustomImageLocalPath = event.getFlyer().getCustomImageLocalPath();
      originalCustomImageUrl = event.getFlyer().getCustomImageUrl();
    }

    // After a recreation the fragment manager restores the fragment itself, so it is added only on
    // a fresh start; otherwise two copies would share the container.
    if (savedInstanceState == null) {
      EditInviteDesignFragment fragment = EditInviteDesignFragment.newInstance(eventId, false);
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(R.id.fragment_container, fragment, EditInviteDesignFragment.TAG);
      fragmentTransaction.commit();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registering in onStart and unregistering in onStop means a flyer result is only delivered
    // while the screen is visible.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(EventFlyerHasBeenCreated busMessage) {
    // Messages for any other event, or with no id, are ignored, so another upload finishing cannot
    // close this screen.
    if (event == null || busMessage == null || busMessage.eventId == null || !busMessage.eventId.equals(event.getId())) {
      return;
    }

    if (busMessage.exception != null) {
      AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating_flyer), false, null);
    } else {
      quitActivity(RESULT_OK);
    }
  }

  /**
   * With floating true the top margin is 0 and the content sits under the toolbar; with false it
   * moves down by the toolbar height. The cast requires the container's parent to be a
   * CoordinatorLayout.
   */
  private void makeFloatingToolbar(boolean floating) {
    if (fragmentContainer != null) {
      int margin = floating ? 0 : getResources().getDimensionPixelSize(R.dimen.toolbar_height);
      CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
      layoutParams.setMargins(0, margin, 0, 0);
      fragmentContainer.setLayoutParams(layoutParams);
    }
  }

  @Override
  public void showDesignFullscreen(boolean visible, int designNumber, String gallery) {
    EditFlyerFullscreenActivity.startForResultUsing(this, event.getId(), designNumber, gallery, false);
  }

  @Override
  public boolean shouldGenerateThumbnails() {
    return shouldGenerateThumbnails;
  }

  @Override
  public void setNextEnabled(boolean enabled) {

  }

  @Override
  public void shouldGenerateThumbnails(boolean shouldGenerate) {
    shouldGenerateThumbnails = shouldGenerate;
  }

  @Override
  public void setToolbarTitle(String title, boolean showDropDownIcon, BoolClickListener clickListener) {
    // One listener serves both the title and the arrow. It flips galleriesAreVisible and passes
    // the new value on, so two taps give true then false.
    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        galleriesAreVisible = !galleriesAreVisible;
        if (clickListener != null) {
          clickListener.onClick(v, galleriesAreVisible);
        }
      }
    };

    // A null title leaves the old text and its listener unchanged. The arrow is still shown or
    // hidden either way.
    if (toolbarTitleText != null && title != null) {
      toolbarTitleText.setText(title);
      toolbarTitleText.setOnClickListener(showDropDownIcon ? onClickListener : null);
    }

    if (toolbarTitleIconRight != null) {
      toolbarTitleIconRight.setVisibility(showDropDownIcon ? View.VISIBLE : View.GONE);
      toolbarTitleIconRight.setOnClickListener(!showDropDownIcon ? null : onClickListener);
    }
  }

  @Override
  public void setGalleriesAreVisible(boolean visible) {
    // The animation runs only when the value changes: false to true rotates forward, true to false
    // rotates back, and the same value again does nothing.
    if (galleriesAreVisible != visible && toolbarTitleIconRight != null) {
      toolbarTitleIconRight.startAnimation(visible ? rotateForward : rotateBack);
    }
    galleriesAreVisible = visible;
  }

  private void saveChangesAndQuit() {
    EditInviteDesignFragment fragment =
        (EditInviteDesignFragment) getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
    // When validateStep fails, the upgrade dialog is shown, the prompt is tracked, and the screen
    // stays open.
    if (fragment.validateStep(true)) {
      // Changes are sent only for a valid event that belongs to the user and has an edited flyer.
      // In every other case the stored values are put back and the screen closes as cancelled.
      if (event != null && event.isValid() && event.isMyEvent(this) && dataHasBeenEdited()) {
        if (!event.isLocalDraft()) {
          AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.updating_flyer), true, null);
          // The screen stays open behind the loading HUD; onMessageEvent closes it or shows an
          // error when the result arrives.
          Api.createEventFlyer(eventId, this);
        } else {
          // A local draft has no server copy, so the edit already written to Realm is kept as is.
          quitActivity(RESULT_OK);
        }
      } else {
        revertChangesAndQuit();
      }
    } else {
      LayoutUtils.showSubscriptionDialog(this,
          R.drawable.header_subscription_flyers,
          R.string.dialog_subscription_flyers_title,
          getString(R.string.dialog_subscription_flyers_description) + " \uD83D\uDD25\uD83D\uDCAF\uD83E\uDD18");
      Mixpanel.getInstance(this).track("Premium Flyers Upgrade Prompt Viewed", Mixpanel.HIGH);
    }
  }

  private void revertChangesAndQuit() {
    if (realmIsValid() && event != null && event.getFlyer() != null) {
      // The original values are written back inside a Realm transaction. The MIME type is worked
      // out again from the original local path, so it matches the restored image.
      getRealm().executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          event.getFlyer().setDesignNumber(originalFlyerDesignNumber);
          event.getFlyer().setCustomImageLocalPath(originalCustomImageLocalPath);
          event.getFlyer().setCustomImageMimeType(ImageUtils.getMimeType(originalCustomImageLocalPath));
          event.getFlyer().setCustomImageUrl(originalCustomImageUrl);
        }
      });
    }
    quitActivity(RESULT_CANCELED);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.custom_option, menu);

    // Save is a custom action view with its own click listener, so taps on it never reach
    // onOptionsItemSelected.
    menuNextView = menu.findItem(R.id.custom_action).getActionView();
    TextView buttonText = menuNextView.findViewById(R.id.action_text);
    buttonText.setText(R.string.save);
    menuNextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Trigger finishing the flow
        saveChangesAndQuit();
      }
    });
    updateMenuNextButton();
    return true;
  }

  private void updateMenuNextButton() {
    // Save is enabled only when something changed and, for design number 8, a custom image path or
    // URL passes safeNullCheck. For example, moving from design 3 to design 8 with no image leaves
    // the button at alpha 0.3 and not clickable.
    boolean nextIsEnabled = dataHasBeenEdited()
        && event != null
        && event.getFlyer() != null
        && (event.getFlyer().getDesignNumber() != 8 || TextUtils.safeNullCheck(event.getFlyer().getRawCustomImagePathOrUrl()));
    if (menuNextView != null) {
      menuNextView.setAlpha(nextIsEnabled ? 1f : 0.3f);
      menuNextView.setClickable(nextIsEnabled);
      menuNextView.setEnabled(nextIsEnabled);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // The close icon takes the same path as the back button, so the discard check applies to
      // both.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }


  private boolean dataHasBeenEdited() {
    if (event == null || event.getFlyer() == null) {
      return false;
    }

    // Values that fail safeNullCheck are all replaced by the same empty value. So a null original
    // and an unset new value count as unchanged, and only a real difference in design or image
    // counts as an edit. For example, original design 2 with no image and new design 2 with a
    // local path gives true.
    String originalLocalPath = TextUtils.safeNullCheck(originalCustomImageLocalPath) ? originalCustomImageLocalPath : "";
    String originalUrl = TextUtils.safeNullCheck(originalCustomImageUrl) ? originalCustomImageUrl : "";
    String newLocalPath = TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath())
        ? event.getFlyer().getCustomImageLocalPath() : "";
    String newUrl
        = TextUtils.safeNullCheck(event.getFlyer().getCustomImageUrl())
        ? event.getFlyer().getCustomImageUrl() : "";

    return event != null && event.getFlyer() != null
        && (originalFlyerDesignNumber != event.getFlyer().getDesignNumber()
        || !originalLocalPath.equals(newLocalPath)
        || !originalUrl.equals(newUrl));
  }

  @Override
  public void onBackPressed() {
    EditInviteDesignFragment fragment =
        (EditInviteDesignFragment) getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
    // The fragment writes its current choice to the flyer first; otherwise the comparison below
    // could miss the last selection.
    fragment.saveCurrentFlyer();
    if (dataHasBeenEdited()) {
      // Confirming the dialog discards the changes; the dialog's listener is the only path to
      // revertChangesAndQuit here. Without any edit the screen closes as cancelled right away.
      LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          revertChangesAndQuit();
        }
      });
    } else {
      revertChangesAndQuit();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RequestCodes.REQUEST_EDIT_FLYER_DESIGN) {
      if (resultCode == Activity.RESULT_OK) {
        // Wait 0.3 seconds before saving
        new Handler().postDelayed(() -> saveChangesAndQuit(), 300);
      }
    }
    // Results are passed on to the design fragment, which can update the flyer; then the Save
    // button is refreshed to match.
    EditInviteDesignFragment fragment =
        (EditInviteDesignFragment) getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
    updateMenuNextButton();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    EditInviteDesignFragment fragment =
        (EditInviteDesignFragment) getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
    if (fragment != null) {
      fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * The scene transition options go with the Slide transitions set in onCreate. The extra key must
   * match the one onCreate reads.
   */
  public static void startUsingForResult(Activity context, String eventId) {
    @SuppressWarnings("unchecked")
    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context);

    Intent intent = new Intent(context, EditEventFlyerActivity.class);
    intent.putExtra("extra_event_id", eventId);
    // Request code REQUEST_EDIT_FLYER_DESIGN is the one onActivityResult reacts to. The caller gets RESULT_OK or
    // RESULT_CANCELED back.
    ActivityCompat.startActivityForResult(context, intent, RequestCodes.REQUEST_EDIT_FLYER_DESIGN, options.toBundle());
  }
}
