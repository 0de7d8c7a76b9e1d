/*
 * Composes an avatar from three inflated children: an AvatarOld that handles name, colours and
 * icon, a photo view for single users, and a full-size photo view for groups. Construction reads
 * the FullAvatar styleable attributes and pushes each through the public setters, so XML and code
 * take the same path. Group mode is the one piece of shared state: setGroup decides which photo
 * view is visible and overwrites several avatar settings. Because of that, the order of setter
 * calls in init matters.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;

public class FullAvatarOld extends FrameLayout {
    private AvatarOld avatar;
    private SimpleDraweeView photo, fullPhoto;
    private boolean isGroup;


    public FullAvatarOld(Context context) {
        super(context);
        init(null, 0);
    }

    public FullAvatarOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FullAvatarOld(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.full_avatar_old, this, true);

        avatar = view.findViewById(R.id.avatar);
        photo = view.findViewById(R.id.photo);
        fullPhoto = view.findViewById(R.id.full_photo);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FullAvatar, defStyle, 0);
        try {
            // Indices 2, 6 and 7 are positions in the FullAvatar styleable array. setFullname and
            // setAppUser run before setGroup, so for a group the XML name and active flag are
            // cleared again by setGroup.
            setFullname(a.getText(2));
            setTextColor(a.getColor(6, Color.WHITE));
            setTextSize(a.getDimensionPixelSize(7, 50));

            setAppUser(a.getBoolean(4, false));
            setHideInitials(a.getBoolean(3, false));
            setGroup(a.getBoolean(5, false));

            // This runs after setGroup, so an icon given in XML replaces the group icon. With no
            // icon attribute the drawable is null, and the group icon (or the avatar's existing
            // icon) stays.
            setDefaultIcon(a.getDrawable(1));

            // The default depends on isGroup, which setGroup has just set. A group with no colour
            // attribute ends up dodger_blue again, and a non-group ends up transparent.
            int defaultBg = Color.TRANSPARENT;
            if (isGroup) defaultBg = ContextCompat.getColor(getContext(), R.color.dodger_blue);

            setDefaultBackgroundColor(a.getColor(0, defaultBg));
        } finally {
            a.recycle();
        }
    }

    ///////////////////
    // Properties
    ///////////////////
    public void setFullname(CharSequence fullname) {
        avatar.setFullname(fullname);
    }

    public void setManualText(@Nullable String text) {
        avatar.setManualText(text);
    }

    public void setManualColor(int color) {
        avatar.setManualColor(color);
    }

    public void setAppUser(boolean active) {
        avatar.setActive(active);
    }

    public void setDefaultBackgroundColor(int color) {
        avatar.setDefaultBackgroundColor(color);
    }

    public void setDefaultIcon(Drawable icon) {
        // A null icon is ignored rather than passed on, so the avatar keeps its current icon.
        if (icon != null) avatar.setDefaultIcon(icon);
    }

    public void setHideInitials(boolean hideInitials) {
        avatar.setHideInitials(hideInitials);
    }

    public void setPhoto(String uriString) {
        // Only a string that TextUtils.safeNullCheck accepts is parsed as a URI. Any exception
        // from parsing or loading is swallowed, so a bad string cannot crash the view. Any other
        // input hands the view an empty string instead.
        if (TextUtils.safeNullCheck(uriString)) {
            try {
                photo.setImageURI(Uri.parse(uriString));
            } catch (Exception e) { }
        } else {
            photo.setImageURI("");
        }
    }

    /**
     * Same flow as setPhoto, but it targets fullPhoto, the view that is visible only in group
     * mode.
     */
    public void setGroupPhoto(String uriString) {
        if (TextUtils.safeNullCheck(uriString)) {
            try {
                fullPhoto.setImageURI(Uri.parse(uriString));
            } catch (Exception e) { }
        } else {
            fullPhoto.setImageURI("");
        }
    }

    public void setTextSize(float size) {
        avatar.setTextSize(size);
    }

    public void setTextColor(int color) {
        avatar.setTextColor(color);
    }

    /**
     * Converts sp to pixels with the display metrics before taking the same path as setTextSize;
     * for example, 16 sp at a scaled density of 2.0 becomes 32 px.
     */
    public void setTextSizeInSp(int textSize) {
        avatar.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
    }

    /**
     * Exactly one of photo and fullPhoto is visible afterwards. Turning group mode off only swaps
     * the photo views; the name, active flag, background and icon that group mode set stay on the
     * avatar until they are set again.
     */
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;

        photo.setVisibility(isGroup ? GONE : View.VISIBLE);
        fullPhoto.setVisibility(isGroup ? View.VISIBLE : GONE);

        if (isGroup) {
            avatar.setFullname(null);
            avatar.setActive(false);

            avatar.setDefaultBackgroundColor(ContextCompat.getColor(getContext(), R.color.dodger_blue));
            avatar.setDefaultIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_group_avatar_white_80dp));
        }
    }
}
