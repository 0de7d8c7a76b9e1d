/*
 * Renders a side menu in a RecyclerView from a list of JSON objects, drawing each row as a title,
 * a plain menu entry or a group according to the object's "viewType" value. Selection lives in the
 * public fields currentIndex (the highlighted row or expanded group) and currentDetailIndex (the
 * highlighted entry inside an expanded group). Taps change these fields through itemSelected or
 * goSpaceDetail, ask for the affected rows to be rebound, and then report to the IDClickListener
 * with a view tag that says what was tapped. setSelectStyle repaints every bound row from the two
 * fields, and setMenus only swaps the list, so the caller must trigger the refresh.
 */
package io.quarafen.quarafen.view.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.BaseFragment;

import java.util.List;

import org.json.JSONObject;

public class MainMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing rows; each JSONObject carries "viewType" plus the keys read for its kind (title,
     * loading, icon, iconSelect, notify, initials, id). It stays null until setMenus runs, and the
     * item count is 0 until then.
     */
    private List<JSONObject> menus;
    private Activity activity;

    private IDClickListener clickListener;

    /**
     * Adapter position of the selected menu row or expanded group. It starts at 1, so the row at
     * position 1 is highlighted before any tap, and collapsing a group returns it to 1.
     */
    public int currentIndex = 1;
    /**
     * 1-based index of the highlighted entry in an expanded group's detail row, matched against
     * child index + 1 in setSelectStyle; it is reset to 1 whenever currentIndex changes.
     */
    public int currentDetailIndex = 1;

    public MainMenuAdapter(Activity activity, IDClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return null != menus ? menus.size() : 0;
    }

    /**
     * Only replaces the reference and makes no notify call, so the caller must refresh the adapter
     * after swapping lists.
     */
    public void setMenus(List<JSONObject> menus) {
        this.menus = menus;
    }

    /**
     * Row kinds stored under "viewType" and returned by getItemViewType; MENU_VIEW (3) is declared
     * further down.
     */
    public static final int EMPTY_VIEW = 1;
    public static final int TITLE_VIEW = 2;
    public static final int GROUP_VIEW = 4;

    /**
     * Tags set on the five detail buttons of an expanded group, which goSpaceDetail copies into
     * currentDetailIndex.
     */
    public static final int GROUP_DETAIL_POSTS = 1;
    public static final int GROUP_DETAIL_EVENTS = 2;
    public static final int GROUP_DETAIL_MESSAGE = 3;
    public static final int GROUP_DETAIL_MEMBERS = 4;
    public static final int GROUP_DETAIL_SETTINGS = 5;

    public static final int MENU_VIEW = 3;
    /**
     * Tag for a group-row tap that leaves a group expanded; it is only used as a tag and never
     * returned as a view type.
     */
    public static final int GROUP_VIEW_DETAIL = 10;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case EMPTY_VIEW:
                viewHolder = null;
                break;
            case TITLE_VIEW:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_main_title, parent, false);
                // Detaches the inflated view if it already has a parent, because RecyclerView
                // cannot take an item view that is attached elsewhere.
                if (itemView.getParent() != null) {
                    ((ViewGroup) itemView.getParent()).removeView(itemView);
                }
                viewHolder = new TitleViewHolder(itemView);
                break;
            case GROUP_VIEW:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_main_group, parent, false);
                if (itemView.getParent() != null) {
                    ((ViewGroup) itemView.getParent()).removeView(itemView);
                }
                viewHolder = new GroupViewHolder(itemView);
                break;
            case MENU_VIEW:
            default:
                itemView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_main_menu, parent, false);
                if (itemView.getParent() != null) {
                    ((ViewGroup) itemView.getParent()).removeView(itemView);
                }
                viewHolder = new MenuViewHolder(itemView);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {

        JSONObject menuItem = menus.get(position);
        int viewType = menuItem.optInt("viewType", 0);

        if (menus.size() == 0) {
            viewType = EMPTY_VIEW;
        } else {
            if (viewType == TITLE_VIEW) {
                viewType = TITLE_VIEW;
            } else if (viewType == GROUP_VIEW) {
                viewType = GROUP_VIEW;
            } else if (viewType == MENU_VIEW) {
                viewType = MENU_VIEW;
            } else {
                viewType = 0;
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        JSONObject menuItem = menus.get(position);
        int viewType = menus.get(position).optInt("viewType", 0);

        final String itemId = menus.get(position).optString("id");

        switch (viewType) {
            case EMPTY_VIEW:

                break;
            case TITLE_VIEW:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.title.setText(menuItem.optString("title"));
                // The spinner shows only when "loading" exists and is true; setting GONE otherwise
                // also clears it on recycled holders.
                boolean loading = menuItem.has("loading") && menuItem.optBoolean("loading");
                titleViewHolder.loading.setVisibility(loading ? View.VISIBLE : View.GONE);
                break;
            case GROUP_VIEW:
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

                String defaultInitals = menuItem.optString("defaultInitials");
                String myInitals = menuItem.optString("myInitials");
                // Shows myInitials when TextUtils.safeNullCheck accepts it, otherwise
                // defaultInitials.
                groupViewHolder.icon.setText(!TextUtils.safeNullCheck(myInitals) ? defaultInitals : myInitals);
                String hexColor = BaseFragment.getHexColor(menuItem);
                // mutate() gives this row its own drawable state, so tinting it with the group
                // colour does not recolour other views that use the same resource. The cast
                // requires the resource to be a GradientDrawable.
                GradientDrawable drawable = (GradientDrawable) activity.getResources().getDrawable(R.drawable.bg_text_border_corner).mutate();
                // Color.parseColor throws IllegalArgumentException if the string from getHexColor
                // is not a colour it can parse; the same colour also paints the group line.
                drawable.setColor(Color.parseColor(hexColor));
                groupViewHolder.icon.setBackground(drawable);
                groupViewHolder.groupLine.setBackgroundColor(Color.parseColor(hexColor));
                groupViewHolder.groupName.setText(menuItem.optString("title"));
                // Each detail button tags itself with its GROUP_DETAIL_* value before calling
                // goSpaceDetail, which reads that tag back as the new currentDetailIndex. The
                // position passed comes from getAdapterPosition at tap time.
                groupViewHolder.posts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setTag(GROUP_DETAIL_POSTS);
                        goSpaceDetail(v, itemId, groupViewHolder.getAdapterPosition());
                    }
                });
                groupViewHolder.events.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setTag(GROUP_DETAIL_EVENTS);
                        goSpaceDetail(v, itemId, groupViewHolder.getAdapterPosition());
                    }
                });
                groupViewHolder.message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setTag(GROUP_DETAIL_MESSAGE);
                        goSpaceDetail(v, itemId, groupViewHolder.getAdapterPosition());
                    }
                });
                groupViewHolder.members.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setTag(GROUP_DETAIL_MEMBERS);
                        goSpaceDetail(v, itemId, groupViewHolder.getAdapterPosition());
                    }
                });
                groupViewHolder.settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setTag(GROUP_DETAIL_SETTINGS);
                        goSpaceDetail(v, itemId, groupViewHolder.getAdapterPosition());
                    }
                });
                // Applies expanded or collapsed styling from currentIndex and currentDetailIndex;
                // all the listeners above are attached again on every bind.
                setSelectStyle(groupViewHolder, position);
                View.OnClickListener itemClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // itemSelected runs first, so the branch below sees the updated
                        // currentIndex. Example: with currentIndex 1, tapping the group at 4 sets
                        // it to 4 and reports GROUP_VIEW_DETAIL with 4; tapping that group again
                        // returns it to 1 and reports GROUP_VIEW with 1.
                        itemSelected(position, GROUP_VIEW);
                        if (currentIndex != 1 || clickListener == null) {
                            v.setTag(GROUP_VIEW_DETAIL);
                            // This branch is also reached when clickListener is null; the tag is
                            // then set but nothing is reported.
                            if (clickListener != null) {
                                clickListener.onClick(v, itemId, currentIndex);
                            }
                        } else {
                            v.setTag(GROUP_VIEW);
                            clickListener.onClick(v, itemId, currentIndex);
                        }

                    }
                };

                groupViewHolder.itemView.setOnClickListener(itemClickListener);
                break;
            case MENU_VIEW:
                MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
                menuViewHolder.title.setText(menuItem.optString("title"));
                // The resource id stored under "icon" is applied first; setSelectStyle may swap it
                // for "iconSelect" when the row is selected.
                menuViewHolder.icon.setImageResource(menuItem.optInt("icon"));
                // The badge shows the count only when "notify" is above 0; a missing key reads as
                // 0 and hides it, which also clears recycled holders.
                if (menuItem.optInt("notify") > 0) {
                    menuViewHolder.notify.setText(String.valueOf(menuItem.optInt("notify")));
                    menuViewHolder.notify.setVisibility(View.VISIBLE);
                } else {
                    menuViewHolder.notify.setVisibility(View.GONE);
                }
                setSelectStyle(menuViewHolder, position);

                // position is captured at bind time for itemSelected, while the listener receives
                // holder.getAdapterPosition(), read at tap time.
                menuViewHolder.itemView.setOnClickListener(v -> {
                    itemSelected(position, MENU_VIEW);
                    if (clickListener != null) {
                        v.setTag(MENU_VIEW);
                        clickListener.onClick(v, itemId, holder.getAdapterPosition());
                    }
                });
                break;
        }
    }

    /**
     * A group tapped while already selected
     * collapses the selection back to position 1. Any other tap selects the tapped position.
     */
    private void itemSelected(int position, int viewType) {
        int lastIndex = currentIndex;
        if (GROUP_VIEW == viewType && lastIndex == position) {
            currentIndex = 1;
        } else {
            currentIndex = position;
        }
        // Any selection change resets the detail highlight to the first entry.
        currentDetailIndex = 1;
        // Both the new row and the previous row are rebound, so one gains and the other loses the
        // selected style. Example: with currentIndex 3, a menu tap at 5 sets 5 and notifies 5,
        // then 3.
        notifyItemChanged(currentIndex);
        if (lastIndex >= 0) {
            notifyItemChanged(lastIndex);
        }
    }

    /**
     * Styles a bound row as selected or not by comparing its position with currentIndex. Only
     * group and menu rows are styled; any other stored type is left untouched.
     */
    private void setSelectStyle(RecyclerView.ViewHolder holder, int position) {
        if (menus.size() < position) {
            return;
        }
        JSONObject menuItem = menus.get(position);
        int viewType = menuItem.optInt("viewType", 0);
        if (viewType == GROUP_VIEW) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            if (currentIndex == position) {
                groupViewHolder.groupDetail.setVisibility(View.VISIBLE);
                // Each child of groupDetail is cast to a LinearLayout whose first child is a
                // TextView. The child at index currentDetailIndex - 1 gets the highlight and all
                // others are cleared, so with currentDetailIndex 2 only child 1 is highlighted.
                for (int i = 0; i < groupViewHolder.groupDetail.getChildCount(); i++) {
                    LinearLayout linearLayout = (LinearLayout) groupViewHolder.groupDetail.getChildAt(i);
                    TextView tv = (TextView) linearLayout.getChildAt(0);
                    if (i + 1 == currentDetailIndex) {
                        tv.setBackgroundResource(R.drawable.bg_white_rounded_corners);
                        tv.setTextColor(activity.getResources().getColor(R.color.textColorPrimary));
                    } else {
                        tv.setBackgroundResource(0);
                        tv.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                    }
                }
                groupViewHolder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.black_main_menu_selected));
                // The new params copy the line's current size. Margins are zeroed while the group
                // is expanded and set to 14dp top and bottom when it is collapsed.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(groupViewHolder.groupLine.getLayoutParams());
                param.setMargins(0, 0, 0, 0);
                groupViewHolder.groupLine.setLayoutParams(param);
            } else {
                groupViewHolder.groupDetail.setVisibility(View.GONE);
                groupViewHolder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.black_main_menu));
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(groupViewHolder.groupLine.getLayoutParams());
                // 14dp converted to pixels for this screen's density.
                int h = LayoutUtils.dpToPx(activity, 14);
                param.setMargins(0, h, 0, h);
                groupViewHolder.groupLine.setLayoutParams(param);
            }

        } else if (viewType == MENU_VIEW) {
            MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
            final int icon = menuItem.optInt("icon");
            final int iconSelect = menuItem.optInt("iconSelect");
            // Selected rows switch to "iconSelect" and unselected rows back to "icon"; a value of
            // 0, or a missing key, keeps the image already set.
            if (currentIndex == position) {
                menuViewHolder.layoutItem.setBackgroundResource(R.drawable.bg_white_rounded_corners);
                menuViewHolder.title.setTextColor(activity.getResources().getColor(R.color.textColorPrimary));
                if (iconSelect > 0) {
                    menuViewHolder.icon.setImageResource(iconSelect);
                }

            } else {
                // Background resource 0 removes a highlight left over on a recycled holder that
                // was selected before.
                menuViewHolder.layoutItem.setBackgroundResource(0);
                menuViewHolder.title.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                if (icon > 0) {
                    menuViewHolder.icon.setImageResource(icon);
                }
            }
        }
    }

    /**
     * Asks for the group's row to be rebound, stores the tapped button's GROUP_DETAIL_* tag as
     * currentDetailIndex, then reports the tap. The rebind runs on a later layout pass, so it sees
     * the new index even though notifyItemChanged is called first; the (int) cast needs an Integer
     * tag, which the listeners in onBindViewHolder set.
     */
    private void goSpaceDetail(View view, String itemId, int position) {
        notifyItemChanged(position);
        currentDetailIndex = (int) view.getTag();
        if (clickListener != null) {
            clickListener.onClick(view, itemId, position);
        }
    }

    /**
     * Holder for section titles: the title text and a loading spinner.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ProgressBar loading;

        public TitleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menu_text_title);
            loading = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Holder for plain menu rows; layoutItem carries the selected background and notify is the
     * count badge.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView notify;
        LinearLayout layoutItem;

        public MenuViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_tab_icon);
            title = itemView.findViewById(R.id.menu_text_title);
            notify = itemView.findViewById(R.id.menu_text_notify);
            layoutItem = itemView.findViewById(R.id.layout_item_view);
        }
    }

    /**
     * Holder for a group row: the initials badge, the name, the coloured line, and groupDetail,
     * the container of the five detail buttons that is visible only while the group is expanded.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView icon;
        TextView groupName;
        View groupLine;
        LinearLayout posts;
        LinearLayout events;
        LinearLayout message;
        LinearLayout members;
        LinearLayout settings;
        LinearLayout groupDetail;


        public GroupViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.group_name_icon);
            groupLine = itemView.findViewById(R.id.group_line);
            groupName = itemView.findViewById(R.id.group_name);
            groupDetail = itemView.findViewById(R.id.group_detail);
            posts = itemView.findViewById(R.id.group_posts_content);
            events = itemView.findViewById(R.id.group_events_content);
            message = itemView.findViewById(R.id.group_message_content);
            members = itemView.findViewById(R.id.group_members_content);
            settings = itemView.findViewById(R.id.group_settings_content);

        }
    }
}
