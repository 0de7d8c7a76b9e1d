/*
 * Turns every locally stored imported contact into a hidden, messageable search entity with a
 * hashed contact method, asks the server which of those hashes match accounts, and broadcasts the
 * result. onRun works in two Realm phases around one network call: the first transaction writes
 * the entities and contact methods, the server response is parsed, and a second pass re-reads the
 * entities by id to build a map keyed by contact-method hash. Jobs in the "import-bulk-contacts"
 * group run one at a time, and the job is cancelled if the network is not available within 7000
 * ms.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.SomeContactsHaveBeenSelected;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.utils.Triple;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportBulkContacts extends BaseApiJob {

    public ImportBulkContacts() {
        super(new Params(Priority.HIGH)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("import-bulk-contacts"));
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Importing bulk contacts...");
        // Holds the hash of each contact's value in loop order and becomes the body of the search
        // request; two contacts with the same value put the same hash in twice.
        JSONArray contactMethodHashes = new JSONArray();
        // External ids of the created entities, kept so the second pass can find them again after
        // the first transaction is committed.
        List<String> searchableEntityIds = new ArrayList<>();

        // Get the whole list of imported contacts
        Realm realm = Realm.getDefaultInstance();
        // Overwritten on every iteration, so after the loop it holds the type of the last contact
        // processed, or null when there are none; it is passed on in the result event.
        String importedContactMethodType = null;
        try {
            realm.beginTransaction();

            RealmResults<ImportedContact> importedContacts = ImportedContact.findAll(realm);
            for (ImportedContact importedContact : importedContacts) {
                // Create temporary entities
                SearchableEntity entity = realm.createObject(SearchableEntity.class, importedContact.getId());
                entity.setType(SearchableEntity.CONTACTS);

                // Names are set only when at least one part passes the check; a missing part
                // becomes an empty string and trim drops the stray space, so first "Ana" with last
                // null gives the name "Ana".
                if (TextUtils.safeNullCheck(importedContact.getFirstname()) || TextUtils.safeNullCheck(importedContact.getLastname())) {
                    entity.setName(((importedContact.getFirstname() != null ? importedContact.getFirstname() : "") + " " + (importedContact.getLastname() != null ? importedContact.getLastname() : "")).trim());
                    entity.setFirstname(importedContact.getFirstname());
                    entity.setLastname(importedContact.getLastname());
                }

                entity.setMessageable(true);

                // Set contact methods
                String contactMethodHash = TextUtils.hash(importedContact.getValue());
                contactMethodHashes.put(contactMethodHash);
                searchableEntityIds.add(entity.getExternalId());
                ContactMethod contactMethod = ContactMethod.findByHash(contactMethodHash, realm);
                if (contactMethod == null)
                    contactMethod = realm.createObject(ContactMethod.class, contactMethodHash);
                importedContactMethodType = importedContact.getType();
                contactMethod.setType(importedContact.getType());
                contactMethod.setValue(importedContact.getValue());
                contactMethod.setCountryCode("US"); //TODO Update country
                contactMethod.setLabel("Mobile"); //TODO Update label
                entity.setContactMethod(contactMethod);
                entity.setContactMethodTypeBis(contactMethod.getType());
                entity.setHidden(true);
            }
            // Committing before the network call makes these rows readable in the second pass; if
            // the loop throws, the finally block cancels the open transaction and nothing from
            // this pass is kept.
            realm.commitTransaction();

            // Get the contact methods that correspond to a Quarafen user
            Context context = getApplicationContext();
            // useClientToken is true exactly when the user is signed out. This job does not require
            // authentication.
            boolean useClientToken = !AuthUtils.get(context).isAuthenticated();
            String url = Api.CONTACT_METHODS_URL + "/search";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hashes", contactMethodHashes);
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonObject.toString());
            Response response = Api.post(url, body, true, useClientToken, context);
            try {
                if (response.isSuccessful()) {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    JSONParser.parseQuarafenAccounts(jsonResponse);

                    realm.beginTransaction();
                    // Maps hash to (CONTACTS, external id, app-user flag); because the key is the
                    // hash, contacts sharing a value collapse into one entry and the last one
                    // wins.
                    Map<String, Triple<Integer, String, Boolean>> triples = new HashMap<>();
                    for (String id : searchableEntityIds) {
                        SearchableEntity entity = SearchableEntity.findById(id, realm);
                        if (entity != null && entity.getContactMethod() != null)
                            triples.put(entity.getContactMethod().getHash(), new Triple<>(SearchableEntity.CONTACTS, entity.getExternalId(), entity.isAppUser()));
                    }
                    realm.commitTransaction();

                    EventBus.getDefault().post(new SomeContactsHaveBeenSelected(triples, importedContactMethodType));
                } else {
                    // A failed status is raised here, after the first commit, so the entities and
                    // contact methods created above stay in Realm.
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
        } finally {
            // Cancels whichever transaction an exception left open, then closes this thread's
            // Realm instance on every path.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Failures are only logged; no event is posted, so subscribers of
        // SomeContactsHaveBeenSelected hear nothing when the job is cancelled.
        ApiException e = buildException(cancelReason, throwable);
        if (e != null)
            Log.e("Quarafen - API", "Error when importing bulk contacts", e);
    }
}
