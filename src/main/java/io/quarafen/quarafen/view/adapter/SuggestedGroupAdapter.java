/*
 * Shows suggested chat groups from a live Realm collection as list rows. Each row gets the group's
 * name and image, a row of member avatars and an action button that hands the group's id to
 * CreateGroupActivity.startUsing. Binding reads the group at the bound position, rebuilds the
 * avatar strip from scratch, and adds a "+N" badge when the group has more than five members.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.activity.CreateGroupActivity;
import io.quarafen.quarafen.view.customview.Avatar;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class SuggestedGroupAdapter extends RealmRecyclerViewAdapter<ChatGroup, SuggestedGroupAdapter.ViewHolder> {


    /**
     * Looks up each row's child views once when the holder is created, so binding never has to
     * search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View containerBackground;
        public View container;
        public SimpleDraweeView image;
        public TextView groupName;
        public TextView actionButton;
        public LinearLayout avatarList;

        public ViewHolder(View itemView) {
            super(itemView);
            containerBackground = itemView.findViewById(R.id.container_background);
            container = itemView.findViewById(R.id.container);
            image = itemView.findViewById(R.id.image);
            groupName = itemView.findViewById(R.id.name);
            actionButton = itemView.findViewById(R.id.action_button);
            avatarList = itemView.findViewById(R.id.avatar_list);
        }
    }


    private FragmentActivity activity;


    public SuggestedGroupAdapter(FragmentActivity activity, OrderedRealmCollection<ChatGroup> data) {
        // Passing true turns on the Realm adapter's auto-update, so changes to the collection
        // refresh the list without manual notify calls.
        super(activity, data, true);
        this.activity = activity;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_suggested_group, parent, false);

        // Detaches the inflated view from any parent before wrapping it, since a RecyclerView item
        // must not already belong to another ViewGroup.
        if(view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // getData() is null when the adapter holds no collection; the row is then left unbound.
        if(getData() != null) {
            final ChatGroup group = getData().get(position);
            holder.groupName.setText(group.getName());



            // IMAGE
            holder.image.setImageURI(group.getImageUrl());


            // One LayoutParams object is built per bind and given to every avatar and the badge,
            // so all are 30dp squares with 2dp gaps on each side.
            LinearLayout.LayoutParams avatarSize = new LinearLayout.LayoutParams(
                    LayoutUtils.dpToPx(activity, 30),
                    LayoutUtils.dpToPx(activity, 30)
            );
            avatarSize.setMargins(
                    LayoutUtils.dpToPx(activity, 2),
                    0,
                    LayoutUtils.dpToPx(activity, 2),
                    0
            );




            // Holders are recycled, so the avatars of the group shown before must be cleared
            // first; otherwise each rebind would append more.
            holder.avatarList.removeAllViews();

            int avatarCount = 0;
            if(group.getMembers() != null) {

                // Members are sorted by avatarUrl before the cap is applied, so which members
                // appear depends on that order.
                for (ChatGroupMember member : group.getMembers().sort("avatarUrl")) {

                    // At most five slots are used: five avatars when there are five or fewer
                    // members, four when there are more, leaving the fifth slot for the badge.
                    // Five members give five avatars and no badge; six give four avatars and "+2".
                    if(avatarCount >= 5 || (group.getMembers().size() > 5 && avatarCount >= 4)) break;


                    FullAvatar avatarView = new FullAvatar(activity);
                    avatarView.setLayoutParams(avatarSize);
                    avatarView.configureSimpleUser(
                            member.getFullname(),
                            member.getAvatarUrl()
                    );
                    avatarView.setTextSizeInSp(12);

                    holder.avatarList.addView(avatarView);

                    ++avatarCount;
                }



                // The badge text is the member count minus the avatars drawn. For example, 8 members give "+4".
                if(group.getMembers().size() > 5) {
                    FullAvatar extraCountView = new FullAvatar(activity);
                    extraCountView.setLayoutParams(avatarSize);
                    extraCountView.setType(Avatar.SIMPLE_STROKE);
                    extraCountView.setManualText("+" + (group.getMembers().size() - avatarCount));
                    extraCountView.setBackgroundColor(ContextCompat.getColor(activity, R.color.persimmon));
                    // The badge gets no photo, so it shows only its text on the persimmon stroke
                    // background.
                    extraCountView.setPhoto(null);
                    extraCountView.setTextSizeInSp(12);
                    holder.avatarList.addView(extraCountView);
                }
            }



            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // group is captured as final, so each button opens the screen for the group
                    // bound at that moment.
                    CreateGroupActivity.startUsing(group.getId(), activity);
                }
            });
        }
    }



}
