/*
 * Accessors for a stored notification record. Every field is a string except the boolean read flag
 * and the createdAt and updatedAt Dates. The strings cover the target and the actor, a reply
 * contact method and hash, an object type and content, a message and a verb, and eventId ties the
 * record to an event.
 */
package io.realm;

import java.util.Date;

public interface NotifRealmProxyInterface {
	public String realmGet$id();
	public void realmSet$id(String value);
	public String realmGet$eventId();
	public void realmSet$eventId(String value);
	public String realmGet$targetType();
	public void realmSet$targetType(String value);
	public String realmGet$targetName();
	public void realmSet$targetName(String value);
	public String realmGet$targetImageUrl();
	public void realmSet$targetImageUrl(String value);
	public String realmGet$targetId();
	public void realmSet$targetId(String value);
	public String realmGet$actorId();
	public void realmSet$actorId(String value);
	public String realmGet$actorName();
	public void realmSet$actorName(String value);
	public String realmGet$actorType();
	public void realmSet$actorType(String value);
	public String realmGet$actorAvatarUrl();
	public void realmSet$actorAvatarUrl(String value);
	public String realmGet$replyContactMethod();
	public void realmSet$replyContactMethod(String value);
	/**
	 * replyContactHash is stored as an opaque string alongside replyContactMethod; the accessors
	 * neither compute nor check it.
	 */
	public String realmGet$replyContactHash();
	public void realmSet$replyContactHash(String value);
	public String realmGet$objectType();
	public void realmSet$objectType(String value);
	public String realmGet$objectContent();
	public void realmSet$objectContent(String value);
	public String realmGet$message();
	public void realmSet$message(String value);
	public String realmGet$verb();
	public void realmSet$verb(String value);
	/**
	 * read is a primitive boolean, so a notification reads as unread until it is set to true.
	 */
	public boolean realmGet$read();
	public void realmSet$read(boolean value);
	public Date realmGet$createdAt();
	public void realmSet$createdAt(Date value);
	public Date realmGet$updatedAt();
	public void realmSet$updatedAt(Date value);
}
