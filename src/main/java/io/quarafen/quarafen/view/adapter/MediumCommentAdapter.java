/*
 * Lists the comments on a medium from Realm query results, one row per comment with the author's
 * name and time, avatar, text and delivery status. The adapter is built with auto-update on, so
 * changes to the RealmResults refresh the list without manual notify calls. Each bind reads the
 * comment at its position and makes the avatar open the author's profile when tapped.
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
import io.quarafen.quarafen.model.MediumComment;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class MediumCommentAdapter extends RealmRecyclerViewAdapter<MediumComment, MediumCommentAdapter.ViewHolder> {

  private FragmentActivity activity;

  public MediumCommentAdapter(FragmentActivity activity, RealmResults<MediumComment> comments) {
    // true turns on auto-updates, so the adapter follows changes in the results.
    super(activity, comments, true);
    this.activity = activity;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.listview_item_medium_comment, parent, false));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // getData() can be null when the adapter holds no results, and then nothing is bound.
    if (getData() != null) {
      final MediumComment comment = getData().get(position);

      // The same full name feeds both the author line and the avatar.
      final String fullname = TextUtils.getFullname(comment.getUserFirstname(), comment.getUserLastname());
      holder.author.setText(fullname);
      // The suffix, " - " plus the chat-formatted time, is added only when createdAt is set;
      // otherwise the line holds just the name.
      if (comment.getCreatedAt() != null) {
        final String date = " - " + DateUtils.formatDateForChat(activity, comment.getCreatedAt().getTime());
        holder.author.append(date);
      }
      holder.avatar.configureUser(fullname, comment.isUserAppUser(), comment.getUserAvatarUrl());
      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the profile of the comment's author, captured when the row was bound.
          ProfileActivity.startUsing(activity, comment.getUserId());
        }
      });
      holder.message.setText(comment.getContent());
      // Only "sending" and "failed" show a status line, grey and red respectively. Every other
      // state hides it, which also clears the status left on a recycled row.
      if ("sending".equals(comment.getState())) {
        holder.status.setText(R.string.sending);
        holder.status.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));
        holder.status.setVisibility(View.VISIBLE);
      } else if ("failed".equals(comment.getState())) {
        holder.status.setText(R.string.failed_to_send_message);
        holder.status.setTextColor(ContextCompat.getColor(activity, R.color.red_chat_error));
        holder.status.setVisibility(View.VISIBLE);
      } else {
        holder.status.setVisibility(View.GONE);
      }
    }
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    public View container;
    public FullAvatar avatar;
    public TextView author;
    public TextView message;
    public TextView status;

    public ViewHolder(View v) {
      super(v);
      container = v.findViewById(R.id.container);
      avatar = v.findViewById(R.id.avatar);
      author = v.findViewById(R.id.author);
      message = v.findViewById(R.id.message);
      status = v.findViewById(R.id.status);
    }
  }

}
