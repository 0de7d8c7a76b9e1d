/*
 * Shows connections from a Realm collection below a single caller-supplied header view. Position 0
 * is the header and position p shows connection p - 1. Each connection row shows a name, or the
 * primary contact method when there is none, plus a shared-events summary, and tapping it opens
 * that user's profile.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Connection;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

/**
 * Shows connection list below a header view.
 */
public class ConnectionAdapter extends RealmRecyclerViewAdapter<Connection, ConnectionAdapter.ViewHolder> {

  private static final int ITEM_VIEW_TYPE_HEADER = 0;
  private static final int ITEM_VIEW_TYPE_ITEM = 1;

  private FragmentActivity activity;
  private final View header;

  public ConnectionAdapter(FragmentActivity activity, OrderedRealmCollection<Connection> data, View header) {
    super(activity, data, true);
    this.activity = activity;
    this.header = header;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == ITEM_VIEW_TYPE_HEADER) {
      // A view can have only one parent, and this single header instance is handed to every header
      // holder, so it is first removed from wherever it was attached.
      if (header != null && header.getParent() != null) {
        ((ViewGroup) header.getParent()).removeView(header);
      }
      return new ViewHolder(header);
    }

    View itemView = LayoutInflater.from(activity)
        .inflate(R.layout.listview_item_connection, parent, false);
    if (itemView.getParent() != null) {
      ((ViewGroup) itemView.getParent()).removeView(itemView);
    }
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    if (isHeader(position)) {
      return;
    }

    // The header slot shifts data by one: with four connections getItemCount is 5 and position 2
    // binds connection 1.
    final Connection connection = getData().get(position - 1);
    // When the full name does not pass TextUtils.safeNullCheck, the row falls back to the
    // formatted primary contact method and a blue avatar with a profile icon instead of a photo
    // URL.
    if (!TextUtils.safeNullCheck(connection.getFullname())) {
      holder.fullname.setText(connection.getPrimaryContactMethod().getFormattedValue(true));
      holder.avatar.configureUser("", connection.isAppUser(), null);
      holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
      holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
    } else {
      holder.fullname.setText(connection.getFullname());
      holder.avatar.configureUser(connection.getFullname(), connection.isAppUser(),
          connection.getAvatarSmallUrl());
    }

    holder.subtitle.setText(connection.getSharedEventsOverview());
    holder.container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ProfileActivity.startUsing(activity, connection.getUserId());
      }
    });
  }

  @Override
  public int getItemCount() {
    // Always one more than the base count, so the header row shows even with no connections.
    return super.getItemCount() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
  }

  /**
   * Only position 0 is the header; getItemViewType and onBindViewHolder both rely on this.
   */
  public boolean isHeader(int position) {
    return position == 0;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    public View container;
    public FullAvatar avatar;
    public TextView fullname;
    public TextView subtitle;

    public ViewHolder(View itemView) {
      super(itemView);
      container = itemView.findViewById(R.id.container);
      avatar = itemView.findViewById(R.id.avatar);
      fullname = itemView.findViewById(R.id.name);
      subtitle = itemView.findViewById(R.id.subtitle);
    }
  }
}
