/*
 * Lists imported contacts from a live Realm collection, each row showing a name, a phone number
 * and a delete icon. No deletion happens here: the icon passes the contact id and the row's
 * current adapter position to the IDClickListener given to the constructor.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class ImportedContactAdapter extends RealmRecyclerViewAdapter<ImportedContact, ImportedContactAdapter.ViewHolder> {

    private FragmentActivity activity;
    private IDClickListener itemDeleteListener;

    public ImportedContactAdapter(final FragmentActivity activity,
                                  final OrderedRealmCollection<ImportedContact> data,
                                  IDClickListener listener) {
        // The true flag lets the Realm adapter refresh rows itself when the contact collection
        // changes, such as after a deletion.
        super(activity, data, true);
        this.activity = activity;
        itemDeleteListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.listview_item_imported_contact, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // When getData() is null the row is left unbound.
        if (getData() != null) {
            final ImportedContact contact = getData().get(position);

            // If only the first name is present, it gives the name with a trailing space, for
            // example "Ana ". If there is neither name, the builder stays empty and the formatted
            // number becomes the name instead.
            StringBuilder nameBuilder = new StringBuilder();
            if (TextUtils.safeNullCheck(contact.getFirstname())) {
                nameBuilder.append(contact.getFirstname()).append(" ");
            }

            if (TextUtils.safeNullCheck(contact.getLastname())) {
                nameBuilder.append(contact.getLastname());
            }

            // If the contact does not have a name, display phone number as name
            if (nameBuilder.length() > 0) {
                holder.name.setText(nameBuilder);
                holder.phone.setText(TextUtils.formatServerPhoneNumber(contact.getValue()));
                holder.phone.setVisibility(View.VISIBLE);
            } else {
                holder.name.setText(TextUtils.formatServerPhoneNumber(contact.getValue()));
                holder.phone.setVisibility(View.GONE);
            }

            // Delete button
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemDeleteListener != null) {
                        // getAdapterPosition is read at click time rather than using the bound
                        // position, since earlier deletions can shift the row. It can be
                        // RecyclerView.NO_POSITION while the layout is being updated.
                        itemDeleteListener.onClick(v, contact.getId(), holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView deleteIcon;
        public TextView name;
        public TextView phone;

        public ViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.container);
            this.deleteIcon = itemView.findViewById(R.id.delete_icon);
            this.name = itemView.findViewById(R.id.name);
            this.phone = itemView.findViewById(R.id.phone);
        }
    }
}
