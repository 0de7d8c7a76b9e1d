/*
 * Shows a plain list dialog of the items in a string array resource and passes each tap to the
 * given listener. The array id goes in the arguments bundle, while the listener lives only in a
 * field set by newInstance or setItemListener.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ListDialog extends DialogFragment {

    private DialogInterface.OnClickListener itemListener;

    public static ListDialog newInstance(int itemsId, DialogInterface.OnClickListener itemListener) {

        ListDialog fragment = new ListDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("itemsId", itemsId);
        fragment.setArguments(bundle);
        fragment.setItemListener(itemListener);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int itemsId = getArguments().getInt("itemsId");

        return new AlertDialog.Builder(getActivity())
                .setItems(itemsId, itemListener)
                .create();
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog hands the current value
     * to the builder.
     */
    public void setItemListener(DialogInterface.OnClickListener itemListener) {
        this.itemListener = itemListener;
    }
}
