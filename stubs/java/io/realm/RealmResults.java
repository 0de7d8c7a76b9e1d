// In-memory stand-in for Realm Java 2.x: the live result of a query.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** The query runs again on the first access after any change to the store. */
public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final Predicate<Object> matcher;
    private final Comparator<Object> order;
    private List<E> rows;
    private int version;
    private final List<Object> listeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query, Predicate<Object> matcher, Comparator<Object> order) {
        this.realm = realm;
        this.query = query;
        this.matcher = matcher;
        this.order = order;
    }

    private List<E> rows() {
        int now = Realm.version;
        if (rows == null || version != now) {
            version = now;
            rows = query.evaluate(matcher, order);
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** As Realm's for-each over live results: the rows that matched when the loop began, though the loop's changes take some out. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(rows()).iterator();
    }

    public E first() {
        return rows().get(0);
    }

    public E last() {
        List<E> rows = rows();
        return rows.get(rows.size() - 1);
    }

    /** False once the Realm the results came from is closed. */
    @Override
    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public boolean deleteAllFromRealm() {
        List<RealmObject> objects = new ArrayList<>();
        for (E row : rows()) {
            objects.add((RealmObject) row);
        }
        Realm.remove(objects);
        return !objects.isEmpty();
    }

    /** The listener is called after each commit, on this thread's looper, until removed. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        Realm.listen(listener, () -> {
            if (isValid()) listener.onChange(this);
        });
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        Realm.unlisten(listener);
    }

    public void removeChangeListeners() {
        for (Object listener : listeners) {
            Realm.unlisten(listener);
        }
        listeners.clear();
    }
}
