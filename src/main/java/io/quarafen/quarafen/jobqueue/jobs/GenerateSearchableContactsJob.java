package io.quarafen.quarafen.jobqueue.jobs;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.events.SearchableContactsHaveBeenGenerated;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.ContactListFragment;
import io.realm.Realm;
import io.realm.RealmList;

import org.greenrobot.eventbus.EventBus;

/**
 * Populate the searchable_entity table from contacts and contacts' contact methods
 */
public class GenerateSearchableContactsJob extends Job {
    private boolean phoneOnly;

    public GenerateSearchableContactsJob(boolean phoneOnly) {
        super(new Params(Priority.MID));
        this.phoneOnly = phoneOnly;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Cursor cursor = null;

        try {
            // Fetch the contacts from Android content provider
            cursor = getApplicationContext().getContentResolver()
                    .query(ContactListFragment.ContactsQuery.CONTENT_URI, ContactListFragment.ContactsQuery.PROJECTION,
                            phoneOnly ?
                                    "display_name<>'' AND in_visible_group=1 AND mimetype='vnd.android.cursor.item/phone_v2'" :
                                    "display_name<>'' AND in_visible_group=1 AND (mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2')",
                            null, null);

            if (cursor != null) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();

                // Clean local contacts table
                SearchableEntity.deleteAllContacts(realm);

                try {
                    // Rewinds to before the first row so moveToNext starts at row 0.
                    cursor.moveToPosition(-1);

                    // For each contact
                    while (cursor.moveToNext()) {
                        // Create a Contact object (type CONTACTS is a contact)
                        SearchableEntity contact = realm.createObject(SearchableEntity.class, String.valueOf(cursor.getLong(ContactListFragment.ContactsQuery.ID)));
                        contact.setType(SearchableEntity.CONTACTS);

                        // Populate user's basic details
                        String contactFullName = cursor.getString(ContactListFragment.ContactsQuery.DISPLAY_NAME);
                        contact.setName(contactFullName);

                        // Lets extract the firstname and lastname
                        // We use a regex to split string by space
                        String[] contactNameArray = contactFullName.trim().split(" ", 2);
                        if (contactNameArray.length > 0) {
                            // The first element should be the firstname
                            contact.setFirstname(contactNameArray[0]);
                        }

                        if (contactNameArray.length > 1) {
                            // If the name was split in 2 sections, then
                            // the second element must be the lastname
                            contact.setLastname(contactNameArray[1]);
                        }

                        contact.setPhotoUrl(cursor.getString(ContactListFragment.ContactsQuery.PHOTO_THUMBNAIL_DATA));
                        contact.setContactId(cursor.getLong(ContactListFragment.ContactsQuery.CONTACT_ID));
                        contact.setContactUri(ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactListFragment.ContactsQuery.ID),
                                cursor.getString(ContactListFragment.ContactsQuery.LOOKUP_KEY)).toString());

                        // Raw value of the contact method
                        String value = cursor.getString(ContactListFragment.ContactsQuery.DATA_VALUE);
                        String type;
                        String formattedValue;

                        // Discover type of contact method
                        String mimeType = cursor.getString(ContactListFragment.ContactsQuery.DATA_TYPE);

                        // If MIMETYPE is Phone, value is a PhoneNumber
                        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                            type = "PhoneNumberContactMethod";
                            // A valid number is stored in server form. An invalid one keeps the
                            // raw text for display and a sanitized form for the hash.
                            if (TextUtils.isValidPhoneNumber(value)) {
                                // Let's format the phone number, because local
                                // contact methods as stored as user has typed it
                                contact.setMessageable(true);
                                value = TextUtils.formatPhoneNumberForServer(value);
                                formattedValue = TextUtils.formatServerPhoneNumber(value);
                            } else {
                                // We still save the value to match the corresponding ContactMethod object
                                contact.setMessageable(false);
                                formattedValue = value;
                                value = TextUtils.sanitizePhoneNumber(value);
                            }
                        } else {
                            // Assume contact method type is email otherwise
                            type = "EmailContactMethod";
                            formattedValue = value;
                            value = value.trim().toLowerCase();

                            contact.setMessageable(false);
                        }

                        // A ContactMethod is keyed by the hash of the normalized value. Contacts
                        // sharing a value share one object, and the last row read sets its label.
                        String hash = TextUtils.hash(value);
                        ContactMethod contactMethod = ContactMethod.findByHash(hash, realm);
                        if (contactMethod == null) {
                            contactMethod = realm.createObject(ContactMethod.class, hash);
                        }

                        contactMethod.setType(type);
                        contactMethod.setValue(value);
                        // Country code is always "US", whatever the number.
                        contactMethod.setCountryCode("US");

                        // Add the label for this contact method
                        int contactMethodType = cursor.getInt(ContactListFragment.ContactsQuery.DATA_LABEL);
                        if ("EmailContactMethod".equals(type)) {
                            // Email type codes differ from phone ones, so they are mapped onto
                            // the phone codes below.
                            contactMethodType = ContactMethod.phoneTypeOfEmailType(contactMethodType);
                        }
                        String contactMethodLabel = cursor.getString(ContactListFragment.ContactsQuery.DATA_CUSTOM_LABEL);

                        switch (contactMethodType) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                contactMethod.setLabel("Home");
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                contactMethod.setLabel("Mobile");
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                contactMethod.setLabel("Work");
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                // A custom label comes from column DATA_CUSTOM_LABEL and may be null.
                                contactMethod.setLabel(contactMethodLabel);
                                break;
                            default:
                                contactMethod.setLabel("Other");
                        }

                        contact.setContactMethod(contactMethod);
                        // The app-user flag comes from the stored ContactMethod, as left by
                        // earlier writes to it.
                        contact.setAppUser(contactMethod.isAppUser());
                        contact.setContactMethodTypeBis(contactMethod.getType());
                        contact.setFormattedSubtitle(formattedValue);
                        
                        // Add keywords
                        contact.setKeywords(new RealmList<RealmString>());
                        RealmString contactMethodRealmStringKeyword = realm.createObject(RealmString.class);
                        contactMethodRealmStringKeyword.setValue(value);
                        contact.getKeywords().add(contactMethodRealmStringKeyword);
                    }
                    realm.commitTransaction();
                } catch (Exception e) {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                } finally {
                    realm.close();
                }
            }
        } catch (Exception e) {
            // The stored contacts stay as they were; the event still tells listeners the run ended
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closed on every path, including when the query or the Realm work throws.
                cursor.close();
            }
        }

        EventBus.getDefault().post(new SearchableContactsHaveBeenGenerated());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
