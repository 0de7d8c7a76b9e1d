/*
 * Shows a bottom sheet for choosing a set of RSVP states and returns them as a JSONArray through a
 * callback. onCreateView wires four rows to onClick. onClick builds the array from the tapped row,
 * passes it to the callback with a null error and dismisses.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.ResultCallback;

import org.json.JSONArray;

public class ChooseUpdateTypeBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private ResultCallback<JSONArray, Exception> callback;

    public static ChooseUpdateTypeBottomSheet newInstance(ResultCallback<JSONArray, Exception> callback) {
        ChooseUpdateTypeBottomSheet chooseUpdateTypeBottomSheet = new ChooseUpdateTypeBottomSheet();
        chooseUpdateTypeBottomSheet.setCallback(callback);
        return chooseUpdateTypeBottomSheet;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After show, the sheet container is looked up and set to expanded so all four rows are
        // visible at once.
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
        View view = inflater.inflate(R.layout.bottom_sheet_choose_update_type, container, false);

        view.findViewById(R.id.attending).setOnClickListener(this);
        view.findViewById(R.id.attending_undecided).setOnClickListener(this);
        view.findViewById(R.id.undecided).setOnClickListener(this);
        view.findViewById(R.id.all).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // A new array is built on each tap, so successive clicks never share one.
        JSONArray types = new JSONArray();

        // Example: attending_undecided gives ["accepted","undecided"]. The "all" row has no case
        // and falls to default, which yields all three states, as would any other id.
        switch (v.getId()) {
            case R.id.attending:
                types.put("accepted");
                break;
            case R.id.attending_undecided:
                types.put("accepted");
                types.put("undecided");
                break;
            case R.id.undecided:
                types.put("undecided");
                break;
            default:
                types.put("accepted");
                types.put("undecided");
                types.put("declined");
                break;
        }

        // The callback runs before dismissal; with none set, the sheet just closes.
        if(callback != null) {
            callback.done(types, null);
        }

        dismiss();
    }

    public void setCallback(ResultCallback<JSONArray, Exception> callback) {
        this.callback = callback;
    }

}
