// In-memory stand-in for Realm Java 2.x: one store per process, shared by every Realm instance.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The stored rows are the model instances themselves, kept per class in insertion order. Their
 * stored fields (every instance field of the model class but static, transient and @Ignore ones)
 * are read and written by reflection. Structural changes hold the STORE monitor; write
 * transactions hold WRITE, one thread at a time. Like Realm, an object created in a transaction
 * is seen by other threads' queries only once it commits, and instances are counted per thread:
 * getDefaultInstance returns the thread's open instance, and it closes with its last close().
 */
@SuppressWarnings("unchecked")
public class Realm implements Closeable {

    static final Object STORE = new Object();
    /** Bumped by every change that can alter a query result; RealmResults re-run when it moves. */
    static volatile int version;

    private static final Map<Class<?>, List<RealmObject>> ROWS = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static final ThreadLocal<Realm> OPEN = new ThreadLocal<>();
    /** Objects created in the open write transaction: only its thread's queries find them. */
    private static final Set<RealmObject> UNCOMMITTED = Collections.newSetFromMap(new IdentityHashMap<>());

    /* What cancelTransaction restores: the rows, every stored field and every list's content. */
    private static Map<Class<?>, List<RealmObject>> undoRows;
    private static Map<RealmObject, Object[]> undoFields;
    private static Map<RealmList<?>, List<?>> undoLists;

    private int references;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Nothing to open: the store lives in memory, and there is only one. */
    public static void init(Context context) {
    }

    /**
     * The configuration is ignored, and init ignores its Context too: every instance shares one
     * in-memory store, while Realm opens the file that the configuration names.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        Realm realm = OPEN.get();
        if (realm == null) {
            realm = new Realm();
            OPEN.set(realm);
        }
        realm.references++;
        return realm;
    }

    public boolean isClosed() {
        return references == 0;
    }

    @Override
    public void close() {
        if (references > 0 && --references == 0 && OPEN.get() == this) {
            OPEN.remove();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        // Neither a missing write transaction nor a class that has a primary key is refused here,
        // while Realm 2.x throws on both and, for a keyed class, asks for createObject with the
        // key value.
        E object = newInstance(clazz);
        insert((RealmObject) object);
        return object;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " has no primary key");
        }
        synchronized (STORE) {
            if (find(clazz, key, primaryKeyValue) != null) {
                throw new RealmPrimaryKeyConstraintException("Value already exists: " + primaryKeyValue);
            }
            E object = newInstance(clazz);
            set(object, key, primaryKeyValue);
            insert((RealmObject) object);
            return object;
        }
    }

    /**
     * Stores a copy of an unmanaged object and of the objects it links to. An object whose primary
     * key is already stored updates that stored object in place instead.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        // A null argument gives null here, while Realm throws IllegalArgumentException. A class
        // with no key field is stored as a new copy, and no write transaction is needed; Realm
        // refuses both.
        return (E) copy((RealmObject) object, new IdentityHashMap<>());
    }

    /** A detached deep copy: changing it changes nothing stored. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        // An unmanaged or deleted object is copied here too, while Realm throws
        // IllegalArgumentException for anything that is not a valid managed object.
        return (E) detach(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add((E) detach(object, done));
        }
        return copies;
    }

    /**
     * No write transaction is required here or in deleteAll, unlike Realm, which throws
     * IllegalStateException outside one.
     */
    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (STORE) {
            remove(new ArrayList<>(rows(clazz)));
        }
    }

    public void deleteAll() {
        List<RealmObject> all = new ArrayList<>();
        synchronized (STORE) {
            for (List<RealmObject> rows : ROWS.values()) {
                all.addAll(rows);
            }
            remove(all);
        }
    }

    public boolean isInTransaction() {
        return WRITE.isHeldByCurrentThread();
    }

    public void beginTransaction() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE.lock();
        synchronized (STORE) {
            undoRows = new HashMap<>();
            undoFields = new IdentityHashMap<>();
            undoLists = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : ROWS.entrySet()) {
                undoRows.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                List<Field> fields = fields(entry.getKey());
                for (RealmObject row : entry.getValue()) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(row, fields.get(i));
                        if (values[i] instanceof RealmList) {
                            undoLists.put((RealmList<?>) values[i], new ArrayList<>((RealmList<?>) values[i]));
                        }
                    }
                    undoFields.put(row, values);
                }
            }
        }
    }

    /**
     * Objects and lists that setters linked into stored objects are stored now, as Realm would
     * have done on the set. Then every change listener is called, on its own thread's looper.
     */
    public void commitTransaction() {
        endTransaction();
        synchronized (STORE) {
            Map<Object, RealmObject> done = new IdentityHashMap<>();
            for (List<RealmObject> rows : new ArrayList<>(ROWS.values())) {
                for (RealmObject row : new ArrayList<>(rows)) {
                    for (Field field : fields(row.getClass())) {
                        Object value = get(row, field);
                        if (value instanceof RealmObject) {
                            set(row, field, copy((RealmObject) value, done));
                        } else if (value instanceof RealmList) {
                            RealmList<RealmModel> list = (RealmList<RealmModel>) value;
                            list.managed = true;
                            for (int i = 0; i < list.size(); i++) {
                                list.set(i, list.get(i));
                            }
                        }
                    }
                }
            }
            UNCOMMITTED.clear();
            version++;
        }
        WRITE.unlock();
        List<Listener> listeners;
        synchronized (LISTENERS) {
            listeners = new ArrayList<>(LISTENERS);
        }
        for (Listener listener : listeners) {
            // A listener added on a thread without a looper runs at once on the committing thread,
            // while Realm refuses to add a change listener on such a thread.
            if (listener.handler == null) {
                listener.action.run();
            } else {
                listener.handler.post(() -> {
                    synchronized (LISTENERS) {
                        if (!LISTENERS.contains(listener)) return;
                    }
                    listener.action.run();
                });
            }
        }
    }

    public void cancelTransaction() {
        endTransaction();
        synchronized (STORE) {
            for (List<RealmObject> rows : ROWS.values()) {
                for (RealmObject row : rows) {
                    row.removed = true;
                }
            }
            ROWS.clear();
            ROWS.putAll(undoRows);
            for (Map.Entry<RealmObject, Object[]> entry : undoFields.entrySet()) {
                List<Field> fields = fields(entry.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(entry.getKey(), fields.get(i), entry.getValue()[i]);
                }
                entry.getKey().removed = false;
            }
            for (Map.Entry<RealmList<?>, List<?>> entry : undoLists.entrySet()) {
                RealmList<RealmModel> list = (RealmList<RealmModel>) entry.getKey();
                list.clear();
                list.addAll((List<RealmModel>) entry.getValue());
            }
            UNCOMMITTED.clear();
            version++;
        }
        WRITE.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** Runs at once on the calling thread, which is one order Realm's background run can have. */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    private static void endTransaction() {
        if (!WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a write transaction");
        }
    }

    /* ---- The store, used by RealmObject, RealmList, RealmQuery and RealmResults ---- */

    static List<RealmObject> rows(Class<?> clazz) {
        return ROWS.computeIfAbsent(clazz, k -> new ArrayList<>());
    }

    /** Adds a new object. Its list fields become stored lists, so that they are never null. */
    private static void insert(RealmObject object) {
        synchronized (STORE) {
            object.managed = true;
            for (Field field : fields(object.getClass())) {
                if (field.getType() == RealmList.class) {
                    RealmList<RealmModel> unmanaged = (RealmList<RealmModel>) get(object, field);
                    RealmList<RealmModel> list = new RealmList<>();
                    list.managed = true;
                    if (unmanaged != null) {
                        list.addAll(unmanaged);
                    }
                    set(object, field, list);
                }
            }
            rows(object.getClass()).add(object);
            if (WRITE.isHeldByCurrentThread()) UNCOMMITTED.add(object);
            version++;
        }
    }

    static RealmObject copy(RealmObject object, Map<Object, RealmObject> done) {
        if (object == null || object.managed) return object;
        RealmObject stored = done.get(object);
        if (stored != null) return stored;
        synchronized (STORE) {
            Field key = primaryKey(object.getClass());
            Object keyValue = key == null ? null : get(object, key);
            stored = keyValue == null ? null : find(object.getClass(), key, keyValue);
            if (stored == null) {
                stored = newInstance(object.getClass());
                insert(stored);
            }
            done.put(object, stored);
            for (Field field : fields(object.getClass())) {
                Object value = get(object, field);
                if (field.getType() == RealmList.class) {
                    List<RealmModel> items = new ArrayList<>();
                    if (value != null) {
                        for (Object item : (RealmList<?>) value) {
                            items.add(copy((RealmObject) item, done));
                        }
                    }
                    RealmList<RealmModel> list = (RealmList<RealmModel>) get(stored, field);
                    if (list == null) {
                        list = new RealmList<>();
                        set(stored, field, list);
                    }
                    list.managed = true;
                    list.clear();
                    list.addAll(items);
                } else {
                    set(stored, field, value instanceof RealmObject ? copy((RealmObject) value, done) : value);
                }
            }
            version++;
            return stored;
        }
    }

    private static Object detach(Object object, Map<Object, Object> done) {
        if (!(object instanceof RealmObject)) return object;
        Object copy = done.get(object);
        if (copy != null) return copy;
        copy = newInstance(object.getClass());
        done.put(object, copy);
        for (Field field : fields(object.getClass())) {
            Object value = get(object, field);
            if (value instanceof RealmList) {
                RealmList<RealmModel> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add((RealmModel) detach(item, done));
                }
                value = list;
            }
            set(copy, field, detach(value, done));
        }
        return copy;
    }

    /** Deletes the objects, and drops every link and list entry that points at them. */
    static void remove(Collection<? extends RealmObject> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        synchronized (STORE) {
            for (List<RealmObject> rows : ROWS.values()) {
                rows.removeIf(gone::contains);
            }
            for (List<RealmObject> rows : ROWS.values()) {
                for (RealmObject row : rows) {
                    for (Field field : fields(row.getClass())) {
                        Object value = get(row, field);
                        if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(gone::contains);
                        } else if (gone.contains(value)) {
                            set(row, field, null);
                        }
                    }
                }
            }
            for (RealmObject object : objects) {
                object.removed = true;
            }
            version++;
        }
    }

    /** False for an object another thread's open transaction created. */
    static boolean visible(Object object) {
        return WRITE.isHeldByCurrentThread() || !UNCOMMITTED.contains(object);
    }

    private static RealmObject find(Class<?> clazz, Field field, Object value) {
        for (RealmObject row : rows(clazz)) {
            if (RealmQuery.compare(get(row, field), value) == 0) return row;
        }
        return null;
    }

    /** The @PrimaryKey field, else the field named "id". */
    private static Field primaryKey(Class<?> clazz) {
        // A field named id serves as the key even without @PrimaryKey, which Realm does not do.
        Field id = null;
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
            if (field.getName().equals("id")) id = field;
        }
        return id;
    }

    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            return FIELDS.computeIfAbsent(clazz, k -> {
                List<Field> fields = new ArrayList<>();
                for (Class<?> c = k; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0
                                && !field.isSynthetic() && !field.isAnnotationPresent(Ignore.class)) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                return fields;
            });
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor", e);
        }
    }

    /* ---- Change listeners ---- */

    private static class Listener {
        final Object owner;
        final Runnable action;
        final Handler handler;

        Listener(Object owner, Runnable action) {
            this.owner = owner;
            this.action = action;
            Looper looper = Looper.myLooper();
            this.handler = looper == null ? null : new Handler(looper);
        }
    }

    /** Runs action after every commit, on the looper of the calling thread when it has one. */
    static void listen(Object owner, Runnable action) {
        synchronized (LISTENERS) {
            LISTENERS.add(new Listener(owner, action));
        }
    }

    static void unlisten(Object owner) {
        synchronized (LISTENERS) {
            LISTENERS.removeIf(listener -> listener.owner == owner);
        }
    }
}
