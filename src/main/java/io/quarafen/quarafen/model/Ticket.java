/*
 * Realm-persisted ticket pairing an integer id with a TicketType and an integer count, all through
 * plain getters and setters. The three status strings are declared as constants, but no field in
 * this class stores a status.
 */
package io.quarafen.quarafen.model;

import io.realm.RealmObject;

public class Ticket extends RealmObject {

    public static String STATUS_ACTIVE = "active";
    public static String STATUS_INACTIVE = "inactive";
    public static String STATUS_REVOKED = "revoked";

    private int id; // The identifier of this ticket instance
    private TicketType ticketType;

    private int count;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TicketType getTicketType() {
        return ticketType;
    }

    public void setTicketType(TicketType ticketType) {
        this.ticketType = ticketType;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
