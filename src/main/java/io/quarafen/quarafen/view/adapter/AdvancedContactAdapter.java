/*
 * Backs a sectioned RecyclerView for picking people. Contacts come from the base Realm adapter's
 * own collection, while events, friends and connections are separate result sets handed in later.
 * Each section is flattened into one position space with a title row and optional load-more or
 * placeholder rows. getSectionType and the get*Size helpers define the layout, and
 * getItemViewType, onBindViewHolder and the fast-scroll bubble all subtract the same section sizes
 * to map a position back to an index, so they must change together. Ticking a contact or
 * connection stores its contact-method hash in an insertion-ordered selection map and posts count
 * updates on EventBus.
 */
package io.quarafen.quarafen.view.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ClearSearch;
import io.quarafen.quarafen.events.IncreaseItemsMaxCount;
import io.quarafen.quarafen.events.UpdateSelectedContactsCount;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.utils.Triple;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.RecyclerViewFastScroller;
import io.quarafen.quarafen.view.customview.dialog.SelectPeopleDialog;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements BubbleTextGetter so the fast scroller can ask, for any position, for a section label
 * and an initial letter.
 */
public class AdvancedContactAdapter extends RealmRecyclerViewAdapter<SearchableEntity, SearchableEntity.ViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {
    /**
     * Synthetic row types start at 1001 so they never collide with the section types CONTACTS, CONNECTIONS, EVENTS and
     * FRIENDS, which also serve as view types for entity rows.
     */
    private static final int TYPE_SECTION_TITLE = 1001;
    private static final int TYPE_LOAD_MORE = 1002;
    private static final int TYPE_CONTACT_PERMISSION = 1003;
    private static final int TYPE_FRIEND_EMPTY = 1004;
    private static final int TYPE_BULK_IMPORT = 1005;
    /**
     * Returned by getSectionType for any position past the last section; onCreateViewHolder gives
     * it the unknown layout and onBindViewHolder binds nothing for it.
     */
    private static final int TYPE_UNKNOWN = 1006;

    /**
     * Used for inflating rows, reading strings and colors, showing dialogs and reaching the
     * support fragment manager.
     */
    private FragmentActivity activity;

    /**
     * These three lists are set through the update* methods and may stay null; each size helper
     * treats null like an empty list.
     */
    private RealmResults<SearchableEntity> realmEvents;
    private RealmResults<SearchableEntity> realmFriends;
    private RealmResults<SearchableEntity> realmConnections;
    /**
     * When true and there are no contacts, the contacts section keeps two rows: its title and a
     * row that opens the app's permission settings.
     */
    private boolean shouldAskContactPermission = false;
    private boolean onlySelectMessageable = false;
    /**
     * Compared with "event" in clickedOnEntity to decide whether the one-time app-user dialog may
     * appear.
     */
    private String quarafenContainerType;
    /**
     * Non-null adds a two-row bulk import section (a title plus one row whose tap runs this
     * listener); null removes the section.
     */
    private View.OnClickListener bulkImportListener;

    /**
     * Row caps for their sections; each increment doubles its cap, so 2 becomes 4, then 8.
     */
    private int groupsMaxCount = 2;
    private int eventsMaxCount = 2;
    private int friendsMaxCount = 2;
    /**
     * Switches the section order in getSectionType and the index math in every position-mapping
     * method.
     */
    private boolean searchMode = false;

    /**
     * Hashes chosen elsewhere; matching rows render checked, unclickable and under an overlay.
     * Held by reference, so setCurrentUser adds to the caller's own set.
     */
    private Set<String> alreadySelectedHashes;
    /**
     * Keyed by contact-method hash; each value holds the entity kind, an id and an app-user flag.
     * LinkedHashMap keeps insertion order, which gives the 1-based selection index posted on
     * EventBus.
     */
    private Map<String, Triple<Integer, String, Boolean>> selectedContacts = new LinkedHashMap<>();

    public AdvancedContactAdapter(FragmentActivity activity, OrderedRealmCollection<SearchableEntity> data, boolean onlySelectMessageable, String quarafenContainerType, View.OnClickListener bulkImportListener) {
        // true is Realm's autoUpdate flag, so only this contact collection redraws the list on its
        // own when it changes.
        super(activity, data, true);
        this.activity = activity;
        this.onlySelectMessageable = onlySelectMessageable;
        this.quarafenContainerType = quarafenContainerType;
        this.bulkImportListener = bulkImportListener;
    }
    /**
     * Update adapter with connections
     *
     * @param realmConnections connections
     */
    public void updateConnections(RealmResults<SearchableEntity> realmConnections) {
        // Only swaps the reference and calls no notify method; the rows change on the next
        // refresh.
        this.realmConnections = realmConnections;
    }
    /**
     * Update adapter with events
     *
     * @param realmEvents events
     */
    public void updateEvents(RealmResults<SearchableEntity> realmEvents) {
        // Like updateConnections, this stores the reference without notifying.
        this.realmEvents = realmEvents;
    }
    /**
     * Update adapter with friends
     *
     * @param realmFriends friends
     */
    public void updateFriends(RealmResults<SearchableEntity> realmFriends) {
        // Like updateConnections, this stores the reference without notifying.
        this.realmFriends = realmFriends;
    }

    public void incrementGroupsMaxCount() {
        // Doubling, not adding: after two calls the cap is 8.
        groupsMaxCount *= 2;
    }
    public void incrementEventsMaxCount() {
        eventsMaxCount *= 2;
    }
    public void incrementFriendsMaxCount() {friendsMaxCount *= 2;}
    /**
     * Set whether we should ask for contact permission
     *
     * @param shouldAskContactPermission boolean
     */
    public void setShouldAskContactPermission(boolean shouldAskContactPermission) {
        this.shouldAskContactPermission = shouldAskContactPermission;
    }
    /**
     * Set if we are in search mode or not
     *
     * @param searchMode boolean
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }
    /**
     * Set current user object
     *
     * @param currentUser currentUser
     */
    public void setCurrentUser(User currentUser) {
        // Does nothing until setAlreadySelectedHashes has supplied a set, so that setter must run
        // first. The user's own hash is both selected (kind USERS) and marked already-selected, so
        // that row stays checked and cannot be unticked.
        if (currentUser != null && currentUser.getPrimaryContactMethod() != null && alreadySelectedHashes != null) {
            selectedContacts.put(currentUser.getPrimaryContactMethod().getHash(), new Triple<>(SearchableEntity.USERS, currentUser.getId(), currentUser.isAppUser()));
            alreadySelectedHashes.add(currentUser.getPrimaryContactMethod().getHash());
        }
    }
    /**
     * Set already selected hashes
     *
     * @param alreadySelectedHashes hashes
     */
    public void setAlreadySelectedHashes(Set<String> alreadySelectedHashes) {
        this.alreadySelectedHashes = alreadySelectedHashes;
    }
    /**
     * Get all selected contacts
     *
     * @return selected contacts
     */
    public Map<String, Triple<Integer, String, Boolean>> getSelectedContacts() {
        // Returns the live map, not a copy; changes made by the caller alter which rows show as
        // checked.
        return selectedContacts;
    }
    /**
     * Merges changes keyed by hash: an entry whose kind is -1 removes that key, and any other
     * entry adds or replaces it. A null map is ignored; otherwise the whole list redraws and the
     * new total is posted.
     */
    public void updateSelectedContacts(Map<String, Triple<Integer, String, Boolean>> selectionChanges) {
        if (selectionChanges != null) {
            for (Map.Entry<String, Triple<Integer, String, Boolean>> selectedContact : selectionChanges.entrySet()) {
                if (selectedContact.getValue().getFirst() == -1) {
                    selectedContacts.remove(selectedContact.getKey());
                } else {
                    selectedContacts.put(selectedContact.getKey(), selectedContact.getValue());
                }
            }
            notifyDataSetChanged();
            EventBus.getDefault().post(new UpdateSelectedContactsCount(selectedContacts.size(), true));
        }
    }
    /**
     * Count selected contacts which are non-Quarafen users
     */
    public int getSelectedNonQuarafenUsersCount() {
        int nonQuarafenCount = 0;
        for (Triple<Integer, String, Boolean> selection : selectedContacts.values()) {
            // The third value is the app-user flag, so this counts selections that are not app
            // users.
            if (!selection.getThird()) { nonQuarafenCount++; }
        }
        return nonQuarafenCount;
    }

    @Override
    public SearchableEntity.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for TYPE_UNKNOWN and any type the first switch does not list.
        int viewLayout = R.layout.listview_item_searchable_unknown;
        switch (viewType) {
            case SearchableEntity.CONTACTS:
            // Friend rows (FRIENDS) reuse the contact layout and holder.
            case SearchableEntity.FRIENDS:
                viewLayout = R.layout.listview_item_searchable_contact;
                break;
            case SearchableEntity.CONNECTIONS:
                viewLayout = R.layout.listview_item_searchable_connection;
                break;
            case SearchableEntity.EVENTS:
                viewLayout = R.layout.listview_item_searchable_event;
                break;
            case TYPE_FRIEND_EMPTY:
            case TYPE_BULK_IMPORT:
                viewLayout = R.layout.listview_item_searchable_group;
                break;
            case TYPE_SECTION_TITLE:
                View titleView = LayoutInflater.from(activity).inflate(R.layout.listview_item_section_title, parent, false);
                // RecyclerView rejects item views that already have a parent; inflating with
                // attachToRoot false normally gives none, and this detaches one if present.
                if (titleView.getParent() != null) { ((ViewGroup) titleView.getParent()).removeView(titleView); }
                return new SearchableEntity.ViewHolder(titleView);
            case TYPE_CONTACT_PERMISSION:
                View itemView = LayoutInflater.from(activity).inflate(R.layout.listview_item_contact_permission, parent, false);
                if (itemView.getParent() != null) { ((ViewGroup) itemView.getParent()).removeView(itemView); }
                return new ViewHolderForContactPermission(itemView);
            case TYPE_LOAD_MORE:
                View loadMoreView = LayoutInflater.from(activity).inflate(R.layout.listview_item_load_more, parent, false);
                if (loadMoreView.getParent() != null) { ((ViewGroup) loadMoreView.getParent()).removeView(loadMoreView); }
                return new SearchableEntity.ViewHolder(loadMoreView);
        }
        // Entity and placeholder types share this inflate path; the second switch then picks the
        // holder that looks up that layout's extra views.
        View otherView = LayoutInflater.from(activity).inflate(viewLayout, parent, false);
        if (otherView.getParent() != null) { ((ViewGroup) otherView.getParent()).removeView(otherView); }
        switch (viewType) {
            case SearchableEntity.CONNECTIONS:
                return new ViewHolderForConnection(otherView);
            case SearchableEntity.CONTACTS:
            case SearchableEntity.FRIENDS:
                return new ViewHolderForContact(otherView);
            case SearchableEntity.EVENTS:
                return new ViewHolderForEvent(otherView);
            case TYPE_FRIEND_EMPTY:
            case TYPE_BULK_IMPORT:
                return new ViewHolderForGroup(otherView);
            default:
                return new SearchableEntity.ViewHolder(otherView);
        }
    }

    @Override
    public void onBindViewHolder(final SearchableEntity.ViewHolder holder, final int position) {
        // Title, load-more and placeholder rows arrive here as their synthetic view types.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case SearchableEntity.CONTACTS:
                if (getData() != null) {
                    boolean firstOne = false;
                    // Outside search mode, bulk import and events come before friends; then
                    // friends and one title row are removed. Example: bulk 2, events 4, friends 2,
                    // position 9 gives 9-4-2-2=1, then 0, the first contact. The max clamp keeps
                    // the result at least 0.
                    int realPosition = searchMode ? position : position - getEventSize() - getBulkImportSize();
                    realPosition -= getFriendSize();
                    realPosition = Math.max(realPosition - 1, 0);
                    SearchableEntity contact = getData().get(realPosition);
                    boolean isNewUser;
                    // Consecutive entries with the same contact id are one person with several
                    // contact methods; only the first shows name, avatar and divider.
                    if (realPosition > 0) {
                        // If reading the previous entry throws, the row is treated as a new
                        // person.
                        try {
                            SearchableEntity previousContact = getData().get(realPosition - 1);
                            isNewUser = contact.getContactId() != previousContact.getContactId();
                        } catch (Exception e) {
                            isNewUser = true;
                        }
                    } else {
                        isNewUser = true;
                        firstOne = true;
                    }
                    bindDataForContact(contact, (ViewHolderForContact) holder, firstOne, isNewUser);
                }
                break;
            case SearchableEntity.CONNECTIONS:
                if (realmConnections != null) {
                    boolean firstOne = false;
                    // Connections come last outside search mode and after friends and contacts in
                    // search mode; one more is removed for the title.
                    int realPosition = searchMode ? position - getFriendSize() - getContactSize() : position - getEventSize() - getFriendSize() - getBulkImportSize() - getContactSize();
                    realPosition = Math.max(realPosition - 1, 0);
                    // The first connection hides its divider since the title sits right above it.
                    if (realPosition == 0) {
                        firstOne = true;
                    }
                    bindDataForConnection(realmConnections.get(realPosition), (ViewHolderForConnection) holder, firstOne);
                }
                break;
            case SearchableEntity.EVENTS:
                if (realmEvents != null) {
                    // Events follow bulk import outside search mode and follow friends, contacts
                    // and connections in search mode.
                    int realPosition = searchMode ? position - getFriendSize() - getConnectionSize() - getContactSize() : position - getBulkImportSize();
                    realPosition = Math.max(realPosition - 1, 0);
                    bindDataForEvent(realmEvents.get(realPosition), (ViewHolderForEvent) holder);
                }
                break;
            case SearchableEntity.FRIENDS:
                if (realmFriends != null) {
                    // Friends follow bulk import and events outside search mode and lead in search
                    // mode.
                    int realPosition = searchMode ? position : position - getBulkImportSize() - getEventSize();
                    realPosition = Math.max(realPosition - 1, 0);
                    // Friend rows are always bound as first and new, so each hides its divider and
                    // shows full name and avatar.
                    bindDataForContact(realmFriends.get(realPosition), (ViewHolderForContact) holder, true, true);
                }
                break;
            case TYPE_BULK_IMPORT:
                bindDataForBulkImport((ViewHolderForGroup) holder);
                break;
            case TYPE_FRIEND_EMPTY:
                bindDataForFriendEmpty((ViewHolderForGroup) holder);
                break;
            case TYPE_SECTION_TITLE:
                // The title text comes from the section the position falls in; TYPE_BULK_IMPORT
                // acts as a section value here, not only as a view type.
                switch (getSectionType(position)) {
                    case SearchableEntity.CONTACTS:
                        bindDataForSectionTitle(activity.getString(R.string.contacts), holder); break;
                    case SearchableEntity.CONNECTIONS:
                        bindDataForSectionTitle(activity.getString(R.string.connections), holder); break;
                    case SearchableEntity.EVENTS:
                        bindDataForSectionTitle(activity.getString(R.string.previous_guest_lists), holder); break;
                    case SearchableEntity.FRIENDS:
                        bindDataForSectionTitle(activity.getString(R.string.friends_on_quarafen), holder); break;
                    case TYPE_BULK_IMPORT:
                        bindDataForSectionTitle(activity.getString(R.string.add_lists), holder); break;
                    default:
                        bindDataForSectionTitle(activity.getString(R.string.question_mark), holder); break;
                }
                break;
            case TYPE_LOAD_MORE:
                // The section type is passed on so the load-more tap knows whether it targets
                // events or friends.
                bindDataForLoadMore(getSectionType(position), holder);
                break;
            case TYPE_CONTACT_PERMISSION:
                bindDataForContactPermission((ViewHolderForContactPermission) holder);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Finds the section, then the offset inside it: offset 0 is the title and a few fixed
        // offsets become placeholder or load-more rows. Any other offset returns the section type
        // itself, which doubles as the entity view type.
        int sectionType = getSectionType(position);
        int itemPosition;
        switch (sectionType) {
            case SearchableEntity.CONTACTS:
                itemPosition = (searchMode ? position : position - getBulkImportSize() - getEventSize()) - getFriendSize();
                if (itemPosition == 0)
                    return TYPE_SECTION_TITLE;
                // Offset 1 becomes the permission row whenever the flag is set.
                if (shouldAskContactPermission && itemPosition == 1)
                    return TYPE_CONTACT_PERMISSION;
                break;
            case SearchableEntity.CONNECTIONS:
                itemPosition = (searchMode ? position - getFriendSize() : position - getBulkImportSize() - getEventSize() - getFriendSize()) - getContactSize();
                if (itemPosition == 0)
                    return TYPE_SECTION_TITLE;
                break;
            case SearchableEntity.EVENTS:
                itemPosition = searchMode ? position - getFriendSize() - getConnectionSize() - getContactSize() : position - getBulkImportSize();
                // Holds for each position getSectionType puts in events. With 5 events and cap 2
                // the section has 4 rows: title at 0, events at 1 and 2, load-more at 3.
                if (itemPosition - getEventSize() < 0) {
                    if (itemPosition == 0)
                        return TYPE_SECTION_TITLE;
                    if (hasMoreEvents() && itemPosition == getEventSize() - 1)
                        return TYPE_LOAD_MORE;
                }
                break;
            case SearchableEntity.FRIENDS:
                itemPosition = searchMode ? position : position - getBulkImportSize() - getEventSize();
                if (itemPosition == 0)
                    return TYPE_SECTION_TITLE;
                // With no friends the non-search section is 2 rows, the title and this
                // placeholder; in search mode an empty friend list takes no rows.
                if (itemPosition == 1 && (realmFriends == null || realmFriends.size() == 0))
                    return TYPE_FRIEND_EMPTY;
                // Load-more, when shown, is the last row of the friends section.
                if (hasMoreFriends() && itemPosition == getFriendSize() - 1)
                    return TYPE_LOAD_MORE;
                break;
            case TYPE_BULK_IMPORT:
                // In search mode bulk import comes after all other sections.
                itemPosition = searchMode ? position - getEventSize() - getFriendSize() - getContactSize() - getConnectionSize() : position;
                if (itemPosition == 0)
                    return TYPE_SECTION_TITLE;
                break;
        }
        return sectionType;
    }

    // Section types: CONTACTS, CONNECTIONS, EVENTS (event invitations), FRIENDS
    private int getSectionType(int position) {
        // Walks the sections in display order, subtracting each one's size until the position
        // fits; the "- 0" terms change nothing. Example in search mode with friends 3 rows and
        // contacts 6: position 4 fails 4 < 3, then 4-3=1 < 6 gives CONTACTS. Positions past the
        // last section give TYPE_UNKNOWN.
        int itemPosition;
        if (searchMode) {
            /*-----------
              Arrange so that friends is showed first
              -----------*/
            itemPosition = position - 0;
            if (itemPosition < getFriendSize()) {
                return SearchableEntity.FRIENDS;
            }
            itemPosition = position - getFriendSize() - 0;
            if (itemPosition < getContactSize()) {
                return SearchableEntity.CONTACTS;
            }
            itemPosition = position - getFriendSize() - getContactSize() - 0;
            if (itemPosition < getConnectionSize()) {
                return SearchableEntity.CONNECTIONS;
            }
            itemPosition = position - getConnectionSize() - getFriendSize() - getContactSize() - 0;
            if (itemPosition < getEventSize()) {
                return SearchableEntity.EVENTS;
            }
            itemPosition = position - getEventSize() - getConnectionSize() - getFriendSize() - getContactSize() - 0;
            if (itemPosition < getBulkImportSize()) {
                return TYPE_BULK_IMPORT;
            }
        } else {
            /*-----------
              Arrange so that bulk import and events are shown first
              -----------*/
            itemPosition = position - 0;
            if (itemPosition < getBulkImportSize()) {
                return TYPE_BULK_IMPORT;
            }
            itemPosition = position - getBulkImportSize() - 0;
            if (itemPosition < getEventSize()) {
                return SearchableEntity.EVENTS;
            }
            itemPosition = position - getBulkImportSize() - getEventSize() - 0;
            if (itemPosition < getFriendSize()) {
                return SearchableEntity.FRIENDS;
            }
            itemPosition = position - getBulkImportSize() - getFriendSize() - getEventSize() - 0;
            if (itemPosition < getContactSize()) {
                return SearchableEntity.CONTACTS;
            }
            itemPosition = position - getBulkImportSize() - getFriendSize() - getContactSize() - getEventSize() - 0;
            if (itemPosition < getConnectionSize()) {
                return SearchableEntity.CONNECTIONS;
            }
        }
        return TYPE_UNKNOWN;
    }

    @Override
    public int getItemCount() {
        // The same sum getSectionType walks, so each position below this count maps to a section.
        return getBulkImportSize() + getEventSize() + getFriendSize() + getContactSize() + getConnectionSize();
    }

    private int getEventSize() {
        // Rows are a title, min(size, cap) events and one load-more when the cap hides some.
        // Example: 5 events, cap 2 gives 2+1+1=4; an empty or null list gives 0, so no title
        // either.
        return realmEvents != null && realmEvents.size() > 0 ? Math.min(realmEvents.size(), eventsMaxCount) + 1 + (hasMoreEvents() ? 1 : 0) : 0;
    }
    private int getFriendSize() {
        // Same shape as events, but an empty or null list still gives 2 rows outside search mode
        // (title and placeholder).
        return realmFriends != null && realmFriends.size() > 0 ? Math.min(realmFriends.size(), friendsMaxCount) + 1 + (hasMoreFriends() ? 1 : 0) : (searchMode ? 0 : 2);
    }
    private int getContactSize() {
        // A title plus one row per contact from the base adapter's collection; with none, 2 rows
        // (title and permission prompt) when permission is to be asked, else 0.
        return super.getItemCount() > 0 ? super.getItemCount() + 1 : (shouldAskContactPermission ? 2 : 0);
    }
    private int getConnectionSize() {
        // Connections have no cap and no load-more: a title plus every result.
        return realmConnections != null && realmConnections.size() > 0 ? realmConnections.size() + 1 : 0;
    }
    private int getBulkImportSize() {
        // Two rows: the section title and the single bulk import row.
        return bulkImportListener != null ? 2 : 0;
    }

    private boolean hasMoreEvents() {
        // Needs a non-null list; getEventSize checks first, and getItemViewType asks only inside a
        // non-empty events section.
        return realmEvents.size() > eventsMaxCount;
    }

    private boolean hasMoreFriends() {
        // Needs a non-null list; getItemViewType reaches this only after the title and
        // empty-placeholder offsets have returned.
        return realmFriends.size() > friendsMaxCount;
    }

    @Override
    public Pair<String, Character> getContentToShowInBubble(int position) {
        // Mirrors onBindViewHolder's index math to label the fast-scroll bubble; events get only a
        // label, and the other sections add the first letter of the entity's name when there is
        // one.
        int sectionType = getSectionType(position);
        if (sectionType == SearchableEntity.EVENTS) {
            return new Pair<>("Invites", null);
        }
        int realPosition;
        if (sectionType == SearchableEntity.FRIENDS) {
            realPosition = Math.max((searchMode ? position : position - getBulkImportSize() - getEventSize()) - 1, 0);
            // The size check keeps positions that do not map to a list entry from reading it.
            if (realmFriends != null && realmFriends.size() > realPosition) {
                SearchableEntity searchableEntity = realmFriends.get(realPosition);
                if (searchableEntity.getName() != null && searchableEntity.getName().length() > 0) {
                    return new Pair<>("Friends", searchableEntity.getName().charAt(0));
                }
            }
        } else if (sectionType == SearchableEntity.CONTACTS) {
            // Contacts follow bulk import, events and friends outside search mode and follow
            // friends in search mode; one more is removed for the title.
            realPosition = Math.max((searchMode ? position : position - getEventSize() - getBulkImportSize()) - getFriendSize() - 1, 0);
            if (getData() != null && getData().size() > realPosition) {
                SearchableEntity searchableEntity = getData().get(realPosition);
                if (searchableEntity.getName() != null && searchableEntity.getName().length() > 0) {
                    return new Pair<>("Contacts", searchableEntity.getName().charAt(0));
                }
            }
        } else if (sectionType == SearchableEntity.CONNECTIONS) {
            realPosition = Math.max((searchMode ? position - getFriendSize() - getContactSize() : position - getEventSize() - getFriendSize() - getBulkImportSize() - getContactSize()) - 1, 0);
            if (realmConnections != null && realmConnections.size() > realPosition) {
                SearchableEntity searchableEntity = realmConnections.get(realPosition);
                if (searchableEntity.getName() != null && searchableEntity.getName().length() > 0) {
                    return new Pair<>("Connections", searchableEntity.getName().charAt(0));
                }
            }
        }
        // Titles, placeholders, bulk import and unnamed entries fall through to an empty label
        // with no letter.
        return new Pair<>("", null);
    }

    /**
     * isFirstItem hides the divider; isNewUser false collapses the row to its contact-method
     * details and checkbox, so a person's extra methods sit under the first one.
     */
    private void bindDataForContact(final SearchableEntity contact, final ViewHolderForContact holder, boolean isFirstItem, boolean isNewUser) {
        // Null when there is no contact method; clickedOnEntity then ignores taps on this row.
        String selectionKey = null;
        if (contact.getContactMethod() != null) {
            selectionKey = contact.getContactMethod().getHash();
            // A verified method of an app user shows the logo and the app username; otherwise the
            // method's label is shown.
            if (contact.getContactMethod().isVerified() && contact.isAppUser()) {
                holder.quarafenLogo.setVisibility(View.VISIBLE);
                holder.subtitle2.setText(contact.getContactMethod().getQuarafenUsername());
            } else {
                holder.quarafenLogo.setVisibility(View.GONE);
                holder.subtitle2.setText(contact.getContactMethod().getLabel());
            }
            holder.subtitle.setText(contact.getFormattedSubtitle());
        } else {
            holder.quarafenLogo.setVisibility(View.GONE);
            holder.subtitle2.setText(null);
            holder.subtitle.setText(contact.getFormattedSubtitle());
        }
        if (isNewUser) {
            if (TextUtils.safeNullCheck(contact.getName())) {
                holder.name.setText(contact.getName());
                holder.avatar.configureUser(contact.getName(), contact.isAppUser(), contact.getPhotoUrl());
            } else {
                // Without a name, the formatted contact value stands in as the title and the
                // avatar gets a generic profile icon on a blue background.
                if (contact.getContactMethod() != null) { holder.name.setText(contact.getContactMethod().getFormattedValue(true)); }
                holder.avatar.configureUser("", contact.isAppUser(), null);
                holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
                holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
            }
            holder.name.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(isFirstItem ? View.GONE : View.VISIBLE);
        } else {
            holder.name.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
        // Both branches set checkbox, clickability and overlay, since recycled holders keep the
        // previous row's state.
        if (alreadySelectedHashes != null && alreadySelectedHashes.contains(selectionKey)) {
            holder.selectedCheckbox.setChecked(true);
            holder.selectedCheckbox.setClickable(false);
            // Only clickability is turned off; listeners from an earlier bind stay attached but
            // cannot fire.
            holder.container.setClickable(false);
            holder.disabledOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.selectedCheckbox.setChecked(selectedContacts.containsKey(selectionKey));
            holder.selectedCheckbox.setClickable(true);
            holder.selectedCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedOnEntity(holder.selectedCheckbox, contact);
                }
            });
            // setOnClickListener makes the container clickable again, undoing setClickable(false)
            // from a locked row this holder showed before. The container flips the box by hand,
            // while a tap on the checkbox flips it natively; both then read the new state.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCheckbox(holder.selectedCheckbox);
                    clickedOnEntity(holder.selectedCheckbox, contact);
                }
            });
            holder.disabledOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Same selection handling as contacts, but every connection row shows its name and avatar;
     * there is no grouping of methods.
     */
    private void bindDataForConnection(final SearchableEntity connection, final ViewHolderForConnection holder, boolean isFirstItem) {
        String selectionKey = null;
        if (connection.getContactMethod() != null) { selectionKey = connection.getContactMethod().getHash(); }
        if (TextUtils.safeNullCheck(connection.getName())) {
            holder.name.setText(connection.getName());
            holder.avatar.configureUser(connection.getName(), connection.isAppUser(), connection.getPhotoUrl());
        } else {
            if (connection.getContactMethod() != null) { holder.name.setText(connection.getContactMethod().getFormattedValue(true)); }
            holder.avatar.configureUser("", connection.isAppUser(), null);
            holder.avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.dodger_blue));
            holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_profile_white_big_margin_36dp));
        }
        holder.subtitle.setText(connection.getFormattedSubtitle());
        holder.divider.setVisibility(isFirstItem ? View.GONE : View.VISIBLE);
        if (alreadySelectedHashes != null && alreadySelectedHashes.contains(selectionKey)) {
            holder.selectedCheckbox.setChecked(true);
            holder.selectedCheckbox.setClickable(false);
            holder.container.setClickable(false);
            holder.disabledOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.selectedCheckbox.setChecked(selectedContacts.containsKey(selectionKey));
            holder.selectedCheckbox.setClickable(true);
            holder.selectedCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedOnEntity(holder.selectedCheckbox, connection);
                }
            });
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCheckbox(holder.selectedCheckbox);
                    clickedOnEntity(holder.selectedCheckbox, connection);
                }
            });
            holder.disabledOverlay.setVisibility(View.GONE);
        }
    }

    private void toggleCheckbox(CheckBox checkBox) {
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * Reads the checkbox after it has already flipped: checked means add, unchecked means remove.
     * Entities without a contact method are ignored.
     */
    private void clickedOnEntity(CheckBox checkbox, SearchableEntity entity) {
        if (entity != null && entity.getContactMethod() != null) {
            String selectionKey = entity.getContactMethod().getHash();
            if (checkbox.isChecked()) {
                boolean validContactMethod = true;
                String contactMethodType = null;
                Uri contactUri = null;
                // Only CONTACTS entities are format-checked. Other types and unlisted method types
                // pass.
                if (entity.getType() == SearchableEntity.CONTACTS && entity.getContactMethod() != null) {
                    contactMethodType = entity.getContactMethod().getType();
                    if ("EmailContactMethod".equals(contactMethodType)) {
                        validContactMethod = TextUtils.isValidEmail(entity.getContactMethod().getValue());
                    } else if ("PhoneNumberContactMethod".equals(contactMethodType)) {
                        validContactMethod = TextUtils.isValidPhoneNumber(entity.getContactMethod().getValue());
                    }
                }
                if (validContactMethod) {
                    // The app-user dialog shows only for event containers, and the flag stored
                    // through AuthUtils keeps it from showing again.
                    if (entity.isAppUser() && !AuthUtils.get(activity).hasDialogFreeToInviteShown() && "event".equals(quarafenContainerType)) {
                        LayoutUtils.showSubscriptionDialog(activity,
                                R.drawable.header_subscription_quarafen_user,
                                R.string.dialog_quarafen_user_title,
                                activity.getString(R.string.dialog_quarafen_user_description) + " \uD83D\uDD25\uD83D\uDCAF\uD83D\uDE4C",
                                activity.getString(R.string.ok_got_it),
                                true,
                                null,
                                activity.getString(R.string.dialog_quarafen_user_button),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        SocialUtils.referFriendsViaSms(activity);
                                    }
                                });
                        AuthUtils.get(activity).setDialogFreeToInviteShown(true);
                    }
                    boolean successfulInsert;
                    // Kind CONTACTS for non-connection entities whose contact method has no user id; kind
                    // CONNECTIONS otherwise.
                    if (entity.getType() != SearchableEntity.CONNECTIONS && !TextUtils.safeNullCheck(entity.getContactMethod().getUserId())) {
                        // put returns the previous value, so the insert counts as new only when
                        // the hash was not selected yet; a repeated tick still replaces the stored
                        // value but redraws and posts nothing.
                        successfulInsert = entity.getContactMethod() != null && selectedContacts.put(selectionKey, new Triple<>(SearchableEntity.CONTACTS, entity.getExternalId(), entity.isAppUser())) == null;
                    } else {
                        successfulInsert = selectedContacts.put(selectionKey, new Triple<>(SearchableEntity.CONNECTIONS, entity.getExternalId(), entity.isAppUser())) == null;
                    }
                    if (successfulInsert) {
                        notifyDataSetChanged();
                        // Position in insertion order, posted 1-based; the third hash selected
                        // posts 3.
                        int selectionIndex = new ArrayList<>(selectedContacts.keySet()).indexOf(selectionKey);
                        EventBus.getDefault().post(new UpdateSelectedContactsCount(
                                selectedContacts.size(),
                                true,
                                selectionIndex + 1));
                        EventBus.getDefault().post(new ClearSearch());
                    }
                } else {
                    // An invalid email or phone undoes the tick, then opens a dialog naming the
                    // method type and pointing at the contact when its URI is known.
                    checkbox.setChecked(false);
                    if (TextUtils.safeNullCheck(entity.getContactUri())) { contactUri = Uri.parse(entity.getContactUri()); }
                    LayoutUtils.showContactMethodFormatDialog(activity, contactUri, contactMethodType);
                }
            } else {
                // The index is read before removing, since afterwards indexOf would return -1.
                int selectionIndex = new ArrayList<>(selectedContacts.keySet()).indexOf(selectionKey);
                if (selectedContacts.remove(selectionKey) != null) {
                    notifyDataSetChanged();
                    EventBus.getDefault().post(new UpdateSelectedContactsCount(
                            selectedContacts.size(),
                            false,
                            selectionIndex + 1));
                }
            }
        }
    }

    /**
     * A tap opens SelectPeopleDialog for this group's external id, passing the messageable-only
     * flag, the locked hashes and the live selection map.
     */
    private void bindDataForGroup(final SearchableEntity group, final ViewHolderForGroup holder) {
        holder.name.setText(group.getName());
        holder.subtitle.setText(group.getFormattedSubtitle());
        holder.avatar.configureGroup(group.getPhotoUrl());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPeopleDialog
                        .newInstance(group.getExternalId(), "group", onlySelectMessageable, alreadySelectedHashes, selectedContacts)
                        .show(activity.getSupportFragmentManager(),"selectPeopleDialog");
            }
        });
    }

    /**
     * A tap opens SelectPeopleDialog for this event's external id with the same flag, locked
     * hashes and live selection map as the group row.
     */
    private void bindDataForEvent(final SearchableEntity event, final ViewHolderForEvent holder) {
        holder.name.setText(event.getName());
        holder.subtitle.setText(event.getFormattedSubtitle());
        holder.flyer.setImageURI(event.getPhotoUrl());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPeopleDialog
                        .newInstance(event.getExternalId(), "event", onlySelectMessageable, alreadySelectedHashes, selectedContacts)
                        .show(activity.getSupportFragmentManager(),"selectPeopleDialog");
            }
        });
    }

    private void bindDataForSectionTitle(final String title, SearchableEntity.ViewHolder holder) {
        // name comes from the base holder, which is the only holder title rows get.
        holder.name.setText(title);
    }

    private void bindDataForLoadMore(final int entityType, SearchableEntity.ViewHolder holder) {
        // Only events (EVENTS) and friends (FRIENDS) react; other section types leave the tap without
        // effect. This only posts; the caps here are not changed.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (entityType) {
                    case SearchableEntity.EVENTS:
                        EventBus.getDefault().post(new IncreaseItemsMaxCount(SearchableEntity.EVENTS));
                        break;
                    case SearchableEntity.FRIENDS:
                        EventBus.getDefault().post(new IncreaseItemsMaxCount(SearchableEntity.FRIENDS));
                        break;
                }
            }
        });
    }

    /**
     * The button opens the app's permission settings; the permission row itself has no other
     * behavior.
     */
    private void bindDataForContactPermission(ViewHolderForContactPermission holder) {
        holder.enableContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionUtils.goToPermissionSettings(activity);
            }
        });
    }

    /**
     * Fills the group-layout holder with the launcher icon and empty-state text; its tap opens the
     * free-invites dialog.
     */
    private void bindDataForFriendEmpty(ViewHolderForGroup holder) {
        holder.avatar.configureEmpty();
        holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.mipmap.ic_launcher));
        holder.name.setText(R.string.friends_empty_title);
        holder.subtitle.setText(R.string.friends_empty_subtitle);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtils.showSubscriptionFreeInvitesDialog(activity);
            }
        });
    }

    private void bindDataForBulkImport(ViewHolderForGroup holder) {
        holder.avatar.configureGroup(null);
        holder.avatar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_download_white_24dp));
        holder.name.setText(R.string.bulk_import_title);
        holder.subtitle.setText(R.string.bulk_import_subtitle);
        // The whole row runs the constructor's listener, which is non-null whenever this row
        // exists because getBulkImportSize adds the section only then.
        holder.container.setOnClickListener(bulkImportListener);
    }

    /**
     * Adds the contact-layout views; name, subtitle, container and disabledOverlay come from the
     * base holder.
     */
    private static class ViewHolderForContact extends SearchableEntity.ViewHolder {
        View divider;
        FullAvatar avatar;
        ImageView quarafenLogo;
        TextView subtitle2;
        CheckBox selectedCheckbox;

        ViewHolderForContact(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            avatar = itemView.findViewById(R.id.avatar);
            quarafenLogo = itemView.findViewById(R.id.quarafen_logo);
            subtitle2 = itemView.findViewById(R.id.subtitle2);
            selectedCheckbox = itemView.findViewById(R.id.checkbox);
        }
    }
    /**
     * Adds the connection-layout views; it has no logo or second subtitle, unlike the contact
     * holder.
     */
    private static class ViewHolderForConnection extends SearchableEntity.ViewHolder {
        View divider;
        FullAvatar avatar;
        CheckBox selectedCheckbox;

        ViewHolderForConnection(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            avatar = itemView.findViewById(R.id.avatar);
            selectedCheckbox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Used for both the friend-empty and bulk import rows, which share the group layout.
     */
    private static class ViewHolderForGroup extends SearchableEntity.ViewHolder {
        FullAvatar avatar;

        ViewHolderForGroup(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
        }
    }

    /**
     * The flyer shows the event's photo URL.
     */
    private static class ViewHolderForEvent extends SearchableEntity.ViewHolder {
        SimpleDraweeView flyer;

        ViewHolderForEvent(View itemView) {
            super(itemView);
            flyer = itemView.findViewById(R.id.flyer);
        }
    }

    /**
     * Holds only the button that bindDataForContactPermission wires to the settings screen.
     */
    private static class ViewHolderForContactPermission extends SearchableEntity.ViewHolder {
        Button enableContactsButton;

        ViewHolderForContactPermission(View itemView) {
            super(itemView);
            enableContactsButton = itemView.findViewById(R.id.enable_contacts_button);
        }
    }
}
