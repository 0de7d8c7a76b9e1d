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
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.TextUtils;

/**
 * Pairs an Avatar with an AvatarImageView photo. Setters forward to the Avatar and invalidate it,
 * and both children's types are kept in step.
 */
public class FullAvatar extends FrameLayout {
    private Avatar avatar;
    private AvatarImageView photo;

    public FullAvatar(Context context) {
        super(context);
        init(null, 0);
    }

    public FullAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FullAvatar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.full_avatar, this, true);
        this.avatar = view.findViewById(R.id.avatar_view);
        this.photo = view.findViewById(R.id.photo);

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Avatar, defStyle, 0);
        try {
            // Defaults are a dodger_blue background, white text, a 50 px text size and inactive.
            this.avatar.setBackgroundColor(a.getColor(R.styleable.Avatar_backgroundColor, ContextCompat.getColor(getContext(), R.color.dodger_blue)));
            this.avatar.setFullname(a.getText(R.styleable.Avatar_fullname));
            this.avatar.setManualText(a.getText(R.styleable.Avatar_text));
            this.avatar.setTextColor(a.getColor(R.styleable.Avatar_textColor, Color.WHITE));
            this.avatar.setTextSize(a.getDimensionPixelSize(R.styleable.Avatar_textSize, 50));
            this.avatar.setActive(a.getBoolean(R.styleable.Avatar_active, false));
            this.avatar.setIcon(a.getDrawable(R.styleable.Avatar_icon));
            // type
            int type = a.getInt(R.styleable.Avatar_type, -1);
            if (type != -1) {
                this.avatar.setType(type);
                this.photo.setType(type);
            }
            invalidate();
        } finally {
            // The TypedArray is recycled in finally, so it is released even if a setter throws.
            a.recycle();
        }
    }

    /**
     * Sets the fullname used for the avatar's initials.
     * @param fullname If you provide a first name and a last name (or more), both their initials will be shown.
     */
    public void setFullname(CharSequence fullname) {
        this.avatar.setFullname(fullname);
        this.avatar.invalidate();
    }

    /**
     * Sets the text of the avatar photo (meant for empty avatars).
     * @param rawText The text to show.
     */
    public void setManualText(CharSequence rawText) {
        this.avatar.setManualText(rawText);
        this.avatar.invalidate();
    }

    public void setTextColor(int textColor) {
        this.avatar.setTextColor(textColor);
        this.avatar.invalidate();
    }

    public void setTextSize(float textSize) {
        this.avatar.setTextSize(textSize);
        this.avatar.invalidate();
    }

    public void setTextSizeInSp(int textSizeInSp) {
        // Converts sp to pixels using the display metrics, so the result follows the font scale.
        // For example, 16 sp at density 2 and font scale 1 gives 32 px.
        this.avatar.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeInSp, getResources().getDisplayMetrics()));
        this.avatar.invalidate();
    }

    public void setActive(boolean active) {
        this.avatar.setActive(active);
        this.avatar.invalidate();
    }

    /**
     * Sets the background color of the avatar.
     * @param backgroundColor The background color for the Avatar photo to set.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.avatar.setBackgroundColor(backgroundColor);
        this.avatar.invalidate();
    }

    /**
     * Sets the icon of the avatar photo.
     * @param icon The icon Drawable to display.
     */
    public void setIcon(Drawable icon) {
        this.avatar.setIcon(icon);
        this.avatar.invalidate();
    }

    /**
     * Sets the type of the avatar and of its photo. A type of -1 is ignored.
     * @param type The type to set.
     */
    public void setType(int type) {
        if (type != -1) {
            this.avatar.setType(type);
            this.avatar.invalidate();

            this.photo.setType(type);
            this.photo.invalidate();
        }
    }

    /**
     * Configures the Avatar view for use as a Group avatar.
     * @param photo Can be an empty string, a URL or a path. Will be parsed and appropriately used.
     */
    public void configureGroup(String photo) {
        // Unlike configureUser() and configureEmpty(), the icon here is not fullscreen.
        this.avatar.setType(Avatar.SIMPLE_STROKE);
        this.photo.setType(Avatar.SIMPLE_STROKE);

        this.avatar.setFullname("");
        this.avatar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dodger_blue));
        this.avatar.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_group_avatar_white_56dp));
        this.avatar.setIconFullscreen(false);
        this.avatar.invalidate();

        setPhoto(photo);
        invalidate();
    }

    /**
     * Configures the Avatar view for use as a simple User avatar.
     * @param fullname The user's full name.
     * @param photo Can be an empty string, a URL or a path. Will be parsed and appropriately used.
     */
    public void configureSimpleUser(CharSequence fullname, String photo) {
        this.avatar.setType(Avatar.SIMPLE_STROKE);
        this.photo.setType(Avatar.SIMPLE_STROKE);

        // Clearing the icon stops an icon left by configureGroup() or configureEmpty() from
        // persisting when the view is reused.
        this.avatar.setIcon(null);
        this.avatar.setFullname(fullname);
        this.avatar.invalidate();

        setPhoto(photo);
        invalidate();
    }

    /**
     * Configures the Avatar view for use as a User avatar.
     * @param fullname The user's full name.
     * @param isAppUser Whether or not the avatar is from an in-app user.
     * @param photo Can be an empty string, a URL or a path. Will be parsed and appropriately used.
     */
    public void configureUser(CharSequence fullname, boolean isAppUser, String photo) {
        // Also sets the fullscreen icon flag and the active state, which the simple user variant
        // leaves untouched.
        this.avatar.setType(Avatar.USER_STROKE);
        this.photo.setType(Avatar.USER_STROKE);

        this.avatar.setIcon(null);
        this.avatar.setIconFullscreen(true);
        this.avatar.setFullname(fullname);
        this.avatar.setActive(isAppUser);
        this.avatar.invalidate();

        setPhoto(photo);
        invalidate();
    }

    /**
     * Configures the Avatar for use as an empty state Avatar.
     */
    public void configureEmpty() {
        // Only the avatar's type changes here; the photo keeps its previous type.
        this.avatar.setType(Avatar.NO_STROKE);

        this.avatar.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_avatar_green_72dp));
        this.avatar.setIconFullscreen(true);
        this.avatar.setFullname("");
        this.avatar.setBackgroundColor(Color.WHITE);
        this.avatar.invalidate();

        // A null photo takes the reset branch of setPhoto() and clears the image.
        setPhoto(null);
        invalidate();
    }

    /**
     * Sets the image to display over the avatar view. Load errors are ignored.
     * @param photo Can be an empty string (resets the image view), a URL or a path. Will be parsed and appropriately used.
     */
    public void setPhoto(String photo) {
        if (TextUtils.safeNullCheck(photo)) {
            // Strings that URLUtil accepts as URLs are parsed directly. Anything else is treated
            // as a local path.
            Uri uri = URLUtil.isValidUrl(photo) ? Uri.parse(photo) : DiskUtils.getUriFromPath(getContext(), photo);
            try {
                // Load exceptions are swallowed.
                this.photo.setImageURI(uri);
            } catch (Exception e) {
                // ignore load failures
            }
        } else {
            // An empty URI resets the image view.
            this.photo.setImageURI("");
        }
    }
}
