/*
 * Accessors for a stored order: an int id and a RealmList that links the order to its Ticket
 * objects.
 */
package io.realm;

import io.quarafen.quarafen.model.Ticket;

public interface OrderRealmProxyInterface {
	public int realmGet$id();
	public void realmSet$id(int value);
	public RealmList<Ticket> realmGet$tickets();
	public void realmSet$tickets(RealmList<Ticket> value);
}
