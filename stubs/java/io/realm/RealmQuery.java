// In-memory stand-in for Realm Java 2.x: a query over a model class, a RealmList or a RealmResults.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Conditions are joined with AND; or() starts another AND-chain of the current group, so AND
 * binds tighter than OR. A field name may be a path through links ("contactMethod.value"); through
 * a RealmList ("members.firstname") the condition holds when it holds for any element.
 */
public class RealmQuery<E extends RealmModel> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> base;
    /** Open groups, innermost first. A group is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();

    /** Queries every stored object of clazz, or only the objects of base when it is not null. */
    RealmQuery(Realm realm, Class<E> clazz, List<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        this.base = base;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> compare(v, value) == 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> compare(v, value) != 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    public RealmQuery<E> greaterThan(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) <= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, v -> v != null && ((String) v).contains(value));
    }

    /** Case has only INSENSITIVE: passing it makes the match ignore case. */
    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && lower(v).contains(lower(value)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && lower(v).startsWith(lower(value)));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(matcher(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public long count() {
        return evaluate(matcher(groups.peek()), null).size();
    }

    public E findFirst() {
        List<E> found = evaluate(matcher(groups.peek()), null);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return results(null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[] { fieldName }, new Sort[] { sortOrder });
    }

    /** Sorts by the first field, then by the next on ties. Nulls come first in ascending order. */
    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];
            Comparator<Object> by = (a, b) -> compare(value(a, name), value(b, name));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? by.reversed() : by);
        }
        return results(order);
    }

    private RealmResults<E> results(Comparator<Object> order) {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        for (List<Predicate<Object>> chain : groups.peek()) {
            group.add(new ArrayList<>(chain));
        }
        return new RealmResults<>(realm, this, matcher(group), order);
    }

    /**
     * The matching objects now, in store (or base) order, then sorted by order if not null; not
     * those another thread's open transaction created.
     */
    @SuppressWarnings("unchecked")
    List<E> evaluate(Predicate<Object> matcher, Comparator<Object> order) {
        List<E> found = new ArrayList<>();
        synchronized (Realm.STORE) {
            for (Object object : base != null ? base : Realm.rows(clazz)) {
                if (Realm.visible(object) && matcher.test(object)) found.add((E) object);
            }
        }
        if (order != null) found.sort(order);
        return found;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        String[] path = fieldName.split("\\.");
        return add(object -> matches(object, path, 0, test));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean matches(Object object, String[] path, int index, Predicate<Object> test) {
        Object value = Realm.get(object, Realm.field(object.getClass(), path[index]));
        if (index == path.length - 1) return test.test(value);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (matches(item, path, index + 1, test)) return true;
            }
            return false;
        }
        return value != null && matches(value, path, index + 1, test);
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group) {
        return object -> group.stream().anyMatch(chain -> chain.stream().allMatch(c -> c.test(object)));
    }

    private static Object value(Object object, String fieldName) {
        return Realm.get(object, Realm.field(object.getClass(), fieldName));
    }

    private static String lower(Object text) {
        return ((String) text).toLowerCase(Locale.ROOT);
    }

    /** Null sorts before any value; numbers compare by value whatever their boxed type. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
