/*
 * Realm-persisted record of a shared event: its name, start and end times, host, flyer, venue,
 * timezone, media and comment counts, timestamps, and a free-form state string. Every field is
 * read and written only through plain getters and setters. The static finder is the only query,
 * and it hands back stored events newest start first.
 */
package io.quarafen.quarafen.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class SharedEvent extends RealmObject {

	private String id;
	private String name;
    private Date startsAt;
    private Date endsAt;
    private User host;
    private String customHostName;
    private Flyer flyer;
    private String timezone;
    private Location venue;
    private String customVenueName;
    private int mediaCount;
    private int commentsCount;
    private Date createdAt;
    private Date updatedAt;
	private String state;

	/**
	 * The constructor calls setState, so each instance built through it begins with state
	 * "initiated" until something overwrites it.
	 */
	public SharedEvent() {
		setState("initiated");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartsAt() {
		return startsAt;
	}

	public void setStartsAt(Date startsAt) {
		this.startsAt = startsAt;
	}

	public Date getEndsAt() {
		return endsAt;
	}

	public void setEndsAt(Date endsAt) {
		this.endsAt = endsAt;
	}

    public User getHost() {
        return host;
    }

    public void setHost(User host) {
        this.host = host;
    }

    public String getCustomHostName() {
        return customHostName;
    }

    public void setCustomHostName(String customHostName) {
        this.customHostName = customHostName;
    }

	public Flyer getFlyer() {
		return flyer;
	}

	public void setFlyer(Flyer flyer) {
		this.flyer = flyer;
	}

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

	public Location getVenue() {
		return venue;
	}

	public void setVenue(Location venue) {
		this.venue = venue;
	}

    public String getCustomVenueName() {
        return customVenueName;
    }

    public void setCustomVenueName(String customVenueName) {
        this.customVenueName = customVenueName;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/*
	 * Static methods
	 */

	public static RealmResults<SharedEvent> findAll(Realm realm) {
		if (realm == null || realm.isClosed()) return null;
		return realm.where(SharedEvent.class).findAllSorted("startsAt", Sort.DESCENDING);
	}
}
