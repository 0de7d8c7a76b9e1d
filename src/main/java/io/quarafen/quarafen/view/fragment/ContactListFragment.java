/*
 * Lists the device contacts that have a phone number or an email, or only a phone number when the
 * phone-only argument is set. The contacts are loaded from the Contacts provider with a
 * CursorLoader into a RecyclerView that has a fast scroller. The loader starts only once the
 * contacts permission is granted, which can happen in the permission check callback, in onResume
 * after a trip to settings, or in the permission request result. Typing in the search box stores
 * the text and restarts the loader, and onCreateLoader turns that text into a LIKE filter. Each
 * loaded cursor is swapped into ContactAdapter, which passes selections to the host activity
 * through OnContactsInteractionListener. The fragment also queues background jobs: one on every
 * create, and another when the permission is granted from the request.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.jobs.SearchQuarafenAccountsInContacts;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.AddQuarafenToContactsJob;
import io.quarafen.quarafen.model.Contact;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.ContactAdapter;
import io.quarafen.quarafen.view.customview.RecyclerViewFastScroller;

public class ContactListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The host activity, cast in onAttach and handed to the adapter so that it receives contact
     * selection events.
     */
    private OnContactsInteractionListener onContactSelectedListener;
    private View emptyView, permissionErrorView, contactListView, clearSearch;
    private RecyclerView recyclerView;
    private RecyclerViewFastScroller fastScroller;
    private ContactAdapter adapter;
    private EditText searchBox;
    /**
     * loaderIsInitialized becomes true only after initLoader succeeds and stops onResume from
     * starting the loader again. showPhoneOnly picks between the phone-only selections and the
     * phone-or-email selections.
     */
    private boolean loaderIsInitialized = false, showPhoneOnly = false;

    public static final String EXTRA_CONTAINER_ID = "extra_container_id";
    public static final String EXTRA_CONTAINER_TYPE = "extra_container_type";
    public static final String EXTRA_PHONE_ONLY = "extra_phone_only";
    public static final String TAG = "ContactListFragment";
    /**
     * searchText is null when the search box is empty, and onCreateLoader then uses the unfiltered
     * selection.
     */
    private String quarafenContainerId, quarafenContainerType, searchText;

    /**
     * Columns, selections and sort order used by the contacts loader.
     */
    public interface ContactsQuery {
        /**
         * Loader id, checked in every loader callback so that other loaders are ignored.
         */
        int QUERY_ID = 1;

        /**
         * The order of these columns must match the index constants below, because the cursor is
         * read by position.
         */
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Contactables._ID,
                ContactsContract.CommonDataKinds.Contactables.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Contactables.CONTACT_ID,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                ContactsContract.CommonDataKinds.Contactables.DATA1,
                ContactsContract.CommonDataKinds.Contactables.DATA2,
                ContactsContract.CommonDataKinds.Contactables.DATA3,
                ContactsContract.CommonDataKinds.Contactables.SORT_KEY_PRIMARY
        };

        /**
         * Positions in PROJECTION; if a column is moved or added there, these constants must
         * change with it.
         */
        int ID = 0;
        int LOOKUP_KEY = 1;
        int CONTACT_ID = 2;
        int DISPLAY_NAME = 3;
        int PHOTO_THUMBNAIL_DATA = 4;
        int DATA_TYPE = 5;
        int DATA_VALUE = 6;
        int DATA_LABEL = 7;
        int DATA_CUSTOM_LABEL = 8;
        int SORT_KEY = 9;

        // Return only rows that have a display name and contain an email address OR a phone number.
        String SELECTION =
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME + "<>''" +
                        " AND " + ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP + "=1" +
                        " AND (" + ContactsContract.CommonDataKinds.Contactables.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                        " OR " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE +
                        "')";

        // Return only rows that 1) match the filter string and 2) contain an email address OR a phone number.
        String FILTER_SELECTION =
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME + " LIKE '%%%1$s%%'" +
                        " AND " + ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP + "=1" +
                        " AND (" + ContactsContract.CommonDataKinds.Contactables.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                        " OR " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE +
                        "')";

        // Return only rows that have a display name and contain a phone number.
        String SELECTION_PHONE_ONLY =
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME + "<>''" +
                        " AND " + ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP + "=1" +
                        " AND " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                        "'";

        // Return only rows that 1) match the filter string and 2) contain a phone number.
        String FILTER_SELECTION_PHONE_ONLY =
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME + " LIKE '%%%1$s%%'" +
                        " AND " + ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP + "=1" +
                        " AND " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                        "'";

        // Sort by the sort key then put phone before email
        String SORT_ORDER = ContactsContract.CommonDataKinds.Contactables.SORT_KEY_PRIMARY + " ASC, " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " DESC";

        /**
         * Rows from the Data table are single phone numbers or emails, so a contact with two
         * numbers produces two rows.
         */
        Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    }

    public static ContactListFragment newInstance(String quarafenContainerId, String quarafenContainerType, boolean showPhoneOnly) {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CONTAINER_ID, quarafenContainerId);
        args.putString(EXTRA_CONTAINER_TYPE, quarafenContainerType);
        args.putBoolean(EXTRA_PHONE_ONLY, showPhoneOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onContactSelectedListener = (OnContactsInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            quarafenContainerId = bundle.getString(EXTRA_CONTAINER_ID, null);
            // When the type is missing it defaults to "event"; a missing id stays null.
            quarafenContainerType = bundle.getString(EXTRA_CONTAINER_TYPE, "event");
            showPhoneOnly = bundle.getBoolean(EXTRA_PHONE_ONLY, false);
        }

        // The adapter starts with no cursor, and rows appear only once updateData swaps one in.
        adapter = new ContactAdapter(activity, quarafenContainerId, quarafenContainerType, null, onContactSelectedListener);
        // Queued on every onCreate, whether or not the contacts permission has been granted.
        NetworkQueue.getInstance(activity).addJobInBackground(new SearchQuarafenAccountsInContacts());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);

        recyclerView = rootView.findViewById(R.id.contact_recyclerview);
        fastScroller = rootView.findViewById(R.id.fastscroller);
        emptyView = rootView.findViewById(R.id.empty_contact_list);
        permissionErrorView = rootView.findViewById(R.id.contacts_permission_error);
        Button permissionButton = rootView.findViewById(R.id.contacts_permission_button);
        contactListView = rootView.findViewById(R.id.contact_list);
        searchBox = rootView.findViewById(R.id.contact_search_text);
        clearSearch = rootView.findViewById(R.id.contact_search_clear);

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.goToPermissionSettings(activity);
            }
        });

        searchBox.addTextChangedListener(new MyTextWatcher(searchBox));

        // Clear search box.
        clearSearch.setVisibility(View.GONE);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBox.setText("");
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setAdapter(adapter);

        // This is a bit hacky, but check to see if the fast scroll indicator should be shown whenever the RecyclerView is laid out
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                // The fast scroller is shown only when the list is at the top and holds more items
                // than fit on screen. For example, with 50 items and positions 0 to 11 visible,
                // itemsShown is 12, which is less than 50, so it is shown. When the list is
                // scrolled, its visibility is left as it is, unless nothing is visible (-1), in
                // which case it is hidden.
                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                if (firstVisibleItemPosition != 0) {
                    // Only hide the scroller when nothing is visible
                    if (firstVisibleItemPosition == -1) {
                        fastScroller.setVisibility(View.GONE);
                    }
                    return;
                }
                int lastVisibleItemPosition = findLastVisibleItemPosition();
                int itemsShown = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                fastScroller.setVisibility(adapter.getItemCount() > itemsShown ? View.VISIBLE : View.GONE);
            }
        });

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle, R.id.fastscroller_bubble_text, R.id.fastscroller_bubble_char, R.id.fastscroller_bubble_icon);

        // The loader is started directly only when the permission is already granted; both request
        // paths finish in onRequestPermissionsResult.
        PermissionUtils.checkPermission(activity, PermissionUtils.Permission.CONTACTS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                // Permission has not been asked for yet.
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                // Permission was denied before.
                PermissionUtils.requestPermission(activity, permission);
            }

            // Nothing is loaded here; if the user grants the permission in settings, onResume
            // starts the loader on return.
            @Override
            public void onPermissionDisabled() {
                // Permission has been disabled in user settings.
            }

            @Override
            public void onPermissionGranted() {
                // Permission is granted.
                initLoader();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early below API 23, when the loader has already started, or when the permission
        // is still missing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || loaderIsInitialized || !PermissionUtils.isPermissionGranted(activity, PermissionUtils.Permission.CONTACTS)){
            return;
        }
        initLoader();
    }

    /**
     * Swaps the permission error view for the list. A SecurityException leaves loaderIsInitialized
     * false, so a later onResume or permission result can try again.
     */
    private void initLoader() {
        try {
            permissionErrorView.setVisibility(View.GONE);
            contactListView.setVisibility(View.VISIBLE);
            // Initialize the loader
            getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
            // Set only after initLoader returns, so a failed attempt does not block a retry.
            loaderIsInitialized = true;
        } catch (SecurityException se) {
            // No permission.
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ContactsQuery.QUERY_ID) {
            // Escapes the filter text with DatabaseUtils.sqlEscapeString() and strips the outer quotes so it fits into a LIKE
            String selection = searchText == null ? showPhoneOnly ? ContactsQuery.SELECTION_PHONE_ONLY : ContactsQuery.SELECTION
                    : String.format(showPhoneOnly ? ContactsQuery.FILTER_SELECTION_PHONE_ONLY : ContactsQuery.FILTER_SELECTION,
                    TextUtils.strip(DatabaseUtils.sqlEscapeString(searchText), "'"));

            try {
                // Any failure to build the loader is reported to CrashReport with the original
                // stack trace, and the method then falls through to return null.
                return new CursorLoader(activity, ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION, selection, null, ContactsQuery.SORT_ORDER);
            } catch (Exception e) {
                Exception fe = new Exception("Failure to create Contacts cursor loader! " + e.getMessage());
                fe.setStackTrace(e.getStackTrace());
                CrashReport.logException(fe);
            }
        }
        // Reached for an unknown id, or after the loader creation failed above.
        Log.e("Quarafen - Contacts", "onCreateLoader - incorrect ID provided (" + id + ")");
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // Each finished query replaces the adapter's cursor and updates the empty view.
            updateData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // When the loader is being reset, clear the cursor from the adapter. This allows the
            // cursor resources to be freed.
            updateData(null);
        }
    }

    private void updateData(Cursor data) {
        // A null cursor counts as zero items, so the empty view also appears after a loader reset.
        adapter.swapCursor(data);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void filter() {
        // restartLoader discards the current query and calls onCreateLoader again, which reads the
        // latest searchText.
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable s) {
            // The watcher handles only the search box id, even though it stores whichever view it
            // was given.
            switch (view.getId()) {
                case R.id.contact_search_text:
                    searchText = searchBox.getText().toString();
                    // Empty text is turned into null, so the unfiltered selection is used and the
                    // clear button is hidden.
                    if (searchText.equals("")) {
                        searchText = null;
                        clearSearch.setVisibility(View.GONE);
                    } else {
                        clearSearch.setVisibility(View.VISIBLE);
                    }
                    // Restarts the query after every text change, including the clear done by the
                    // clear button.
                    filter();
                    break;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contacts request is handled. A grant starts the loader and queues
        // AddQuarafenToContactsJob on the TaskQueue; a denial leaves the list unloaded.
        switch (requestCode) {
            case PermissionUtils.PERMISSION_REQUEST_CONTACTS:
                // Received the result on permission request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    initLoader();
                    TaskQueue.getInstance(activity).addJobInBackground(new AddQuarafenToContactsJob());
                }
                break;
        }
    }

    /**
     * Must be implemented by the host activity, as onAttach requires. Selection passes the whole
     * Contact, while deselection passes only its id string.
     */
    public interface OnContactsInteractionListener {
        void onContactSelected(Contact contact);

        void onContactDeselected(String contactId);
    }
}
