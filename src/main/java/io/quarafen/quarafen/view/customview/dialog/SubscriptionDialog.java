/*
 * Shows an upgrade prompt with a picture, a title, a description and up to two buttons whose
 * labels and actions depend on what the caller passed. Image, texts and the showDismissButton flag
 * travel in the argument Bundle, while the two click listeners are stored in fields by the
 * setters. onCreateDialog picks the handlers: a caller's positive listener runs and then the
 * dialog closes; otherwise the main button either opens the subscriptions screen with an analytics
 * event or only closes. The window background is made transparent so only the inflated layout is
 * drawn.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.SubscriptionsActivity;

public class SubscriptionDialog extends DialogFragment {

    /**
     * Resource ids, texts and the flag go in the Bundle; the listeners only live in fields, so
     * they are set straight after the arguments.
     */
    public static SubscriptionDialog newInstance(
            @DrawableRes int image,
            @StringRes int title,
            @NonNull CharSequence description,
            @Nullable String positiveButtonText,
            boolean showDismissButton,
            View.OnClickListener positiveListener,
            String dismissButtonText,
            View.OnClickListener secondaryListener
    ) {
        SubscriptionDialog fragment = new SubscriptionDialog();
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putInt("title", title);
        args.putCharSequence("description", description);
        args.putString("positiveButtonText", positiveButtonText);
        args.putString("dismissButtonText", dismissButtonText);
        args.putBoolean("showDismissButton", showDismissButton);
        fragment.setArguments(args);

        fragment.setPositiveListener(positiveListener);
        fragment.setSecondaryListener(secondaryListener);
        return fragment;
    }

    private OnClickListener positiveListener;
    private OnClickListener secondaryListener;

    public void setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setSecondaryListener(OnClickListener secondaryListener) {
        this.secondaryListener = secondaryListener;
    }

    /**
     * Starts SubscriptionsActivity for a result from the host activity, records a HIGH-priority
     * Mixpanel event, then closes the dialog.
     */
    private OnClickListener subscribeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SubscriptionsActivity.startForResultUsing(getActivity());
            Mixpanel.getInstance(getContext()).track("See Upgrade Options Tapped", Mixpanel.HIGH);
            dismiss();
        }
    };

    private OnClickListener dismissListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @DrawableRes int image = getArguments().getInt("image");
        @StringRes int titleResource = getArguments().getInt("title");

        CharSequence description = getArguments().getCharSequence("description");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String dismissButtonText = getArguments().getString("dismissButtonText");
        boolean showDismissButton = getArguments().getBoolean("showDismissButton");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_subscription, null);

        final SimpleDraweeView picture = view.findViewById(R.id.header);
        final TextView title = view.findViewById(R.id.title);
        final TextView messageTextView = view.findViewById(R.id.description);

        final TextView subscriptionButton = view.findViewById(R.id.action_button);
        final TextView dismissButton = view.findViewById(R.id.dismiss_button);

        picture.setActualImageResource(image);
        title.setText(titleResource);
        messageTextView.setText(description);

        builder.setView(view);

        // Main button cases: with a positive listener, it runs that and closes. Without one, it
        // uses subscribeListener only when showDismissButton is true and secondaryListener is
        // null. Otherwise it just closes, e.g. when showDismissButton is false.
        if (positiveListener != null) {
            subscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveListener.onClick(v);
                    dismiss();
                }
            });
        } else {
            subscriptionButton.setOnClickListener(showDismissButton && secondaryListener == null ?
                    subscribeListener : dismissListener);
        }

        // A text accepted by safeNullCheck replaces the default "see upgrade options" label.
        if (TextUtils.safeNullCheck(positiveButtonText)) {
            subscriptionButton.setText(positiveButtonText);
        } else {
            subscriptionButton.setText(R.string.see_upgrade_options);
        }

        // A custom dismiss label is also recoloured; with no label, the layout's own text and
        // colour stay.
        if (TextUtils.safeNullCheck(dismissButtonText)) {
            dismissButton.setText(dismissButtonText);
            if (getContext() != null) {
                dismissButton.setTextColor(ContextCompat.getColor(getContext(), R.color.shamrock));
            }
        }

        // A caller's secondaryListener replaces dismissListener outright, so the dialog closes on
        // this button only if that listener closes it.
        dismissButton.setOnClickListener(secondaryListener == null ? dismissListener : secondaryListener);

        // Hide it but allow it to take up the same room as if it's actually visible so the layout is ok
        dismissButton.setVisibility(showDismissButton ? View.VISIBLE : View.INVISIBLE);

        final AlertDialog dialog = builder.create();
        // Without a transparent window background, the AlertDialog's default frame would show
        // around the custom layout.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
