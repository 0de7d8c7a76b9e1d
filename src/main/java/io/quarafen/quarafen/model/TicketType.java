package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of ticket for a container (an event), stored in Realm: "adult" or "child", with its
 * price. A type with an archivedAt date is no longer offered.
 */
public class TicketType extends RealmObject {

    @PrimaryKey
    private String id;
    /**
     * Named like the server key because the queries filter on "container_id".
     */
    private String container_id;
    private String containerType;
    private String label;
    private String description;
    private double price;
    /**
     * 1 adult, 2 child; only set on types created on this device (see setType).
     */
    private int type;
    private Date insertedAt;
    private Date updatedAt;
    private Date archivedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContainerId(String containerId) {
        this.container_id = containerId;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Types made on this device only get a type number; 1 and 2 also set the label ("adult" and
     * "child") that the queries, the guest list and the server go by.
     */
    public void setType(int type) {
        this.type = type;
        if (type == 1) {
            this.label = "adult";
        } else if (type == 2) {
            this.label = "child";
        }
    }

    public void setInsertedAt(Date insertedAt) {
        this.insertedAt = insertedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getArchivedAt() {
        return archivedAt;
    }

    public void setArchivedAt(Date archivedAt) {
        this.archivedAt = archivedAt;
    }

    /**
     * Returns null when a guard fails. Otherwise every ticket type of the container, archived
     * ones included.
     */
    public static RealmResults<TicketType> findAllByContainerId(String containerId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(containerId)) return null;

        return realm.where(TicketType.class)
                .equalTo("container_id", containerId)
                .findAll();
    }

    /**
     * The container's ticket type with this label ("adult" or "child"), archived or not, or null.
     */
    public static TicketType findHasTicketByType(String containerId, String label, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(containerId)) return null;

        return realm.where(TicketType.class)
                .equalTo("container_id", containerId)
                .equalTo("label", label)
                .findFirst();
    }

    /**
     * A child ticket type of the container that is not archived, or null when there is none.
     */
    public static TicketType findChildCountArchivedIsNull(String containerId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(containerId)) return null;

        return realm.where(TicketType.class)
                .equalTo("container_id", containerId)
                .equalTo("label", "child")
                .isNull("archivedAt")
                .findFirst();
    }

    /**
     * The event's ticket types as sent in ticket_types_attributes: id, label, price and the
     * archive date (JSON null while offered). Returns null when a guard fails.
     */
    public static JSONArray toJSONArrayForEvent(String eventId, Realm realm) throws JSONException {
        RealmResults<TicketType> ticketTypes = findAllByContainerId(eventId, realm);
        if (ticketTypes == null) return null;

        JSONArray array = new JSONArray();
        for (TicketType ticketType : ticketTypes) {
            JSONObject json = new JSONObject();
            json.put("id", ticketType.getId());
            json.put("label", ticketType.getLabel());
            json.put("price", ticketType.getPrice());
            json.put("archived_at", ticketType.getArchivedAt() != null ?
                    DateUtils.formatDateForServer(ticketType.getArchivedAt()) : JSONObject.NULL);
            array.put(json);
        }
        return array;
    }
}
