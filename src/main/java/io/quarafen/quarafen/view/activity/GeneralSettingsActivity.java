package io.quarafen.quarafen.view.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.customview.HudAlert;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in user's settings: which photo notifications the server sends (kept on the user and
 * saved on the server) and whether uploads wait for Wi-Fi (kept on this device).
 */
public class GeneralSettingsActivity extends BaseActivity {

    private SwitchCompat switchMediaAdded, switchMediaLiked, switchMediaCommented, switchUploadWifiOnly;
    private View menuNextView;

    private User user;
    private boolean[] previousNotifications;
    private boolean isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        switchMediaAdded = findViewById(R.id.switch_media_added);
        switchMediaLiked = findViewById(R.id.switch_media_liked);
        switchMediaCommented = findViewById(R.id.switch_media_commented);
        switchUploadWifiOnly = findViewById(R.id.switch_upload_wifi_only);
        hudView = findViewById(R.id.hud);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        user = AuthUtils.get(this).getAuthUser(getRealm());
        if (user != null) {
            switchMediaAdded.setChecked(user.isMediaAddedNotifEnabled());
            switchMediaLiked.setChecked(user.isMediaLikedNotifEnabled());
            switchMediaCommented.setChecked(user.isMediaCommentedNotifEnabled());
        }
        switchUploadWifiOnly.setChecked(AuthUtils.get(this).getUserPreference(AuthUtils.PREF_UPLOAD_VIA_WIFI_ONLY));

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMenuNextButton();
            }
        };
        switchMediaAdded.setOnCheckedChangeListener(listener);
        switchMediaLiked.setOnCheckedChangeListener(listener);
        switchMediaCommented.setOnCheckedChangeListener(listener);
        switchUploadWifiOnly.setOnCheckedChangeListener(listener);

        // Registered from create to destroy, so the answer to a save that comes while the screen
        // is in the background still closes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserHasBeenUpdated busMessage) {
        // Other screens refresh the user too; only the answer to this screen's save counts. A job
        // cancelled before it read the user reports no id.
        if (!isSaving || busMessage == null || !user.isValid()
                || (busMessage.userId != null && !busMessage.userId.equals(user.getId()))) {
            return;
        }
        isSaving = false;
        if (busMessage.exception == null) {
            AlertUtils.hideHud(hudView);
            quitActivity(RESULT_OK);
        } else {
            getRealm().executeTransaction(realm -> setNotifications(previousNotifications));
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating), false, null);
        }
    }

    private boolean[] storedNotifications() {
        return new boolean[]{user.isMediaAddedNotifEnabled(), user.isMediaLikedNotifEnabled(),
                user.isMediaCommentedNotifEnabled()};
    }

    private boolean[] checkedNotifications() {
        return new boolean[]{switchMediaAdded.isChecked(), switchMediaLiked.isChecked(),
                switchMediaCommented.isChecked()};
    }

    private void setNotifications(boolean[] values) {
        user.setMediaAddedNotifEnabled(values[0]);
        user.setMediaLikedNotifEnabled(values[1]);
        user.setMediaCommentedNotifEnabled(values[2]);
    }

    private boolean notificationsHaveBeenEdited() {
        return user != null && user.isValid() && !Arrays.equals(storedNotifications(), checkedNotifications());
    }

    private boolean dataHasBeenEdited() {
        return notificationsHaveBeenEdited()
                || switchUploadWifiOnly.isChecked() != AuthUtils.get(this).getUserPreference(AuthUtils.PREF_UPLOAD_VIA_WIFI_ONLY);
    }

    private void updateMenuNextButton() {
        boolean edited = dataHasBeenEdited();
        if (menuNextView != null) {
            menuNextView.setAlpha(edited ? 1f : 0.3f);
            menuNextView.setClickable(edited);
            menuNextView.setEnabled(edited);
        }
    }

    private void saveChangesAndQuit() {
        if (isSaving || !realmIsValid()) {
            return;
        }
        AuthUtils.get(this).setUserPreference(AuthUtils.PREF_UPLOAD_VIA_WIFI_ONLY, switchUploadWifiOnly.isChecked());

        if (notificationsHaveBeenEdited()) {
            isSaving = true;
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);
            previousNotifications = storedNotifications();
            final boolean[] values = checkedNotifications();
            getRealm().executeTransaction(realm -> setNotifications(values));
            // The server is sent the whole user, its notification flags included.
            Api.updateCurrentUser(this);
        } else {
            quitActivity(RESULT_OK);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        menuNextView = menu.findItem(R.id.custom_action).getActionView();
        ((TextView) menuNextView.findViewById(R.id.action_text)).setText(R.string.save);
        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChangesAndQuit();
            }
        });
        updateMenuNextButton();
        return true;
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
        if (dataHasBeenEdited()) {
            LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitActivity(RESULT_CANCELED);
                }
            });
        } else {
            quitActivity(RESULT_CANCELED);
        }
    }
}
