/*
 * Lists the user's communities from Realm so one can be picked. onCreateDialog builds a linear
 * list whose adapter forwards the picked id and name to the caller's CommunityClickListener and
 * then dismisses. onStart opens a Realm, loads Community.findAllMine into the adapter and shows
 * the empty view when nothing is found; onStop closes that Realm.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.CommunityClickListener;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.view.adapter.SelectCommunityAdapter;
import io.realm.Realm;
import io.realm.RealmResults;

public class SelectCommunityDialog extends DialogFragment {
    private View emptyView;
    private RecyclerView recyclerview;
    private SelectCommunityAdapter adapter;
    private Realm realm;
    private CommunityClickListener clickListener;

    public SelectCommunityDialog() {
        // Empty constructor is required for DialogFragment
        // Use newInstance instead as a best practice
    }

    /**
     * The listener is stored only in a field, so it is absent on an instance recreated through the
     * empty constructor; the null check in the adapter callback covers that case.
     */
    public static SelectCommunityDialog newInstance(CommunityClickListener clickListener) {
        SelectCommunityDialog dialog = new SelectCommunityDialog();
        dialog.setClickListener(clickListener);
        return dialog;
    }

    public void setClickListener(CommunityClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams")
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_community, null);
        emptyView = dialogView.findViewById(R.id.empty_view);
        recyclerview = dialogView.findViewById(R.id.recyclerview);

        // Setup RecyclerView
        setupRecyclerView();

        // View Builder
        mBuilder.setView(dialogView);
        return mBuilder.create();
    }

    private void setupRecyclerView() {
        recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        // Dismisses after every pick, whether or not a caller listener is set.
        adapter = new SelectCommunityAdapter(getContext(), new CommunityClickListener() {
            @Override
            public void onClick(View view, String id, String name) {
                if (clickListener != null) {
                    clickListener.onClick(view, id, name);
                }
                SelectCommunityDialog.this.dismiss();
            }
        });
        recyclerview.setHasFixedSize(true);
        recyclerview.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        realm = Realm.getDefaultInstance();
        // results stays null if onCreateDialog has not built the adapter yet, and null counts as
        // empty below, so the empty view shows.
        RealmResults<Community> results = null;
        if (adapter != null) {
            results = Community.findAllMine(realm);
            adapter.setRealmCommunities(results);
        }
        if (results == null || results.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }  else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Closing here pairs with the open in onStart; the results handed to the adapter come from
        // this Realm.
        if (realm != null) {
            realm.close();
        }
        super.onStop();
    }
}
