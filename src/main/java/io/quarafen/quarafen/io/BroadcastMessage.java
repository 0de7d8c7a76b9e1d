/*
 * Carries a typed app notification between components as a Parcelable packed into an Intent.
 * Callers build a message with the chaining setters and call getIntent to wrap it under the fixed
 * action and extra keys, and BroadcastMessageReceiver unpacks it with the same keys. The Parcel
 * constructor and writeToParcel must handle the four fields in the same order: type ordinal,
 * message, action URL, then the exception as a Serializable.
 */
package io.quarafen.quarafen.io;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message that is sent through broadcasts
 */
public class BroadcastMessage implements Parcelable {

    /**
     * The receiver filters on this action and reads the message back from the extra named by
     * EXTRA_BROADCAST_MESSAGE, so sender and receiver must use these same constants.
     */
    public final static String ACTION_BROADCAST_MESSAGE = "action_broadcast_message";
    public final static String EXTRA_BROADCAST_MESSAGE = "extra_broadcast_message";

    /**
     * Type of the message to show
     */
    public enum Type {
        /**
         * The type travels as its ordinal, so reading maps the number back by declaration order;
         * reordering constants changes which type an ordinal decodes to.
         */
        APP_OUT_OF_DATE,
        EVENTS_FINISHED_LOADING,
        LOGGED_IN,
        INFO, ERROR }

    private Type type;
    private String message;
    private String actionUrl;
    private Exception exception;

    public BroadcastMessage() { }

    public Intent getIntent() {
        Intent intent = new Intent(ACTION_BROADCAST_MESSAGE);
        intent.putExtra(EXTRA_BROADCAST_MESSAGE, this);
        return intent;
    }

    protected BroadcastMessage(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them; for example, an ordinal of 2
        // becomes LOGGED_IN.
        this.type = Type.values()[in.readInt()];
        this.message = in.readString();
        this.actionUrl = in.readString();
        // The exception goes through Java serialization, so its class must be Serializable and
        // loadable where the parcel is read.
        this.exception = (Exception)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.message);
        dest.writeString(this.actionUrl);
        dest.writeSerializable(this.exception);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    // <editor-fold desc="Getters and setters">

    public Type getType() {
        return type;
    }

    /**
     * Each setter returns this so a message can be built in one chained expression before
     * getIntent.
     */
    public BroadcastMessage setType(Type type) {
        this.type = type;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public BroadcastMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public BroadcastMessage setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
        return this;
    }

    public Exception getException() {
        return exception;
    }

    public BroadcastMessage setException(Exception exception) {
        this.exception = exception;
        return this;
    }
    //</editor-fold>

    public static final Creator<BroadcastMessage> CREATOR = new Creator<BroadcastMessage>() {
        // Android uses this creator when the extra is read back, delegating to the Parcel
        // constructor.
        @Override
        public BroadcastMessage createFromParcel(Parcel in) {
            return new BroadcastMessage(in);
        }

        @Override
        public BroadcastMessage[] newArray(int size) {
            return new BroadcastMessage[size];
        }
    };
}
