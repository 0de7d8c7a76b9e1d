/*
 * Shows a community's topics in a vertical list over a blurred copy of its cover image, as one
 * step of a flow hosted by an activity that implements DataValidationListener. onCreateView builds
 * the adapter without data, and initializeData then loads the topics from Realm through
 * findAllInCommunityWithDefaultFirst; it runs from onStart and setCommunityId. Tapping a topic
 * opens CommunityEditTopicActivity, and the add action posts a ShouldCreateTopic event on the
 * default EventBus. validateStep saves nothing; it only checks that Realm and the community are
 * available.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ShouldCreateTopic;
import io.quarafen.quarafen.image.effects.BlurImageAsyncTask;
import io.quarafen.quarafen.interfaces.DataValidationListener;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.CommunityEditTopicActivity;
import io.quarafen.quarafen.view.adapter.CommunityTopicAdapter;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;

public class EditCommunityTopicsFragment extends BaseFragment {

    public static final String TAG = "EditCommunityTopicsFragment";

    private DataValidationListener dataValidationListener;
    private String communityId;
    /**
     * Gates only the background blur; the topic list is refreshed on every initializeData call.
     */
    private boolean dataHasBeenInitialized = false;
    private Community community;

    private ImageView background;
    private RecyclerView topicsRecyclerView;
    private CommunityTopicAdapter topicAdapter;

    private RealmResults<ChatGroup> realmTopics;

    public static EditCommunityTopicsFragment newInstance(String communityId) {
        EditCommunityTopicsFragment fragment = new EditCommunityTopicsFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads the topics and community for the new id at once; the adapter must already exist, or
     * the error is only printed.
     */
    public void setCommunityId(String communityId) {
        this.communityId = communityId;
        initializeData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            dataValidationListener = (DataValidationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DataValidationListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            this.communityId = args.getString("extra_community_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_edit_community_topics, container, false);
        // The background gets the blurred cover once initializeData has run.
        background = view.findViewById(R.id.background);
        topicsRecyclerView = view.findViewById(R.id.recyclerview);

        setupRecyclerview();

        dataHasBeenInitialized = false; // the new views need the data loaded again
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        initializeData();
    }

    /**
     * The adapter starts with null data, which initializeData replaces. The first listener handles
     * a tap on a topic; the second handles the add action.
     */
    private void setupRecyclerview() {
        topicAdapter = new CommunityTopicAdapter(activity, null, new IDClickListener() {
            @Override
            public void onClick(View v, String topicId, int position) {
                // Passes whether the community's state equals "active". The community is read at
                // tap time, so this relies on initializeData having found it.
                CommunityEditTopicActivity.startUsing(activity,
                        communityId,
                        topicId,
                        "active".equals(community.getState()));
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment doesn't create topics itself; it only posts the event for a
                // subscriber on the default bus.
                EventBus.getDefault().post(new ShouldCreateTopic());
            }
        });
        topicsRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        topicsRecyclerView.setAdapter(topicAdapter);
    }

    /**
     * Topics are reloaded and handed to the adapter on each call. The blur starts only once per
     * view, when the cover image path passes safeNullCheck. Errors, such as topicAdapter being
     * null before onCreateView, are only printed.
     */
    public void initializeData() {
        try {
            realmTopics = ChatGroup.findAllInCommunityWithDefaultFirst(communityId, getRealm());
            topicAdapter.updateData(realmTopics);

            community = Community.findById(communityId, getRealm());
            if (community != null && !dataHasBeenInitialized) {
                if (TextUtils.safeNullCheck(community.getCoverImageFinalPath())) {
                    // The callback sets whatever bitmap it receives and ignores the exception
                    // argument.
                    new BlurImageAsyncTask(activity, community.getCoverImageFinalPath(), new ResultCallback<Bitmap, Exception>() {
                        @Override
                        public void done(Bitmap result, Exception exception) {
                            background.setImageBitmap(result);
                        }
                    }).execute();
                }
                dataHasBeenInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when realmIsValid fails or the community can't be found. An exception
     * during the lookup is printed, and the method still returns true.
     */
    public boolean validateStep() {
        // Close the keyboard
        LayoutUtils.dismissKeyboard(activity);

        if (!realmIsValid())
            return false;

        try {
            if (community == null) {
                community = Community.findById(communityId, getRealm());
            }

            if (community == null)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


}
