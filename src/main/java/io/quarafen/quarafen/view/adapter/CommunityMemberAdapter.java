/*
 * Renders a community's members in a RecyclerView, optionally preceded by an invite row that
 * shares the community. Rows come from memberList, a list of maps whose "viewType" entry picks
 * either a section title (text under "name") or a member row (a CommunityMember under "data").
 * When the header is shown, every adapter position is one ahead of its list index. Member rows
 * open the member's profile from the avatar and offer chat to anyone but the signed-in user. When
 * editing is allowed, a long press opens an actions bottom sheet whose result is forwarded to
 * deletingMemberCallback.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.bottomsheet.CommunityMemberActionsBottomSheet;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows list of members.
 */
public class CommunityMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public static final int TYPE_HEADER = 1;
  public static final int TYPE_TITLE = 2;
  public static final int TYPE_MEMBER = 3;

  /**
   * Each map needs an int under "viewType"; a missing key makes the unboxing cast in
   * getItemViewType and onBindViewHolder throw.
   */
  private ArrayList<Map<String, Object>> memberList;
  private String communityId;
  private FragmentActivity activity;
  private DoneCallback<Exception> deletingMemberCallback;
  /**
   * Read once at construction. It is null when no user is signed in, which shows the chat icon on
   * every row and disables the long-press menu.
   */
  private String myUserId;
  private boolean shouldShowHeader;
  private boolean canEdit;

  public CommunityMemberAdapter(FragmentActivity activity,
                                String communityId,
                                boolean canEdit,
                                DoneCallback<Exception> deletingMemberCallback) {
    this.activity = activity;
    this.communityId = communityId;
    this.canEdit = canEdit;
    this.deletingMemberCallback = deletingMemberCallback;
    myUserId = AuthUtils.get(activity).getAuthUserId();
  }

  /**
   * Replaces the list without notifying RecyclerView, so the caller must call a notify method
   * afterwards. A null list gives zero items even when the header is enabled.
   */
  public void setMemberList(ArrayList<Map<String, Object>> memberList) {
    this.memberList = memberList;
  }

  /**
   * Also not notified; toggling it shifts the mapping between list index and adapter position by
   * one.
   */
  public void setShouldShowHeader(boolean shouldShowHeader) {
    this.shouldShowHeader = shouldShowHeader;
  }

  /**
   * Read only while binding, so it affects rows bound after the change.
   */
  public void setCanEdit(boolean canEdit) {
    this.canEdit = canEdit;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Any unknown view type falls to the member layout. Every layout is wrapped by the same
    // ViewHolder, whose fields stay null for ids that layout lacks.
    switch (viewType) {
      case TYPE_HEADER:
        View headerView = LayoutInflater.from(activity)
            .inflate(R.layout.add_member_header, parent, false);
        return new ViewHolder(headerView);
      case TYPE_MEMBER:
      default:
        View itemView = LayoutInflater.from(activity)
            .inflate(R.layout.listview_item_community_member, parent, false);
        return new ViewHolder(itemView);
      case TYPE_TITLE:
        View titleView = LayoutInflater.from(activity)
            .inflate(R.layout.listview_item_community_member_title, parent, false);
        return new ViewHolder(titleView);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    final ViewHolder viewHolder = (ViewHolder) holder;
    // The header row uses its own layout's name and container views for the invite text and the
    // share action.
    if (isHeader(position)) {
      viewHolder.name.setText(R.string.invite_new_members);
      viewHolder.container.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          SocialUtils.shareCommunity(activity, communityId);
        }
      });
    } else {
      // Example: with the header shown and three entries, getItemCount is 4 and position 2 reads
      // entry 1.
      Map<String, Object> memberData = memberList.get(position - (shouldShowHeader ? 1 : 0));
      int viewType = (int) memberData.get("viewType");
      switch (viewType) {
        case TYPE_TITLE:
          viewHolder.title.setText(memberData.get("name").toString());
          break;
        case TYPE_MEMBER:
          final CommunityMember member = (CommunityMember) memberData.get("data");
          String name = member.getName();
          String avatar = member.getAvatarUrl();
          // The member's own name and avatar win. The linked user's full name or avatar is used
          // only when the member's value does not pass TextUtils.safeNullCheck and a user is
          // attached.
          if (!TextUtils.safeNullCheck(name)  && member.getUser() != null) {
            name = member.getUser().getFullname();
          }
          if (!TextUtils.safeNullCheck(avatar) && member.getUser() != null) {
            avatar = member.getUser().getAvatarUrl();
          }
          // The listener needs an effectively final copy of the possibly replaced name.
          final String finalName = name;
          viewHolder.name.setText(name);
          viewHolder.avatar.configureUser(name, true, avatar);
          viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              ProfileActivity.startUsing(activity, member.getUserId());
            }
          });

          // Visibility is set in both branches because holders are recycled, so a row that once
          // showed the signed-in user does not keep the icon hidden.
          if (myUserId == null || !myUserId.equals(member.getUserId())) {
            viewHolder.chatIcon.setVisibility(View.VISIBLE);
            viewHolder.chatIcon.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                ChatActivity.startUsingUser(activity, member.getUserId());
              }
            });
          } else {
            viewHolder.chatIcon.setVisibility(View.GONE);
          }

          // Clearing the listener in the else branch stops a recycled holder from keeping a
          // previous member's long-press menu.
          if (canEdit && myUserId != null && !myUserId.equals(member.getUserId())) {
            viewHolder.container.setOnLongClickListener(
                new View.OnLongClickListener() {
                  @Override
                  public boolean onLongClick(View view) {
                    CommunityMemberActionsBottomSheet
                        .newInstance(communityId, member.getId(), finalName, new DoneCallback<Exception>() {
                          @Override
                          public void done(Exception ex) {
                            // The bottom sheet result is relayed only when a callback was
                            // supplied.
                            if (deletingMemberCallback != null) {
                              deletingMemberCallback.done(ex);
                            }
                          }
                        })
                        .show(activity.getSupportFragmentManager(), "group_member_actions");
                    // Returning false reports the long press as not consumed.
                    return false;
                  }
                });
          } else {
            viewHolder.container.setOnLongClickListener(null);
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public int getItemCount() {
    // The header adds a slot only when there is a list.
    return memberList != null ? memberList.size() + (shouldShowHeader ? 1 : 0) : 0;
  }

  private boolean isHeader(int position) {
    return shouldShowHeader && position == 0;
  }

  @Override
  public int getItemViewType(int position) {
    if (isHeader(position)) {
      return TYPE_HEADER;
    } else {
      // Uses the same offset as onBindViewHolder; both must agree or a row is bound with another
      // row's type.
      return (int) memberList.get(position - (shouldShowHeader ? 1 : 0)).get("viewType");
    }
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    public View container;
    public FullAvatar avatar;
    public TextView name;
    public ImageView chatIcon;
    public TextView title;

    public ViewHolder(View itemView) {
      super(itemView);
      container = itemView.findViewById(R.id.container);
      avatar = itemView.findViewById(R.id.avatar);
      name = itemView.findViewById(R.id.name);
      chatIcon = itemView.findViewById(R.id.chat_icon);
      title = itemView.findViewById(R.id.menu_text_title);
    }
  }
}
