/*
 * Keeps free-form key and value pairs tied to an event as Realm rows and flattens all rows of one
 * event into a single JSON object.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPartnerData extends RealmObject {
    private String eventId;
    private String key;
    private String value;

    public EventPartnerData() {
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static JSONObject toJSONForEvent(String eventId, Realm realm) throws JSONException {
        if(realm == null || realm.isClosed() || !TextUtils.safeNullCheck(eventId))
            return null;

        RealmResults<EventPartnerData> eventPartnerDatas = realm.where(EventPartnerData.class).equalTo("eventId", eventId).findAll();

        // No rows gives null rather than an empty object. Rows whose key or value fails
        // safeNullCheck are skipped, so an event with only such rows yields an empty object. When
        // two rows share a key, the one iterated later overwrites the earlier.
        if(eventPartnerDatas.size() == 0)
            return null;

        JSONObject eventPartnerDataJSON = new JSONObject();
        for(EventPartnerData eventPartnerData : eventPartnerDatas)
            if(TextUtils.safeNullCheck(eventPartnerData.getKey()) && TextUtils.safeNullCheck(eventPartnerData.getValue()))
                eventPartnerDataJSON.put(eventPartnerData.getKey(), eventPartnerData.getValue());

        return eventPartnerDataJSON;
    }
}
