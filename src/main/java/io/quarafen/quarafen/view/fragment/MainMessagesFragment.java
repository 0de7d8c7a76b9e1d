/*
 * Hosts a MessagesFragment for one community inside the message_frame container and adds a
 * floating button that opens a new direct chat in that community. The community id is read from
 * the arguments in onCreateView, handed to the nested fragment, and passed on to ChatActivity when
 * the button is tapped. A user who is not signed in is sent to signup instead. The nested fragment
 * is added through the activity's fragment manager, so onDestroy removes it there before dropping
 * the reference.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;

public class MainMessagesFragment extends BaseFragment {

    public static final String TAG = "MainMessagesFragment";

    public static final int TAB_MESSAGES = 0;
    public static final int TAB_GROUPS = 1;

    private static final String ARG_COMMUNITY_ID = "community_id";

    private String communityId;

    private MessagesFragment messageFragment;

    private FrameLayout messageFrame;

    public MainMessagesFragment() {
    }

    /**
     * The id is stored both in the field and in the arguments Bundle. A fragment recreated by the
     * system through the empty constructor has only the arguments, which is why onCreateView reads
     * them again.
     */
    public static MainMessagesFragment newInstance(String communityId) {
        MainMessagesFragment fragment = new MainMessagesFragment();
        fragment.communityId = communityId;
        Bundle args = new Bundle();
        args.putString(ARG_COMMUNITY_ID, communityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_messages, container, false);

        if (getArguments() != null) {
            communityId = getArguments().getString(ARG_COMMUNITY_ID);
        }
        // A new nested fragment is built on every onCreateView, and replace swaps out whatever
        // already sits in message_frame, so repeated view creation does not stack copies in the
        // container.
        messageFragment = MessagesFragment.newInstance(communityId);

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.message_frame, messageFragment)
                .commit();

        view.findViewById(R.id.fab_add_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is only logged on the signed-in path.
                if (AuthUtils.get(activity).isAuthenticated()) {
                    ChatActivity.startUsingCommunity(activity, communityId);
                    Mixpanel.getInstance(activity).track("Send DM Button Tapped",
                            "Location", "Top Right Plus Button");
                } else {
                    // start a signup activity, and let the signup activity return the result
                    SignupActivity.startForResultUsing(activity);
                }
            }
        });

        return view;
    }

    @Override public void onStart() {
        super.onStart();
        // Runs on every start, after onCreateView, so getView is already non-null here and the
        // toolbar title is set again each time the fragment becomes visible.
        setupToolbarProfileIcon(getView(), getResources().getString(R.string.tab_messages));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // onClean needs the messageFragment reference to build its remove transaction, so it has
        // to run before the field is cleared.
        onClean();
        messageFragment = null;
        super.onDestroy();
    }

    /**
     * Remove the nested messages fragment
     */
    private void onClean() {
        // When the activity is being destroyed its state is already saved, so the removal must
        // allow state loss. Any other failure is only logged so that onDestroy still completes.
        try {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(messageFragment)
                    .commitAllowingStateLoss();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
