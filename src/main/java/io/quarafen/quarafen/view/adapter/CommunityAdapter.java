/*
 * Shows communities from a live Realm collection, followed by a single footer row that starts
 * community creation. getItemCount adds the footer only when there is at least one community, and
 * getItemViewType and onBindViewHolder both use isFooter to tell it apart from real rows. Tapping
 * a community opens it and records the action for crash reports and analytics.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.view.activity.CommunityActivity;
import io.quarafen.quarafen.view.activity.CreateCommunityActivity;
import io.quarafen.quarafen.view.customview.Badge;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class CommunityAdapter extends RealmRecyclerViewAdapter<Community, CommunityAdapter.ViewHolder> {

    /**
     * Returned for the footer only; other rows keep the default view type from the superclass.
     */
    private final static int TYPE_FOOTER = 1000;
    private FragmentActivity activity;

    public CommunityAdapter(FragmentActivity activity, OrderedRealmCollection<Community> data) {
        super(activity, data, true);
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts share one holder class, so fields the footer layout lacks stay null.
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_community_footer, parent, false);
            return new ViewHolder(view);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_community, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The footer binds only clickableArea and returns before the data lookup, since its
        // position has no matching community.
        if (isFooter(position)) {
            holder.clickableArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateCommunityActivity.startForResultUsing(activity);
                }
            });
            return;
        }

        if (getData() != null) {
            final Community community = getData().get(position);

            holder.name.setText(community.getName());
            // The member count both picks the plural form and fills its placeholder.
            holder.members.setText(activity.getResources().getQuantityString(
                    R.plurals.numberOfActiveMembers,
                    community.getMemberCount(), community.getMemberCount()));
            holder.image.setImageURI(community.getCoverImageUrl());

            // The badge is shown only for a positive count and hidden otherwise, so a recycled row
            // never keeps an old number.
            if (community.getUnreadMentionCount() > 0) {
                holder.unreadCountBadge.setText(String.valueOf(community.getUnreadMentionCount()));
                holder.unreadCountBadge.setVisibility(View.VISIBLE);
            } else {
                holder.unreadCountBadge.setVisibility(View.GONE);
            }

            holder.clickableArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recorded before leaving the screen so a crash report shows this as the last
                    // action.
                    CrashReport.setLastUIAction("Clicked on a community");

                    CommunityActivity.startUsing(activity, community.getId());

                    Mixpanel.getInstance(activity)
                            .track("Community Entered", "community_id", community.getId(), Mixpanel.HIGH);
                }
            });
        }
    }

    /**
     * Add 1 for the footer
     */
    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // For example, 3 communities give 4 rows with the footer at position 3; an empty
        // collection gives 0 rows, so the footer never appears alone.
        return count > 0 ? count + 1 : count;
    }

    private boolean isFooter(int position) {
        // Always the last position, derived from the count including the footer.
        return position == getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            return TYPE_FOOTER;
        }
        return super.getItemViewType(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container, clickableArea;
        public SimpleDraweeView image;
        public TextView name, members;
        public Badge unreadCountBadge;

        public ViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.container);
            this.clickableArea = view.findViewById(R.id.clickable);
            this.image = view.findViewById(R.id.image);
            this.name = view.findViewById(R.id.name);
            this.members = view.findViewById(R.id.members);
            this.unreadCountBadge = view.findViewById(R.id.unread_count_badge);
        }
    }
}
