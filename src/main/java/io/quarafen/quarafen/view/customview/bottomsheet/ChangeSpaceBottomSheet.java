/*
 * Shows a bottom sheet listing the spaces the user has joined, so a space, or none, can be chosen,
 * and reports the chosen id through a callback. onCreateView reads the current and the joined
 * spaces from the default Realm and builds communityList as id/name maps for SpacesListAdapter.
 * The tap handler indexes that same list by adapter position, so list order and adapter rows must
 * stay aligned. The cancel button only dismisses.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.MyNoAlphaItemAnimator;
import io.quarafen.quarafen.view.adapter.SpacesListAdapter;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeSpaceBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private ResultCallback<String, Exception> callback;
    private String eventId;
    /**
     * Id of the space currently set; when null or rejected by safeNullCheck, the sheet uses the
     * "none" title and adds no "None" row.
     */
    private String spaceId;
    /**
     * Rows shown by the adapter, each a map with "id" and "name" keys; rebuilt on every
     * onCreateView.
     */
    private List<Map<String, String>> communityList;

    public static ChangeSpaceBottomSheet newInstance(String eventId, String spaceId, ResultCallback<String, Exception> callback) {
        ChangeSpaceBottomSheet changeSpaceBottomSheet = new ChangeSpaceBottomSheet();
        changeSpaceBottomSheet.eventId = eventId;
        changeSpaceBottomSheet.spaceId = spaceId;
        changeSpaceBottomSheet.setCallback(callback);
        return changeSpaceBottomSheet;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Forces the sheet fully expanded once shown, since it would otherwise open at its peek
        // height.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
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
        View view = inflater.inflate(R.layout.bottom_sheet_change_space, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        View cancel = view.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(this);

        Realm realm = Realm.getDefaultInstance();
        Community editSpace = null;

        // The current space is looked up only when spaceId passes TextUtils.safeNullCheck;
        // otherwise editSpace stays null.
        if(TextUtils.safeNullCheck(spaceId))
            editSpace = Community.findById(spaceId, realm);

        RealmResults<Community> spaces = Community.findAllJoined(realm);
        realm.close();

        TextView title = view.findViewById(R.id.title);
        TextView titleName = view.findViewById(R.id.title_name);

        communityList = new ArrayList<>();

        if(editSpace == null) {

            title.setText(getResources().getString(R.string.change_space_title_none));
            titleName.setVisibility(View.GONE);

        } else {

            title.setText(getResources().getString(R.string.change_space_title_has));
            titleName.setVisibility(View.VISIBLE);
            titleName.setText(String.format(getResources().getString(R.string.change_space_title_has_name), editSpace.getName()));

            // With a current space, a leading "None" row carries an empty id, so choosing it sends
            // "" to the callback.
            Map<String, String> data = new HashMap<>();
            data.put("id", "");
            data.put("name", "None");
            communityList.add(data);

        }

        if(spaces != null) {

            // The current space is skipped so it is not offered again. Example: spaceId "b" with
            // joined spaces a, b, c gives rows None, a, c, and tapping position 2 returns "c".
            // When spaceId is null, equals never matches and every joined space is listed.
            for(Community community : spaces) {
                if(community.getId().equals(spaceId))
                    continue;
                Map<String, String> data = new HashMap<>();
                data.put("id", community.getId());
                data.put("name", community.getName());
                communityList.add(data);
            }

        }

        SpacesListAdapter adapter = new SpacesListAdapter(getActivity(), spaceId, communityList, new IDClickListener() {
            @Override
            public void onClick(View v, String ID, int position) {
                // With no callback a tap neither reports nor closes the sheet; with one, the id is
                // sent first and the sheet is dismissed after.
                if(callback != null) {
                    callback.done(communityList.get(position).get("id"), null);
                    dismiss();
                }
            }
        });

        // Vertical list with a custom divider drawable, and MyNoAlphaItemAnimator in place of the
        // default item animator.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new MyNoAlphaItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.disc_black_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onClick(View v) {

        // Only the cancel button is registered with this listener.
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
        }

    }

    public void setCallback(ResultCallback<String, Exception> callback) {
        this.callback = callback;
    }

}
