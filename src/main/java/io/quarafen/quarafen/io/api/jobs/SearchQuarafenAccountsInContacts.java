/*
 * Reads phone numbers and e-mail addresses from the device's contacts, hashes each one and passes
 * the list of hashes to Api.searchUsers. onRun queries the contacts provider with
 * ContactListFragment.ContactsQuery's URI and projection. E-mails are trimmed and lowercased, and
 * phone numbers go through TextUtils.formatPhoneNumberForServer before hashing, so different
 * spellings of one address give the same hash. This job extends Job directly, declares no network
 * requirement and is cancelled without retry on any error.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.database.Cursor;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.ContactListFragment;

import org.json.JSONArray;

public class SearchQuarafenAccountsInContacts extends Job {


  public SearchQuarafenAccountsInContacts() {
    super(new Params(Priority.MID));
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    JSONArray hashes = new JSONArray();

    Cursor contacts = null;
    try {

      contacts = getApplicationContext().getContentResolver().query(
          ContactListFragment.ContactsQuery.CONTENT_URI,
          ContactListFragment.ContactsQuery.PROJECTION,
          "display_name<>'' AND in_visible_group=1 AND (mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2')",
          null,
          null);

      if (contacts != null) {
        // Moves the cursor to before the first row, so the while loop starts with row 0.
        contacts.moveToPosition(-1);

        String contact = "";
        while (contacts.moveToNext()) {
          // Column 6 holds the phone number or e-mail, column 5 its mime type
          contact = contacts.getString(6);

          if ("vnd.android.cursor.item/email_v2".equals(contacts.getString(5))) {
            // email
            String email = contact.trim().toLowerCase();
            hashes.put(TextUtils.hash(email));
          } else {
            String formattedNumber = TextUtils.formatPhoneNumberForServer(contact);

            hashes.put(TextUtils.hash(formattedNumber));
          }
        }

        // Runs only when the cursor is non-null. If no rows matched, it is called with an empty
        // array.
        Api.searchUsers(hashes, getApplicationContext());
      }
    } finally {
      if (contacts != null) {
        contacts.close();
      }
    }
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    // Do nothing
  }

  @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
      int maxRunCount) {
    // Any throwable ends the job at once, and onCancel does nothing afterwards.
    return RetryConstraint.CANCEL;
  }

}
