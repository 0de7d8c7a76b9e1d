/*
 * Base class for the app's fragments. It stores the host activity on attach and clears it on
 * detach. It opens a default Realm in onStart and closes it in onStop, so subclasses may use
 * getRealm only between those calls, and realmIsValid checks this. It holds a navigation callback
 * that every toolbar click handler forwards to. It fills toolbar views either with the signed-in
 * user's avatar and premium badge or with a community's name, initials and color, which
 * getHexColor resolves from a JSON copy of the community.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.BoolClickListener;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {

    /**
     * Null before the first onStart, and closed (but not nulled) after each onStop.
     */
    private Realm realm;
    protected AppCompatActivity activity;
    /**
     * Set by the host through setNavigationCallBack. Each toolbar click handler checks it for
     * null, so clicks before it is set do nothing.
     */
    protected BoolClickListener navigationClickListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not an AppCompatActivity fails here, at attach time, with a message that
        // names the context.
        try {
            this.activity = (AppCompatActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must extend AppCompatActivity");
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // A fresh instance on every start, so subclasses that call super.onStart first can query
        // through getRealm right after it.
        realm = Realm.getDefaultInstance();
    }


    @Override
    public void onStop() {
        super.onStop();

        // After this, getRealm still returns the closed instance, so any later use should go
        // through realmIsValid.
        realm.close();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment stops referencing the activity. Helpers that read activity must
        // run while the fragment is attached.
        activity = null;
    }

    public Realm getRealm() {
        return realm;
    }

    public boolean realmIsValid() {
        // True only between onStart and onStop. It is false before the first start because realm
        // is still null.
        return realm != null && !realm.isClosed();
    }

    public void setNavigationCallBack(BoolClickListener onClickListener) {
        this.navigationClickListener = onClickListener;
    }

    protected void setupToolbarProfileIcon(View rootView, String toolBarTitle) {

        final FullAvatar avatarButton = rootView.findViewById(R.id.toolbar_profile_button);
        ImageView premiumIcon = rootView.findViewById(R.id.toolbar_user_premium);
        ImageView iconMenu = rootView.findViewById(R.id.toolbar_icon_menu);
        TextView toolTitle = rootView.findViewById(R.id.toolbar_title);

        // The title view is required in every layout passed here. The avatar and premium views are
        // optional.
        toolTitle.setText(toolBarTitle);

        // Layouts missing either view get only the title, and in that case the menu icon gets no
        // click listener either.
        if (avatarButton != null && premiumIcon != null) {

            // Signed in: the avatar gets "first last" and the photo URL. The premium badge shows
            // only when a subscription object exists.
            if (AuthUtils.get(activity).isAuthenticated()) {
                avatarButton.configureUser(AuthUtils.get(activity).getAuthUserFirstname() + " " + AuthUtils.get(activity).getAuthUserLastname(), true, AuthUtils.get(activity).getAuthUserPhotoUrl());
                if (AuthUtils.get(activity).getAuthUserSubscription() != null) {
                    premiumIcon.setVisibility(View.VISIBLE);
                } else {
                    premiumIcon.setVisibility(View.GONE);
                }
            } else {
                // Signed out: an empty avatar and no badge.
                avatarButton.configureEmpty();
                premiumIcon.setVisibility(View.GONE);
            }


            // The avatar and the menu icon both report to the navigation callback with true.
            avatarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (navigationClickListener != null) {
                        navigationClickListener.onClick(v, true);
                    }
                }
            });

            iconMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (navigationClickListener != null) {
                        navigationClickListener.onClick(v, true);
                    }
                }
            });
        }

    }

    protected void setupToolbarProfileIcon(View rootView, Community community, String toolbarTitle) {
        // A null community leaves the toolbar untouched.
        if (community == null) { return; }

        // The community's fields are copied into JSON so that the static getHexColor, which takes
        // JSON, can be reused here.
        JSONObject c = new JSONObject();

        try {
            c.put("id", community.getId());
            c.put("title", community.getName());
            c.put("defaultColorValue", community.getDefaultColorValue());
            c.put("defaultColorHexcode", community.getDefaultColorHexcode());
            c.put("defaultInitials", community.getDefaultInitials());
            c.put("myColorValue", community.getMyColorValue());
            c.put("myColorHexcode", community.getMyColorHexcode());
            c.put("myInitials", community.getMyInitials());
        } catch (JSONException e) {
            // A failed put is only logged. Any missing key then reads as an empty string through
            // optString.
            e.printStackTrace();
        }

        final TextView toolGroupName = rootView.findViewById(R.id.toolbar_group_name);
        final View groupLine = rootView.findViewById(R.id.group_line);
        final TextView toolTitle = rootView.findViewById(R.id.toolbar_title);
        final TextView groupIcon = rootView.findViewById(R.id.toolbar_group_name_icon);

        toolGroupName.setText(c.optString("title"));
        toolTitle.setText(toolbarTitle);

        String groupInitials = c.optString("defaultInitials");
        String groupMyInitials = c.optString("myInitials");

        // Personal initials replace the default ones whenever TextUtils.safeNullCheck accepts
        // them.
        if (TextUtils.safeNullCheck(groupMyInitials)) {
            groupInitials = groupMyInitials;
        }

        groupIcon.setText(groupInitials);

        String hexColor = BaseFragment.getHexColor(c);

        // mutate() gives this view its own drawable state, so setColor does not recolor other
        // views that use the same resource.
        GradientDrawable groupIconBackground = (GradientDrawable) activity.getResources().getDrawable(R.drawable.bg_text_border_corner).mutate();
        groupIconBackground.setColor(Color.parseColor(hexColor));

        groupIcon.setBackground(groupIconBackground);
        // The same resolved color fills the icon background and the separator line.
        groupLine.setBackgroundColor(Color.parseColor(hexColor));


        groupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigationClickListener != null) {
                    navigationClickListener.onClick(v, true);
                }
            }
        });
    }



    /**
     * Personal settings win over defaults. Example: myColorValue "custom" with myColorHexcode
     * "1A2B3C" gives "#1A2B3C". A value found in Community's mapping returns the mapped string.
     * Anything else, including an empty value, returns the fixed fallback.
     */
    public static String getHexColor(JSONObject community) {

        String colorValue =  community.optString("defaultColorValue");
        String colorHexcode = community.optString("defaultColorHexcode");

        String myColorValue = community.optString("myColorValue");
        String myColorHexcode = community.optString("myColorHexcode");

        if (TextUtils.safeNullCheck(myColorValue)) {
            // The value and its hex code are swapped as a pair, so a personal value is never
            // combined with the default hex code.
            colorValue = myColorValue;
            colorHexcode = myColorHexcode;
        }

        // custom color
        if ("custom".equals(colorValue) && TextUtils.safeNullCheck(colorHexcode)) {
            return "#" + colorHexcode;
        }

        // This is reached when the value is not "custom" or when a "custom" value has no usable
        // hex code.
        if (Community.getColorValueByMapping().containsKey(colorValue)) {
            return Community.getColorValueByMapping().get(colorValue);
        }

        return "#55EFCB";

    }

}
