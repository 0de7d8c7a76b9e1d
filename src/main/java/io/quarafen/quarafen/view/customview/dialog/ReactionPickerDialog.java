/*
 * Emoji picker dialog: a seven-column grid of emoji read from Realm, with a row of nine category
 * tabs that both follow and drive scrolling. onCreateDialog inflates the layout, caches the tab
 * views and builds the grid. onStart opens a Realm, fills the adapter and keeps it refreshed
 * through a change listener, and onStop closes that Realm. Tapping a tab highlights it and scrolls
 * its category to the top, while scrolling the grid highlights the tab for the category of the
 * last visible item. Picking an emoji forwards its id to the caller's IDClickListener and closes
 * the dialog.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.CreateEmojisJob;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.view.adapter.EmojiAdapter;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ReactionPickerDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Tab icons; selectTab tints every one black before tinting the chosen one shamrock.
     */
    private ImageView tabFrequentIcon;
    private ImageView tabPeopleIcon;
    private ImageView tabNatureIcon;
    private ImageView tabFoodsIcon;
    private ImageView tabActivityIcon;
    private ImageView tabPlacesIcon;
    private ImageView tabObjectsIcon;
    private ImageView tabSymbolsIcon;
    private ImageView tabFlagsIcon;
    /**
     * Selection markers under the tabs; selectTab hides all of them and shows only the chosen
     * tab's marker, so at most one is visible at a time.
     */
    private View tabFrequentSelected;
    private View tabPeopleSelected;
    private View tabNatureSelected;
    private View tabFoodsSelected;
    private View tabActivitySelected;
    private View tabPlacesSelected;
    private View tabObjectsSelected;
    private View tabSymbolsSelected;
    private View tabFlagsSelected;
    private RecyclerView recyclerview;
    /**
     * Opened fresh in each onStart and closed in onStop; the adapter and the change listener read
     * through it.
     */
    private Realm realm;
    // Held in a field so the change listener stays attached while the dialog is started.
    private RealmResults<Emoji> emojiResults;
    private GridLayoutManager layoutManager;
    private EmojiAdapter adapter;
    private IDClickListener clickListener;
    /**
     * Handed to adapter.updateData on every refresh; starts as null.
     */
    private String searchText = null;

    public ReactionPickerDialog() {
        // Empty constructor is required for DialogFragment
        // Use newInstance instead as a best practice
    }

    /**
     * The listener is kept only in a field, not in the fragment arguments, so an instance made
     * through the empty constructor has none until setClickListener is called.
     */
    public static ReactionPickerDialog newInstance(IDClickListener clickListener) {
        ReactionPickerDialog dialog = new ReactionPickerDialog();
        dialog.setClickListener(clickListener);
        return dialog;
    }

    public void setClickListener(IDClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams")
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_reaction_picker, null);

        // recyclerview must be assigned before setupRecyclerView runs, because that method
        // dereferences it straight away.
        recyclerview = dialogView.findViewById(R.id.recyclerview);

        tabFrequentIcon = dialogView.findViewById(R.id.tab_frequent_icon);
        tabPeopleIcon = dialogView.findViewById(R.id.tab_people_icon);
        tabNatureIcon = dialogView.findViewById(R.id.tab_nature_icon);
        tabFoodsIcon = dialogView.findViewById(R.id.tab_foods_icon);
        tabActivityIcon = dialogView.findViewById(R.id.tab_activity_icon);
        tabPlacesIcon = dialogView.findViewById(R.id.tab_places_icon);
        tabObjectsIcon = dialogView.findViewById(R.id.tab_objects_icon);
        tabSymbolsIcon = dialogView.findViewById(R.id.tab_symbols_icon);
        tabFlagsIcon = dialogView.findViewById(R.id.tab_flags_icon);

        tabFrequentSelected = dialogView.findViewById(R.id.tab_frequent_selected);
        tabPeopleSelected = dialogView.findViewById(R.id.tab_people_selected);
        tabNatureSelected = dialogView.findViewById(R.id.tab_nature_selected);
        tabFoodsSelected = dialogView.findViewById(R.id.tab_foods_selected);
        tabActivitySelected = dialogView.findViewById(R.id.tab_activity_selected);
        tabPlacesSelected = dialogView.findViewById(R.id.tab_places_selected);
        tabObjectsSelected = dialogView.findViewById(R.id.tab_objects_selected);
        tabSymbolsSelected = dialogView.findViewById(R.id.tab_symbols_selected);
        tabFlagsSelected = dialogView.findViewById(R.id.tab_flags_selected);

        // Setup RecyclerView
        setupRecyclerView();

        // View Builder
        mBuilder.setView(dialogView);

        // Listener
        dialogView.findViewById(R.id.close_button).setOnClickListener(this);

        // All nine tab containers, like the close button, route to this class's onClick, which
        // tells them apart by view id.
        dialogView.findViewById(R.id.tab_frequent).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_people).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_nature).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_foods).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_activity).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_places).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_objects).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_symbols).setOnClickListener(this);
        dialogView.findViewById(R.id.tab_flags).setOnClickListener(this);

        return mBuilder.create();
    }

    private void setupRecyclerView() {
        // Use a GridLayoutManager with default vertical orientation and 7 columns
        layoutManager = new GridLayoutManager(getContext(), 7);
        recyclerview.setLayoutManager(layoutManager);
        // Each pick forwards the view, emoji id and position to the caller if a listener was set,
        // then dismisses either way; the null check lets a dialog with no listener still close on
        // a pick.
        adapter = new EmojiAdapter(getActivity(), new IDClickListener() {
            @Override
            public void onClick(View view, String id, int position) {
                if (clickListener != null) {
                    clickListener.onClick(view, id, position);
                }
                ReactionPickerDialog.this.dismiss();
            }
        });
        recyclerview.setHasFixedSize(true);
        recyclerview.setAdapter(adapter);
        // Header rows take the full span count (7), so each category header fills a whole row,
        // while every other item takes one of the seven cells; e.g. a header at position 0
        // occupies columns 0 to 6 and position 1 starts the next row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        // On each scroll-state change, the last on-screen child gives an adapter position, the
        // adapter maps it to a category, and selectTab highlights that tab, so the tabs follow
        // manual scrolling; a null category leaves the tabs unchanged.
        recyclerview.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int visibleItemCount = layoutManager.getChildCount();
                // visibleItemCount - 1 is the index of the last attached child, so the highlighted
                // tab tracks the bottom of the visible grid rather than its top.
                int lastItem = recyclerView.getChildAdapterPosition(layoutManager.getChildAt(visibleItemCount-1));

                if (adapter != null) {
                    String category = adapter.getVisibleCategory(lastItem);
                    selectTab(category);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new Realm per start pairs with the close in onStop; the adapter is filled before the
        // listener is added so data already stored shows at once.
        realm = Realm.getDefaultInstance();
        if (adapter != null) {
            adapter.updateData(searchText, realm);
        }

        RealmResults<Emoji> results = Emoji.findAll(realm);
        emojiResults = results;
        // Any change to the Emoji results re-runs updateData with the current searchText, keeping
        // the grid in step with later writes to the table.
        results.addChangeListener(new RealmChangeListener<RealmResults<Emoji>>() {
            @Override
            public void onChange(RealmResults<Emoji> element) {
                if (adapter != null) {
                    adapter.updateData(searchText, realm);
                }
            }
        });
        // An empty Emoji table queues CreateEmojisJob in the background instead of blocking start;
        // any emoji it stores then reach the grid through the change listener above.
        if (results.size() == 0) {
            TaskQueue.getInstance(getContext()).addJobInBackground(new CreateEmojisJob());
        }
    }

    @Override
    public void onStop() {
        // realm is null only if onStop runs with no prior onStart; closing it here completes the
        // open made in onStart.
        if (realm != null) {
            realm.close();
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Close dismisses; each tab id maps to the category string that selectTab and
        // adapter.getPosition take, and "FrequentlyUsed" is handled by selectTab's default branch.
        switch (v.getId()) {
            case R.id.close_button:
                this.dismiss();
                break;
            case R.id.tab_activity:
                goTo("Activity");
                break;
            case R.id.tab_flags:
                goTo("Flags");
                break;
            case R.id.tab_foods:
                goTo("Foods");
                break;
            case R.id.tab_frequent:
                goTo("FrequentlyUsed");
                break;
            case R.id.tab_nature:
                goTo("Nature");
                break;
            case R.id.tab_objects:
                goTo("Objects");
                break;
            case R.id.tab_people:
                goTo("People");
                break;
            case R.id.tab_places:
                goTo("Places");
                break;
            case R.id.tab_symbols:
                goTo("Symbols");
                break;
        }
    }

    /**
     * Highlights the tab first, then scrolls so the category's position sits at the top with zero
     * offset; e.g. goTo("Foods") lands adapter.getPosition("Foods") flush with the grid's top
     * edge.
     */
    private void goTo(String category) {
        selectTab(category);
        if (layoutManager != null && adapter != null) {
            layoutManager.scrollToPositionWithOffset(adapter.getPosition(category), 0);
        }
    }

    /**
     * Null means no category is known and leaves the current highlight alone; any other string
     * resets all nine tabs to black with hidden markers, then highlights exactly one.
     */
    private void selectTab(String category) {
        if (category == null) return;

        tabFrequentIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabPeopleIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabNatureIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabFoodsIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabActivityIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabPlacesIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabObjectsIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabSymbolsIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        tabFlagsIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));

        tabFrequentSelected.setVisibility(View.GONE);
        tabPeopleSelected.setVisibility(View.GONE);
        tabNatureSelected.setVisibility(View.GONE);
        tabFoodsSelected.setVisibility(View.GONE);
        tabActivitySelected.setVisibility(View.GONE);
        tabPlacesSelected.setVisibility(View.GONE);
        tabObjectsSelected.setVisibility(View.GONE);
        tabSymbolsSelected.setVisibility(View.GONE);
        tabFlagsSelected.setVisibility(View.GONE);

        // Unknown strings fall to default just like "FrequentlyUsed", so e.g. "Recent" would
        // highlight the frequent tab.
        switch (category) {
            case "Activity":
                tabActivityIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabActivitySelected.setVisibility(View.VISIBLE);
                break;
            case "Flags":
                tabFlagsIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabFlagsSelected.setVisibility(View.VISIBLE);
                break;
            case "Foods":
                tabFoodsIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabFoodsSelected.setVisibility(View.VISIBLE);
                break;
            case "Nature":
                tabNatureIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabNatureSelected.setVisibility(View.VISIBLE);
                break;
            case "Objects":
                tabObjectsIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabObjectsSelected.setVisibility(View.VISIBLE);
                break;
            case "People":
                tabPeopleIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabPeopleSelected.setVisibility(View.VISIBLE);
                break;
            case "Places":
                tabPlacesIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabPlacesSelected.setVisibility(View.VISIBLE);
                break;
            case "Symbols":
                tabSymbolsIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabSymbolsSelected.setVisibility(View.VISIBLE);
                break;
            default: // Frequently Used
                tabFrequentIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.shamrock));
                tabFrequentSelected.setVisibility(View.VISIBLE);
                break;
        }
    }
}
