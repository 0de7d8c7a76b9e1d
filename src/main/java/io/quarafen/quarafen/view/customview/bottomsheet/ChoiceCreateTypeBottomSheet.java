/*
 * Shows a bottom sheet asking whether to create an event, a pos or a space, and returns the
 * matching CREATE_TYPE_ string through a callback. Each of the four buttons routes to onClick,
 * which reports the choice with a null error and then dismisses; cancel reports nothing.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.ResultCallback;

public class ChoiceCreateTypeBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Values handed to the callback for the three choices; callers compare the result against
     * these.
     */
    public static String CREATE_TYPE_EVENT = "event";
    public static String CREATE_TYPE_POS = "pos";
    public static String CREATE_TYPE_SPACE = "space";

    /**
     * Set by the factory or the setter; when null, every button becomes a plain close.
     */
    private ResultCallback<String, Exception> callback;

    public static ChoiceCreateTypeBottomSheet newInstance(Activity activity, ResultCallback<String, Exception> callback) {
        ChoiceCreateTypeBottomSheet choiceCreateTypeBottomSheet = new ChoiceCreateTypeBottomSheet();
        choiceCreateTypeBottomSheet.setCallback(callback);
        return choiceCreateTypeBottomSheet;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Once shown, the sheet is forced fully expanded rather than left at its peek height.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout frameLayout =
                        ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    BottomSheetBehavior.from(frameLayout)
                            .setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_choice_create_type, container, false);

        TextView eventCreate = view.findViewById(R.id.create_type_event);
        TextView posCreate = view.findViewById(R.id.create_type_pos);
        TextView spaceCreate = view.findViewById(R.id.create_type_space);
        TextView cancelCreate = view.findViewById(R.id.cancel_btn);

        // All four buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        eventCreate.setOnClickListener(this);
        posCreate.setOnClickListener(this);
        spaceCreate.setOnClickListener(this);
        cancelCreate.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // Without a callback the sheet only closes. Cancel matches no case.
        if (callback == null) {
            dismiss();
            return;
        }
        // Example: tapping create_type_pos calls done("pos", null), then the sheet dismisses.
        switch (v.getId()) {
            case R.id.create_type_event:
                callback.done(CREATE_TYPE_EVENT, null);
                break;
            case R.id.create_type_pos:
                callback.done(CREATE_TYPE_POS, null);
                break;
            case R.id.create_type_space:
                callback.done(CREATE_TYPE_SPACE, null);
                break;
        }

        dismiss();

    }

    public void setCallback(ResultCallback<String, Exception> callback) {
        this.callback = callback;
    }

}
