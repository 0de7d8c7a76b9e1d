package io.quarafen.quarafen.view.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.events.FetchedReferralLink;
import io.quarafen.quarafen.events.ForceAppUpdate;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base for the app's activities. Holds a Realm from create to destroy, reports each screen change
 * to MyApplication so that it can tell when the app goes to the background, and slides the app
 * bar out and back in on request. The screen on top answers the bus events any screen may cause:
 * an out-of-date app and a fetched referral link.
 */
public class BaseActivity extends AppCompatActivity {

    private Realm realm;
    /** Set by subclasses whose layout has an app bar that animateToolbar may hide. */
    protected AppBarLayout appBarLayout;
    protected HudAlert hudView;
    /** True from animateToolbar(false) until the next animateToolbar(true). */
    protected boolean isToolbarHidden = false;
    /** True while this class holds the bus registration of a subclass that does not register itself. */
    private boolean registeredHere = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here and not in onStart as BaseFragment does: subclasses query it in their own
        // onCreate, right after this call.
        realm = Realm.getDefaultInstance();
    }


    @Override
    protected void onResume() {
        super.onResume();

        MyApplication application = (MyApplication) getApplication();
        // wasInBackground is true on the first screen of the process and once the transition
        // timer has stopped the socket, so a signed-in user gets the socket back here. It must be
        // read before stopActivityTransitionTimer clears it.
        if (application.wasInBackground && AuthUtils.get(this).isAuthenticated()) {
            SocketService.getInstance().startServer(this);
        }
        application.stopActivityTransitionTimer();

        // Subclasses that have subscribers register in onStart, which covers the ones below.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            registeredHere = true;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (registeredHere) {
            EventBus.getDefault().unregister(this);
            registeredHere = false;
        }

        // The next activity's onResume cancels this within the timer's 2 seconds. Otherwise the
        // app counts as in the background and the socket is stopped.
        ((MyApplication) getApplication()).startActivityTransitionTimer();
    }


    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * A 403 "client_version" from any API call: only the update link closes the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ForceAppUpdate busMessage) {
        LayoutUtils.showOutOfDateDialog(this, busMessage.message, busMessage.url);
    }

    /**
     * SocialUtils.referFriendsViaSms asks for the link when none is stored; the share it was
     * started for goes on once the link has come.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedReferralLink busMessage) {
        if (busMessage.referralLink != null) {
            SocialUtils.referFriendsViaSms(this);
        }
    }

    public Realm getRealm() {
        return realm;
    }

    public boolean realmIsValid() {
        // False only after onDestroy, for callbacks that arrive once the screen is gone.
        return realm != null && !realm.isClosed();
    }

    /**
     * Finishes through the return transition the subclasses set in onCreate.
     */
    public void quitActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    public void quitActivity(int resultCode) {
        setResult(resultCode);
        quitActivity();
    }

    /**
     * Slides appBarLayout up out of sight and removes it from the layout, or puts it back and
     * slides it down. appBarLayout must have been set.
     */
    public void animateToolbar(boolean show) {
        isToolbarHidden = !show;

        if (show) {
            appBarLayout.setVisibility(View.VISIBLE);
            // Starting this cancels a hide still running, and with it the hide's end action.
            appBarLayout.animate().translationY(0).setDuration(200).start();
        } else {
            appBarLayout.animate().translationY(-appBarLayout.getHeight()).setDuration(200)
                    .withEndAction(() -> appBarLayout.setVisibility(View.GONE)).start();
        }
    }
}
