/*
 * onRun reads the phone data rows of contacts named Quarafen and compares each sanitized number
 * with the expected one; a match ends the job with no change. If rows exist but none match, the
 * number on the last row read is overwritten. If the query finds no rows or fails, a new raw
 * contact with name, number and photo is inserted as one batch. Failures are printed or ignored,
 * and the job never re-runs.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.ArrayList;

/**
 * Makes sure the contacts hold an entry named Quarafen with the number from quarafen_phone_number. It
 * fixes the number on an existing entry or inserts a new contact.
 */
public class AddQuarafenToContactsJob extends Job {

    public AddQuarafenToContactsJob() {
        super(new Params(Priority.LOW));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        boolean contactExists = false;
        // id ends up as the data row id of the matching row or of the last row read, or null when
        // no row was read.
        String id = null;
        Cursor c = null;

        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            // Query and loop for every phone number of the contact
            final String[] PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.Data.DATA1};
            // Matches phone-type data rows of contacts whose display name is Quarafen. LIKE without
            // wildcards compares the whole name.
            String selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Quarafen' AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE+"='"+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'";
            // A null cursor or a failing query leaves contactExists false and id null, which leads
            // to a new contact being inserted.
            c = getApplicationContext().getContentResolver().query(uri,PROJECTION,selection, null, null);

            if (c != null) {
                try {
                    // Position -1 is before the first row, so the first moveToNext lands on row 0.
                    c.moveToPosition(-1);

                    while (c.moveToNext()) {
                        id = String.valueOf(c.getLong(0));

                        // Sanitize phone number
                        String phone = TextUtils.sanitizePhoneNumber(c.getString(1));
                        // Only the stored number goes through sanitizePhoneNumber. The resource
                        // value is compared with equals as it is.
                        if(phone != null && phone.equals(getApplicationContext().getString(R.string.quarafen_phone_number))) {
                            contactExists = true;
                            break;
                        }
                    }
                }
                catch (Exception ignored) {}
            }
        }
        catch (Exception ignored) {}
        finally {
            if(c != null) {c.close();}
        }

        // A Quarafen row exists but none has the expected number, so its number is updated instead
        // of adding a second contact.
        if(!contactExists && TextUtils.safeNullCheck(id)) {
            // For example, if two Quarafen rows hold other numbers, only the one read last is
            // updated.
            updatePhoneNumber(id);
        }

        else if(!contactExists) {
            addContact();
        }
    }

    /**
     * Builds a four-step batch: raw contact, name, number and photo. The raw contact insert must
     * stay first, because each later insert uses a back reference to its index to get the new raw
     * contact's id.
     */
    private void addContact() {
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            // This is 0, the position the raw contact insert is about to take in the list.
            int rawContactInsertIndex = operationList.size();
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "accountType")
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "authAccount")
                    .build());

            // NAME
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Quarafen")
                    .build());

            // NUMBER
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, getApplicationContext().getString(R.string.quarafen_phone_number))
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Phone")
                    .build());

            // PHOTO
            Bitmap bit = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.quarafen_contact_logo);
            // The logo bitmap decoded above is turned into bytes for the photo row of the same raw
            // contact.
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, ImageUtils.toByteArray(bit))
                    .build());

            // applyBatch runs the inserts in list order. Any exception from it or from building
            // the operations is printed and dropped, so the job still ends normally.
            getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the number column of one Data row, chosen by the same _ID value the query read
     * into id.
     */
    private void updatePhoneNumber(String id) {
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data._ID + "=?", new String[]{id})
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, getApplicationContext().getString(R.string.quarafen_phone_number))
                    .build());

            // An exception here is printed and dropped, and the contact keeps its old number.
            getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A run that throws is cancelled, not tried again.
        return RetryConstraint.CANCEL;
    }
}
