package io.quarafen.quarafen.view.customview.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.UserLikedQuarafen;
import io.quarafen.quarafen.utils.AuthUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Prompt asking whether the user likes the app. Each thumb posts a UserLikedQuarafen event on the
 * default EventBus and closes the dialog; "later" only closes it and posts nothing.
 */
public class RateTheAppDialog extends DialogFragment {

    public static final int MAX_COUNT = 3;
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. The product is computed in int and still fits
     * before it is widened to long.
     */
    public static final long DELAY_BEFORE_ASKING_AGAIN = 3 * 24 * 60 * 60 * 1000; // 3 days

    public RateTheAppDialog() {
        // Empty constructor is required for DialogFragment
        // Use newInstance instead as a best practice
    }

    public static RateTheAppDialog newInstance() {
        return new RateTheAppDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        // Inflate the actual view from XML
        @SuppressLint("InflateParams")
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rate_app, null);

        TextView cancelButton = dialogView.findViewById(R.id.later);
        ImageView thumbDownButton = dialogView.findViewById(R.id.thumb_down_button);
        ImageView thumbUpButton = dialogView.findViewById(R.id.thumb_up_button);

        // View Builder
        mBuilder.setView(dialogView);

        // Listener
        thumbDownButton.setOnClickListener(thumbDownListener);
        thumbUpButton.setOnClickListener(thumbUpListener);

        // Close dialog
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateTheAppDialog.this.dismiss();
            }
        });

        // Increment the amount of time the user has already seen this dialog
        AuthUtils.get(getContext()).incrementFeedbackAskedCount();
        // Count and time are recorded each time the dialog is built, including a rebuild after a
        // configuration change, not only when the user answers.
        AuthUtils.get(getContext()).setFeedbackAskedTimestamp(System.currentTimeMillis());

        AlertDialog dialog = mBuilder.create();
        // Set background to transparent to prevent the non-rounded corners from showing
        if (dialog.getWindow() != null) {
            //noinspection ConstantConditions
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }



    /**
     * Field initializers run at construction, so both listeners exist before onCreateDialog
     * attaches them.
     */
    private View.OnClickListener thumbUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new UserLikedQuarafen(true));
            dismiss();
        }
    };

    private View.OnClickListener thumbDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new UserLikedQuarafen(false));
            dismiss();
        }
    };

}
