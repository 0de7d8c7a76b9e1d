package io.quarafen.quarafen.view.customview.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.view.activity.ImportEmailsActivity;
import io.quarafen.quarafen.view.activity.ImportPhonesActivity;

/**
 * Offers the two ways to bulk-import guests: typing phone numbers or pasting e-mail addresses.
 * Both screens are started for result (request REQUEST_BULK_IMPORT) from the activity, which hands the result to
 * the contact list; they store ImportedContacts and need no container id.
 */
public class BulkImportBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private AppCompatActivity activity;

    public static BulkImportBottomSheet newInstance(AppCompatActivity activity, String containerId) {
        BulkImportBottomSheet fragment = new BulkImportBottomSheet();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_bulk_import, container, false);
        view.findViewById(R.id.action_import_phones).setOnClickListener(this);
        view.findViewById(R.id.action_import_emails).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // After a re-creation the activity field is gone; the sheet then only closes.
        if (activity != null) {
            switch (view.getId()) {
                case R.id.action_import_phones:
                    ImportPhonesActivity.startForResultUsing(activity);
                    break;
                case R.id.action_import_emails:
                    ImportEmailsActivity.startForResultUsing(activity);
                    break;
            }
        }
        dismiss();
    }
}
