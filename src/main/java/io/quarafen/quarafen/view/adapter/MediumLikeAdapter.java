/*
 * Lists the users who liked a medium from Realm query results, showing each user's full name and
 * avatar and opening the user's profile when the avatar is tapped. It is built with auto-update
 * on, so the list follows changes in the RealmResults.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.MediumLike;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class MediumLikeAdapter extends RealmRecyclerViewAdapter<MediumLike, MediumLikeAdapter.ViewHolder> {

  private FragmentActivity activity;

  public MediumLikeAdapter(FragmentActivity activity, RealmResults<MediumLike> likes) {
    // true turns on auto-updates, so rows follow changes to the likes query.
    super(activity, likes, true);
    this.activity = activity;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.listview_item_medium_like, parent, false));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // Nothing is bound while the adapter holds no results.
    if (getData() != null) {
      final MediumLike like = getData().get(position);

      final String fullname = TextUtils.getFullname(like.getUserFirstname(), like.getUserLastname());
      holder.name.setText(fullname);
      holder.avatar.configureUser(fullname, like.isUserAppUser(), like.getUserAvatarUrl());
      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Uses the like captured at bind time, so the tap opens the profile of the user shown in
          // this row.
          ProfileActivity.startUsing(activity, like.getUserId());
        }
      });
    }
  }

  /**
   * Holder that looks up the row's container, avatar and name views once when the row is created.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    public View container;
    public FullAvatar avatar;
    public TextView name;

    public ViewHolder(View v) {
      super(v);
      container = v.findViewById(R.id.container);
      avatar = v.findViewById(R.id.avatar);
      name = v.findViewById(R.id.name);
    }
  }

}
