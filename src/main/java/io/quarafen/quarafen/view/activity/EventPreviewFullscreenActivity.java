/*
 * Hosts a single EventPreviewFragment, always in fullscreen mode, and builds it from the event id
 * and the action-button flag carried by the intent. The activity then forwards window focus
 * changes and activity results to that fragment, which it finds again by EventPreviewFragment.TAG.
 * Callers start it through startForResultUsing and receive its result under REQUEST_PREVIEW.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.fragment.EventPreviewFragment;

public class EventPreviewFullscreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fade transitions and a transparent status bar are available only from Lollipop on;
        // failures are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Fade());
                getWindow().setReturnTransition(new Fade());
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } catch (Exception e) {
                /* If transition initialization fails just don't use one */
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_preview_fullscreen);

        Intent intent = getIntent();
        String eventId = intent.getStringExtra("extra_event_id");
        /* This activity always shows the event preview in fullscreen mode. */
        boolean fullscreenMode = true;
        boolean showActionButton = intent.getBooleanExtra("extra_show_action_button", false);

        //Add the fragment programmatically
        if (savedInstanceState != null) return;
        EventPreviewFragment fragment = EventPreviewFragment.newInstance(eventId, fullscreenMode, showActionButton);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, fragment, EventPreviewFragment.TAG);
        ft.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //Pass this event to the EventPreviewFragment
        try {
            // Looked up by the same tag used in onCreate; the lookup gives null before the
            // fragment has been added.
            EventPreviewFragment fragment = (EventPreviewFragment) getSupportFragmentManager().findFragmentByTag(EventPreviewFragment.TAG);
            if (fragment != null) {
                fragment.onWindowFocusChanged(hasFocus);
            }
        } catch (ClassCastException cce) {
            //Ignore fragments of an unexpected type.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Pass this event to the EventPreviewFragment
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(EventPreviewFragment.TAG);
        // Results go only to the fragment found by tag, and nothing happens when no fragment has
        // that tag.
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }

    public static void startForResultUsing(Activity activity, String eventId, boolean showActionButton) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EventPreviewFullscreenActivity.class);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_show_action_button", showActionButton);
        // The caller receives this activity's result with request code REQUEST_PREVIEW in its own
        // onActivityResult.
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_PREVIEW, options.toBundle());
    }
}
