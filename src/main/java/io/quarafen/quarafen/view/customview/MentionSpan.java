/*
 * A text colour span that also records what was mentioned: a type string and an id. When
 * parcelled, it writes the colour span's own data first and then these two fields, and reads them
 * back in the same order. This lets the mention data travel with the span through Parcel.
 */
package io.quarafen.quarafen.view.customview;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

public class MentionSpan extends ForegroundColorSpan {
    public static final String MENTION_TYPE_USER = "user";
    public static final String MENTION_TYPE_GROUP = "user_group";
    public static final String MENTION_TYPE_IMPLICIT = "implicit_group";

    /**
     * The default equals MENTION_TYPE_USER. The colour-only constructor keeps this default and
     * leaves mentionedId null.
     */
    private String type = "user";
    private String mentionedId;

    public MentionSpan(int color) {
        super(color);
    }

    public MentionSpan(int color, String type, String mentionedId) {
        super(color);
        this.type = type;
        this.mentionedId = mentionedId;
    }

    /**
     * The read order must mirror writeToParcel: the parent's fields, then type, then mentionedId.
     */
    private MentionSpan(Parcel in) {
        super(in);
        type = in.readString();
        mentionedId = in.readString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(type);
        out.writeString(mentionedId);
    }

    /**
     * Parcel uses this creator to rebuild spans written by writeToParcel.
     */
    public static final Parcelable.Creator<MentionSpan> CREATOR = new Parcelable.Creator<MentionSpan>() {
        @Override
        public MentionSpan createFromParcel(Parcel in) {
            return new MentionSpan(in);
        }

        @Override
        public MentionSpan[] newArray(int size) {
            return new MentionSpan[size];
        }
    };

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMentionedId() {
        return mentionedId;
    }

    public void setMentionedId(String mentionedId) {
        this.mentionedId = mentionedId;
    }
}
