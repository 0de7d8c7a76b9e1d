/*
 * Lists communities from a Realm collection so the user can pick one. Each row shows the
 * community's name, cover image and a pluralised active-member count. A tap passes the community
 * id and name to the CommunityClickListener. The collection is supplied after construction through
 * setRealmCommunities. Until then the list is empty.
 */
package io.quarafen.quarafen.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.CommunityClickListener;
import io.quarafen.quarafen.model.Community;
import io.realm.OrderedRealmCollection;

public class SelectCommunityAdapter extends RecyclerView.Adapter<SelectCommunityAdapter.ViewHolder> {
    private Context context;

    private CommunityClickListener clickListener;

    private OrderedRealmCollection<Community> realmCommunities;

    public SelectCommunityAdapter(Context context, CommunityClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * Only stores the collection; the caller must trigger a refresh, since no notify call is made
     * here.
     */
    public void setRealmCommunities(OrderedRealmCollection<Community> realmCommunities) {
        this.realmCommunities = realmCommunities;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_community_to_select, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.container.setClickable(true);
        
        // The divider sits above a row, so the first row hides it and every later row shows it
        // again, since holders are recycled.
        if(position == 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        if (realmCommunities != null) {
            final Community community = realmCommunities.get(position);
            holder.name.setText(community.getName());
            holder.avatar.setImageURI(community.getCoverImageUrl());
            // The member count is passed twice: once to pick the plural form and once as the
            // number formatted into the string.
            holder.subtitle.setText(context.getResources().getQuantityString(R.plurals.numberOfActiveMembers, community.getMemberCount(), community.getMemberCount()));
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The listener receives the id and name captured when this row was bound.
                        clickListener.onClick(v, community.getId(), community.getName());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null collection yields zero rows, which is why onBindViewHolder never runs before data
        // is set.
        return realmCommunities != null ? realmCommunities.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View container, divider;
        TextView name, subtitle;
        SimpleDraweeView avatar;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            name = view.findViewById(R.id.name);
            subtitle = view.findViewById(R.id.subtitle);
            divider = view.findViewById(R.id.divider);
            avatar = view.findViewById(R.id.avatar);
        }
    }
}
