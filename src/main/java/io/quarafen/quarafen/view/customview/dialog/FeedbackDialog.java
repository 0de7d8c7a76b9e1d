/*
 * Asks the user for a store rating or for written feedback, and the liked argument picks the first
 * screen. Each button swaps listeners and texts: the rate path opens the store through LayoutUtils
 * and dismisses, and the feedback path shows an input field whose non-empty text enables sending.
 * Sending calls Api.createFeedback, and the reply arrives as a FeedbackCreated event on the main
 * thread while the dialog is started. A success shows thanks and then closes, while an error
 * restores the input. If no reply has arrived, onDismiss posts a report of what was tapped and
 * typed, scored 5 when liked and 0 otherwise.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FeedbackCreated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.LoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedbackDialog extends DialogFragment {

    private static final boolean RATE_APP_AFTER_THUMB_DOWN = true;

    private ImageView header;
    private TextView titleView;
    private TextView messageView;
    private EditText editFeedback;
    private TextView primaryButton;
    private TextView secondaryButton;
    private LoadingView loading;

    /**
     * Read from the arguments on each creation; it picks the first screen and the score sent, 5 or
     * 0.
     */
    private boolean liked;

    /**
     * Set by any FeedbackCreated reply, success or error, and from then on keeps onDismiss from
     * posting.
     */
    private boolean feedbackSent = false;
    /**
     * clickedOnRate and clickedOnFeedback are read only by onDismiss to tag the closing report,
     * and they survive recreation through the saved state.
     */
    private boolean clickedOnRate;
    private boolean clickedOnFeedback = false;
    /**
     * Text of the last send attempt, kept so that an error reply can put it back into the field.
     */
    private String typedFeedback;

    public static FeedbackDialog newInstance(boolean liked) {
        FeedbackDialog fragment = new FeedbackDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("liked", liked);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        liked = getArguments().getBoolean("liked");
        // A recreated dialog keeps what was already reported or tapped.
        if (savedInstanceState != null) {
            feedbackSent = savedInstanceState.getBoolean("feedback_sent");
            clickedOnRate = savedInstanceState.getBoolean("clicked_on_rate");
            clickedOnFeedback = savedInstanceState.getBoolean("clicked_on_feedback");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_feedback, null);

        TextView laterButton = dialogLayout.findViewById(R.id.later);
        primaryButton = dialogLayout.findViewById(R.id.primary_button);
        secondaryButton = dialogLayout.findViewById(R.id.secondary_button);
        titleView = dialogLayout.findViewById(R.id.title);
        messageView = dialogLayout.findViewById(R.id.message);
        editFeedback = dialogLayout.findViewById(R.id.edit_feedback);
        loading = dialogLayout.findViewById(R.id.loading);
        header = dialogLayout.findViewById(R.id.header);
        builder.setView(dialogLayout);

        editFeedback.addTextChangedListener(new MyTextWatcher(editFeedback));

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // initContent must run after every view field is bound, since it sets all of them.
        initContent();

        final AlertDialog alertDialog = builder.create();
        // Clearing the window background leaves only the inflated layout's own background visible.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("feedback_sent", feedbackSent);
        outState.putBoolean("clicked_on_rate", clickedOnRate);
        outState.putBoolean("clicked_on_feedback", clickedOnFeedback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so onMessageEvent only runs while the dialog
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FeedbackCreated busMessage) {
        // feedbackSent is set before the outcome is checked, so an error reply also stops
        // onDismiss from sending the closing report.
        feedbackSent = true;
        loading.setVisibility(View.GONE);
        if (busMessage.exception == null) {
            // A success records in AuthUtils that feedback was sent, as the rate path does.
            AuthUtils.get(getContext()).setFeedbackSent(true);
            primaryButton.setText(R.string.dialog_rate_thank_you);
            // The thank-you text stays up for three seconds before the dialog closes, also when the
            // app has gone to the background meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                }
            }, 3000);

        } else {
            // On error the send text and button, and the typed feedback, come back so the user can
            // retry.
            primaryButton.setText(R.string.dialog_rate_send_feedback);
            enablePrimaryButton(true);
            editFeedback.setEnabled(true);
            editFeedback.setText(typedFeedback);
            Toast.makeText(getContext(), R.string.dialog_rate_send_error, Toast.LENGTH_LONG).show();
        }
    }

    private void initContent() {
        // When liked, the dialog opens on the positive texts with Rate as the primary action and
        // Send Feedback as the secondary one; otherwise the two actions swap and the negative
        // texts show.
        header.setImageResource(liked ? R.drawable.header_rate_yes : R.drawable.header_rate_no);
        titleView.setText(liked ? R.string.dialog_rate_good_title : R.string.dialog_rate_bad_title_2);
        messageView.setText(liked ? R.string.dialog_rate_good : R.string.dialog_rate_bad_2);
        editFeedback.setVisibility(View.GONE);
        primaryButton.setText(liked ? R.string.dialog_rate_in_store : R.string.dialog_rate_send_feedback);
        // enablePrimaryButton(true) also installs sendFeedbackListener, so the primary listener
        // assignment below must follow it to replace that with the rate or feedback-opening
        // listener.
        enablePrimaryButton(true);
        loading.setVisibility(View.GONE);
        primaryButton.setOnClickListener(liked ? rateListener : enableFeedbackListener);
        secondaryButton.setText(liked ? R.string.dialog_rate_send_feedback : R.string.dialog_rate_in_store);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setOnClickListener(liked ? enableFeedbackListener : rateListener);

    }

    private View.OnClickListener enableFeedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Switches to the input screen: the field shows, the secondary button goes, and the
            // primary button stays disabled until MyTextWatcher sees text.
            clickedOnFeedback = true;
            header.setImageResource(R.drawable.header_rate_no);
            titleView.setText(R.string.dialog_rate_bad_title);
            messageView.setText(R.string.dialog_rate_bad);
            editFeedback.setVisibility(View.VISIBLE);
            primaryButton.setText(R.string.dialog_rate_send_feedback);
            enablePrimaryButton(false);
            loading.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Marks feedback as sent in AuthUtils before opening the store. The dismiss then leads
            // onDismiss to post a report tagged 'Rate Us', because feedbackSent is still false at
            // that point.
            clickedOnRate = true;
            AuthUtils.get(getContext()).setFeedbackSent(true);
            LayoutUtils.startRatingApp(getContext());
            dismiss();

        }
    };

    /**
     * A grey background and a null listener leave the button inert. Green restores
     * sendFeedbackListener, so any enable call resets the primary action to sending.
     */
    private void enablePrimaryButton(boolean enable) {
        if (enable) {
            primaryButton.setBackgroundDrawable(getContext().getResources().getDrawable(
                    R.drawable.button_flat_green_ripple));
            primaryButton.setOnClickListener(sendFeedbackListener);
        } else {
            primaryButton.setBackgroundDrawable(getContext().getResources().getDrawable(
                    R.drawable.button_flat_grey_ripple));
            primaryButton.setOnClickListener(null);
        }
        primaryButton.setClickable(enable);
        primaryButton.setEnabled(enable);
    }

    private View.OnClickListener sendFeedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            enablePrimaryButton(false);
            primaryButton.setText("");
            loading.setVisibility(View.VISIBLE);

            // The report is the 'Send Feedback' tag line followed by the typed text; typing
            // "great" sends the tag, a newline, then "great".
            typedFeedback = editFeedback.getText().toString();
            String feedback = "_- clicked on 'Send Feedback' -_\n";
            feedback += typedFeedback;

            // The field is cleared and locked, so a close before the reply arrives doesn't include
            // the same text again. A failed send puts the text back.
            editFeedback.setText("");
            editFeedback.setEnabled(false);
            Api.createFeedback(liked ? 5 : 0, feedback, getContext());
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // With no reply received yet, closing still posts a report tagged with the last button
        // tapped plus any typed text. With no tap and no text, the message is empty. A rotation
        // closes the dialog only to show it again, so it posts nothing.
        if (!feedbackSent && !requireActivity().isChangingConfigurations()) {
            StringBuilder sb = new StringBuilder();
            if (clickedOnRate) {
                sb.append("_- clicked on 'Rate Us' -_");
            } else if (clickedOnFeedback) {
                sb.append("_- clicked on 'Send Feedback' -_");
            }
            String editFeedbackText = editFeedback.getText().toString();
            if (TextUtils.safeNullCheck(editFeedbackText)) {
                sb.append("\n");
                sb.append(editFeedbackText);
            }
            Api.createFeedback(liked ? 5 : 0, sb.toString(), getContext());
        }
        super.onDismiss(dialog);
    }

    /**
     * Enables the primary button whenever the field holds at least one character and disables it
     * when the field is empty, including when the code itself clears or restores the text.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {
            // The id check keeps the watcher tied to the feedback field it was made for.
            if (view.getId() == R.id.edit_feedback) {
                enablePrimaryButton(editFeedback.getText().length() > 0);
            }
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }
}
