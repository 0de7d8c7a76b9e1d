/*
 * Reads the bundled emoji.json asset as one string, parses it as a JSON array and upserts one
 * Emoji row per entry into the default Realm inside a single transaction. Each entry's hex code
 * point sequence is turned into a string, and its category and sort order are copied onto the row.
 * A failed asset read or bad JSON is printed and swallowed inside onRun. Any throwable that does
 * escape cancels the job instead of retrying it.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Emoji;
import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateEmojisJob extends Job {

    public CreateEmojisJob() {
        // The fixed single-instance key means the queue does not hold two of these jobs waiting at
        // once.
        super(new Params(Priority.LOW).singleInstanceBy("create-emojis"));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.d("Quarafen - Emoji", ">>> Creating emojis from JSON file...");
        String json;
        try {
            InputStream is = getApplicationContext().getAssets().open("emoji.json");

            int size = is.available();
            byte[] buffer = new byte[size];

            // noinspection ResultOfMethodCallIgnored
            is.read(buffer);

            is.close();

            // The whole asset is held in memory and decoded as UTF-8 before any parsing starts.
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            // Returning normally on a read failure leaves the database untouched and does not
            // trigger retry or cancel handling.
            return;
        }

        try {
            JSONArray emojiArray = new JSONArray(json);
            Log.i("Quarafen - Emoji", ">>> Found " + emojiArray.length() + " emojis!");

            Realm realm = Realm.getDefaultInstance();

            // All entries share this one transaction, so the commit below writes every entry or
            // the cancel writes none.
            realm.beginTransaction();

            try {

                if (emojiArray.length() > 0) {
                    for (int i = 0; i < emojiArray.length(); i++) {
                        JSONObject emojiJSON = emojiArray.getJSONObject(i);

                        String key = emojiJSON.getString("short_name");
                        String value = emojiJSON.getString("unified");
                        // getJSONArray throws JSONException when "variations" is absent, which
                        // rolls back the entire import, not just that entry.
                        JSONArray variations = emojiJSON.getJSONArray("variations");
                        if (variations.length() > 0) {
                            // Example: unified "2764" with variations ["2764-FE0F"] stores
                            // "2764-FE0F".
                            value = variations.getString(0); // Use first variation
                        }

                        // Reusing the row found by key makes a rerun update existing emojis
                        // instead of creating duplicates.
                        Emoji emoji = Emoji.findByKey(key, realm);
                        if (emoji == null) {
                            emoji = realm.createObject(Emoji.class, key);
                        }

                        try {
                            // Parse values like 2764-FE0F unicode characters tuple
                            String[] hexValues = value.split("-");
                            StringBuilder symbolStringBuilder = new StringBuilder();
                            // Convert each element and append to symbol string
                            for (String hexValue : hexValues) {
                                // Example: "2764-FE0F" splits into 0x2764 and 0xFE0F, appending
                                // two chars; a code point above 0xFFFF appends a surrogate pair.
                                symbolStringBuilder.append(Character.toChars(Integer.parseInt(hexValue, 16)));
                            }

                            emoji.setValue(symbolStringBuilder.toString());
                        } catch (Exception ex) {
                            // The entry is not skipped: the row keeps whatever value it had, while
                            // category and sort order are still written.
                            Log.e("Quarafen - Emoji", "Could not parse emoji value: " + value);
                        }

                        emoji.setCategory(emojiJSON.getString("category"));
                        emoji.setSortOrder(emojiJSON.getInt("sort_order"));
                    }
                }

                realm.commitTransaction();

            } catch (Exception e) {
                realm.cancelTransaction();
                // Both branches roll back first; a JSONException then reaches the outer catch, and
                // any other exception is only printed.
                if (e instanceof JSONException) {
                    throw e;
                } else {
                    e.printStackTrace();
                }
            } finally {
                // The Realm instance is closed on commit, rollback and rethrow alike.
                realm.close();
            }
        } catch (JSONException e) {
            // Invalid JSON content
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        if (throwable != null) {
            Log.e("Quarafen - Emojis", "Error when parsing list of emojis from JSON file", throwable);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No throwable is ever retried; onCancel logs it.
        return RetryConstraint.CANCEL;
    }
}
