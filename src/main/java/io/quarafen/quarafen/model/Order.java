/*
 * Stores an order as a Realm object that links an int id to a RealmList of Ticket objects.
 */
package io.quarafen.quarafen.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Order extends RealmObject {

    private int id;
    private RealmList<Ticket> tickets;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RealmList<Ticket> getTickets() {
        return tickets;
    }

    public void setTickets(RealmList<Ticket> tickets) {
        this.tickets = tickets;
    }
}
