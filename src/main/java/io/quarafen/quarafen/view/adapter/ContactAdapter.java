/*
 * Shows device contacts from a Cursor as selectable rows, one per email or phone entry, for adding
 * people to an event or group named by quarafenContainerId and quarafenContainerType. Consecutive
 * rows of the same contact are grouped by showing the name and avatar only on the first. Each bind
 * checks Realm for an existing invitation or group membership, which locks the row as already
 * added. It also consults quarafenAccountsMap, keyed by the hashed contact value, to show a linked
 * verified account. Checking a row validates the value, reports it to onContactSelectedListener
 * and records its id in selectedContacts.
 */
package io.quarafen.quarafen.view.adapter;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Contact;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.fragment.ContactListFragment;
import io.realm.Realm;
import io.realm.RealmModel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shows contact list.
 */
public class ContactAdapter extends CursorRecyclerAdapter<ContactAdapter.ViewHolder> {

  private ContactListFragment.OnContactsInteractionListener onContactSelectedListener;
  private String quarafenContainerId;
  private String quarafenContainerType;
  private FragmentActivity activity;
  /**
   * Holds the contact ids (cursor column ID) the user has checked. They are kept here so checkbox
   * state survives row recycling.
   */
  private Set<String> selectedContacts = new HashSet<>();
  /**
   * Maps the hash of a formatted contact value to a user id. While null, group membership checks
   * and account badges are skipped.
   */
  private Map<String, String> quarafenAccountsMap;

  /**
   * Triggers a full rebind so visible rows pick up account info and group membership.
   */
  public void setQuarafenAccountsMap(Map<String, String> quarafenAccountsMap) {
    this.quarafenAccountsMap = quarafenAccountsMap;
    notifyDataSetChanged();
  }

  public ContactAdapter(FragmentActivity activity,
                        String quarafenContainerId,
                        String quarafenContainerType,
                        Cursor c,
                        ContactListFragment.OnContactsInteractionListener onContactSelectedListener) {
    super(c);
    this.activity = activity;
    this.quarafenContainerId = quarafenContainerId;
    this.quarafenContainerType = quarafenContainerType;
    this.onContactSelectedListener = onContactSelectedListener;
    this.hasHeader = true;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.listview_item_contact, parent, false);
    // Detach the inflated view if it is still attached to a parent
    if(view.getParent() != null) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
    // A null cursor draws the row as the section header with the contact content hidden. The else
    // branch restores both views for recycled holders.
    if (cursor == null) {
      holder.container.setVisibility(View.GONE);
      holder.header.setVisibility(View.VISIBLE);
      return;
    } else {
      holder.container.setVisibility(View.VISIBLE);
      holder.header.setVisibility(View.GONE);
    }

    final boolean showName, isFirstRow;
    final long groupKey = cursor.getLong(ContactListFragment.ContactsQuery.CONTACT_ID);
    // Looks one row back to see whether the contact changed, then moveToNext restores the cursor
    // so the reads below use the current row. Example: rows with contact ids 7, 7, 9 give row 0 a
    // name without a divider, row 1 no name, and row 2 a name with a divider.
    if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
      showName = (groupKey != cursor.getLong(ContactListFragment.ContactsQuery.CONTACT_ID));
      isFirstRow = false;
      cursor.moveToNext();
    } else {
      showName = true;
      isFirstRow = true;
    }

    // The contact id is read from the ID column, while grouping above uses CONTACT_ID.
    final Contact contact = new Contact()
        .setId(String.valueOf(cursor.getLong(ContactListFragment.ContactsQuery.ID)))
        .setDisplayName(cursor.getString(ContactListFragment.ContactsQuery.DISPLAY_NAME))
        .setPhotoUri(cursor.getString(ContactListFragment.ContactsQuery.PHOTO_THUMBNAIL_DATA))
        .setDataValue(cursor.getString(ContactListFragment.ContactsQuery.DATA_VALUE));

    int dataType = cursor.getInt(ContactListFragment.ContactsQuery.DATA_LABEL);
    String customLabel = cursor.getString(ContactListFragment.ContactsQuery.DATA_CUSTOM_LABEL);
    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(ContactListFragment.ContactsQuery.DATA_TYPE))) {
      contact.setDataType("EmailContactMethod");
      // Email type codes differ from phone ones, so they are mapped onto the phone codes below.
      dataType = ContactMethod.phoneTypeOfEmailType(dataType);
    } else {
      contact.setDataType("PhoneNumberContactMethod");
    }

    // One switch labels both kinds. TYPE_OTHER and any unlisted code become "Other", and a custom
    // label is used as stored, which may be null.
    switch (dataType) {
      case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
        contact.setDataLabel(customLabel);
        break;
      case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
        contact.setDataLabel("Home");
        break;
      case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
      case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
        contact.setDataLabel("Work");
        break;
      case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
        contact.setDataLabel("Mobile");
        break;
      case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
      default:
        contact.setDataLabel("Other");
        break;
    }

    holder.dataValue.setText(contact.getDataValue());
    holder.dataLabel.setText(contact.getDataLabel());

    if (showName) {
      holder.name.setText(contact.getDisplayName());
      holder.name.setVisibility(View.VISIBLE);
      holder.avatar.configureUser(contact.getDisplayName(), false, contact.getPhotoUri());
      holder.avatar.setVisibility(View.VISIBLE);
      holder.divider.setVisibility(isFirstRow ? View.GONE : View.VISIBLE);
    } else {
      holder.name.setVisibility(View.GONE);
      holder.avatar.setVisibility(View.GONE);
      holder.divider.setVisibility(View.GONE);
    }

    // Used only to open the format dialog when a checked value fails validation.
    final Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactListFragment.ContactsQuery.ID), cursor.getString(ContactListFragment.ContactsQuery.LOOKUP_KEY));

    // Check if the contact is already in the quarafen container (event or group)
    RealmModel existingEntry = null;
    // The same hash keys both invitation lookups and quarafenAccountsMap.
    String hashedDataValue = TextUtils.hash(contact.getFormattedDataValue());
    if (quarafenContainerId != null) {
      // The Realm is opened and closed within this bind. After the close, existingEntry is only
      // tested for null and never read.
      Realm realm = Realm.getDefaultInstance();
      if ("event".equals(quarafenContainerType)) {
        // Example: container "e1" and hashed value "h" give "e1_h". Only invitations not marked
        // toDelete or draftToDelete count as existing.
        String customUniqueId = quarafenContainerId + "_" + hashedDataValue;
        existingEntry = realm.where(Invitation.class)
            .equalTo("customUniqueId", customUniqueId)
            .equalTo("toDelete", false)
            .equalTo("draftToDelete", false)
            .findFirst();

      } else if ("group".equals(quarafenContainerType)) {
        // Membership can be checked only for values linked to an account, since members are looked
        // up by user id. Setting the user id on the contact here means a later selection carries
        // it.
        if (quarafenAccountsMap != null) {
          // check if the value exists
          String userId = quarafenAccountsMap.get(hashedDataValue);
          if (TextUtils.safeNullCheck(userId)) {
            contact.setUserId(userId);
            ChatGroup group = ChatGroup.findById(quarafenContainerId, realm);
            if (group != null) {
              existingEntry = group.findMemberByUserId(userId, realm);
            }
          }
        }
      }
      realm.close();
    }

    // A row already in the container is shown checked and not clickable under an overlay, whatever
    // selectedContacts holds.
    if (existingEntry != null) {
      holder.selectedCheckbox.setChecked(true);
      holder.selectedCheckbox.setClickable(false);
      holder.container.setClickable(false);
      holder.disabledOverlay.setVisibility(View.VISIBLE);
    } else {
      // The checked state is restored from selectedContacts because holders are recycled.
      // setOnClickListener on the container below also makes it clickable again when a previously
      // locked row is rebound here.
      holder.selectedCheckbox.setChecked(selectedContacts.contains(contact.getId()));
      holder.selectedCheckbox.setClickable(true);
      // A CheckBox flips its own state before this listener runs, so clickedOnContact sees the new
      // state. The container path flips it through toggleCheckbox first for the same reason.
      holder.selectedCheckbox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          clickedOnContact(holder.selectedCheckbox, contact, contactUri);
        }
      });
      holder.container.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toggleCheckbox(holder.selectedCheckbox);
          clickedOnContact(holder.selectedCheckbox, contact, contactUri);
        }
      });
      holder.disabledOverlay.setVisibility(View.GONE);
    }

    // Each branch sets the avatar state and both the account and type views, so a recycled row
    // never keeps another contact's badge. The account shows only for a user found in Realm who is
    // both verified and an app user.
    if (quarafenAccountsMap != null && quarafenAccountsMap.containsKey(hashedDataValue)) {
      String userId = quarafenAccountsMap.get(hashedDataValue);
      Realm realm = Realm.getDefaultInstance();
      User user = User.findById(userId, realm);

      if (user != null && user.isVerified() && user.isAppUser()) {
        // This is set during bind, but the listener still sees it, because the click handlers
        // capture this same Contact object.
        contact.setVerified(true);
        holder.quarafenUsername.setText(user.getFullname());
        holder.avatar.setActive(true);
        holder.quarafenAccount.setVisibility(View.VISIBLE);
        holder.typeHolder.setVisibility(View.GONE);
      } else {
        contact.setVerified(false);
        holder.avatar.setActive(false);
        holder.quarafenAccount.setVisibility(View.GONE);
        holder.typeHolder.setVisibility(View.VISIBLE);
      }
      realm.close();
    } else {
      contact.setVerified(false);
      holder.avatar.setActive(false);
      holder.quarafenAccount.setVisibility(View.GONE);
      holder.typeHolder.setVisibility(View.VISIBLE);
    }
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    View container;
    View header;
    View disabledOverlay;
    View typeHolder;

    FullAvatar avatar;
    TextView name;
    View quarafenAccount;
    TextView quarafenUsername;

    TextView dataValue;
    TextView dataLabel;

    View divider;
    CheckBox selectedCheckbox;

    public ViewHolder(View view) {
      super(view);
      container = view.findViewById(R.id.container);
      header = view.findViewById(R.id.section_header);
      disabledOverlay = view.findViewById(R.id.disabled_overlay);
      typeHolder = view.findViewById(R.id.data_type);

      divider = view.findViewById(R.id.divider);
      quarafenAccount = view.findViewById(R.id.quarafen_account);
      avatar = view.findViewById(R.id.avatar);
      name = view.findViewById(R.id.name);
      dataValue = view.findViewById(R.id.data_value);
      dataLabel = view.findViewById(R.id.data_label);
      quarafenUsername = view.findViewById(R.id.quarafen_username);
      selectedCheckbox = view.findViewById(R.id.checkbox);
    }
  }

  /**
   * Returns the checkbox state after flipping it.
   */
  private boolean toggleCheckbox(CheckBox checkbox) {
    checkbox.setChecked(!checkbox.isChecked());
    return checkbox.isChecked();
  }

  private void clickedOnContact(CheckBox checkbox, final Contact contact, final Uri contactUri) {
    // Invalid values are unchecked again and routed to a dialog for editing the contact, so they
    // never enter selectedContacts or reach the listener.
    if (checkbox.isChecked()) {
      boolean valid = false;

      if ("EmailContactMethod".equals(contact.getDataType())
          && TextUtils.isValidEmail(contact.getDataValue())) {
        valid = true;
      } else if ("PhoneNumberContactMethod".equals(contact.getDataType())
          && TextUtils.isValidPhoneNumber(contact.getDataValue())) {
        valid = true;
      }

      if (!valid) {
        checkbox.setChecked(false);
        LayoutUtils.showContactMethodFormatDialog(activity, contactUri, contact.getDataType());
      } else {
        // The display name is split only before reporting a valid selection.
        contact.splitDisplayName();
        onContactSelectedListener.onContactSelected(contact);
        selectedContacts.add(contact.getId());
      }
    } else {
      // A deselection reports and forgets the id whether or not it had been recorded.
      onContactSelectedListener.onContactDeselected(contact.getId());
      selectedContacts.remove(contact.getId());
    }
  }
}
