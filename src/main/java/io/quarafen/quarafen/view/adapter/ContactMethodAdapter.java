/*
 * Shows a live Realm list of contact methods, one formatted value per row in an EditText. The
 * Realm adapter base redraws rows when the collection changes. A tap on a row's clickable view
 * goes to the optional IDClickListener, with a null id and the row's current adapter position.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.ContactMethod;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class ContactMethodAdapter extends RealmRecyclerViewAdapter<ContactMethod,
        ContactMethodAdapter.ViewHolder> {
    private FragmentActivity activity;
    /**
     * May be null, in which case row taps are ignored.
     */
    private IDClickListener itemClickListener;

    public ContactMethodAdapter(FragmentActivity activity,
                                OrderedRealmCollection<ContactMethod> data,
                                IDClickListener itemClickListener) {
        // Set autoUpdate to true so that when underlying data changed a {@link #notifyDataSetChanged()}
        // will tell the RecyclerView to refresh itself.
        super(activity, data, true);
        this.activity = activity;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, so RecyclerView can attach the row itself.
        View v = LayoutInflater.from(activity).inflate(R.layout.listview_item_contact_method, parent, false);
        // RecyclerView needs an item view without a parent, so the view is detached here if the
        // inflater left it attached to one.
        if (v.getParent() != null) {
            ((ViewGroup)v.getParent()).removeView(v);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // getData() is the live collection passed to the constructor, so this reads the current
        // element at the bound position.
        ContactMethod contactMethod = getData().get(position);
        // Set Value text
        holder.value.setText(contactMethod.getFormattedValue());
        // The listener is replaced on every bind, so a recycled holder never keeps a listener from
        // an earlier row.
        holder.clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The position is read when the tap happens, not when the row was bound,
                    // because auto-updates can move rows. It can be RecyclerView.NO_POSITION while
                    // an update is pending.
                    itemClickListener.onClick(view, null, holder.getAdapterPosition());
                }
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View clickable;
        public EditText value;

        public ViewHolder(View itemView) {
            super(itemView);
            clickable = itemView.findViewById(R.id.clickable);
            value = itemView.findViewById(R.id.value);
        }
    }
}
