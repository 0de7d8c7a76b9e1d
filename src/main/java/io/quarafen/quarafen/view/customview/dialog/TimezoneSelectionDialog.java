package io.quarafen.quarafen.view.customview.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import io.quarafen.quarafen.R;

/**
 * The list of time zones from R.array.timezone_display_names. The listener gets the index of the
 * chosen entry, which callers read in that array and in its parallel R.array.timezone_key_names.
 */
public class TimezoneSelectionDialog extends ListDialog {

    public static TimezoneSelectionDialog newInstance(DialogInterface.OnClickListener itemListener) {

        TimezoneSelectionDialog fragment = new TimezoneSelectionDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("itemsId", R.array.timezone_display_names);
        fragment.setArguments(bundle);
        fragment.setItemListener(itemListener);

        return fragment;
    }
}
