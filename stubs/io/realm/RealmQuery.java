// Stand-in for Realm's RealmQuery, part of the in-memory Realm (see Realm.java in stubs/).
// Conditions name fields by name or by a path through links and lists ("a.b.c"); through a list a
// condition holds when any element matches. Consecutive conditions are ANDed, or() starts an
// alternative (AND binds tighter), beginGroup()/endGroup() bracket a sub-expression.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E> {
    private interface Condition {
        boolean test(RealmObject object);
    }

    private interface ValueTest {
        boolean test(Object value);
    }

    /** A disjunction of conjunctions. */
    private static class Group implements Condition {
        final List<List<Condition>> terms = new ArrayList<>();

        Group() {
            terms.add(new ArrayList<>());
        }

        @Override
        public boolean test(RealmObject object) {
            if (terms.size() == 1 && terms.get(0).isEmpty()) return true;
            for (List<Condition> term : terms) {
                if (term.isEmpty()) continue;
                boolean all = true;
                for (Condition c : term) {
                    if (!c.test(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) return true;
            }
            return false;
        }
    }

    private final MemoryStore store;
    private final Class<E> clazz;
    private final List<E> source;
    private final Deque<Group> groups = new ArrayDeque<>();
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;

    /** source null: the whole table of clazz; otherwise the given rows (a list or results). */
    RealmQuery(MemoryStore store, Class<E> clazz, List<E> source) {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group());
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> valueEquals(v, value, casing));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> valueEquals(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> valueEquals(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> valueEquals(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqualTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> !valueEquals(v, value, casing));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> !valueEquals(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null 'value' required.");
        }
        return add(fieldName, v -> v instanceof String && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : ((String) v).contains(value)));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> (v instanceof String && !((String) v).isEmpty())
                || (v instanceof Collection && !((Collection<?>) v).isEmpty())
                || (v instanceof byte[] && ((byte[]) v).length > 0));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        Group group = groups.pop();
        current().add(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().terms.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    // ---- results ----

    public RealmResults<E> findAll() {
        // Rows are copied into a fixed list when the query runs, so these results never follow
        // later changes to the store, unlike Realm, whose RealmResults on a looper thread update
        // live; nor is a closed Realm checked here, where Realm throws IllegalStateException.
        if (groups.size() != 1) {
            throw new IllegalStateException("Missing endGroup()");
        }
        Group root = groups.peek();
        List<E> rows = new ArrayList<>();
        for (E row : source == null ? store.rows(clazz) : new ArrayList<>(source)) {
            RealmObject object = (RealmObject) row;
            if (object.isValid() && root.test(object)) rows.add(row);
        }
        if (sortField != null) sortRows(rows, sortField, sortOrder);
        return new RealmResults<>(store, clazz, rows);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }

    // ---- helpers ----

    private List<Condition> current() {
        List<List<Condition>> terms = groups.peek().terms;
        return terms.get(terms.size() - 1);
    }

    /**
     * The field path is only split here and is resolved when the query runs, whereas Realm checks
     * the field name as the condition is added and throws IllegalArgumentException for an unknown
     * field.
     */
    private RealmQuery<E> add(String fieldPath, ValueTest test) {
        String[] path = fieldPath.split("\\.");
        current().add(object -> {
            List<Object> values = new ArrayList<>();
            collect(object, path, 0, values);
            for (Object v : values) {
                if (test.test(v)) return true;
            }
            return false;
        });
        return this;
    }

    /** The values at the end of path; lists along the way are walked element by element. */
    private static void collect(Object object, String[] path, int index, List<Object> out) {
        if (!(object instanceof RealmObject)) return;
        Field f = MemoryStore.field(object.getClass(), path[index]);
        Object value = MemoryStore.read(f, object);
        if (index == path.length - 1) {
            out.add(value);
        } else if (value instanceof RealmList) {
            for (Object item : (RealmList<?>) value) collect(item, path, index + 1, out);
        } else {
            collect(value, path, index + 1, out);
        }
    }

    static <T> void sortRows(List<T> rows, String fieldPath, Sort order) {
        String[] path = fieldPath.split("\\.");
        Comparator<T> comparator = (a, b) -> compareValues(first((RealmObject) a, path), first((RealmObject) b, path));
        Collections.sort(rows, order == Sort.DESCENDING ? comparator.reversed() : comparator);
    }

    private static Object first(RealmObject object, String[] path) {
        List<Object> values = new ArrayList<>();
        collect(object, path, 0, values);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return 0;
    }

    static boolean valueEquals(Object a, Object b, Case casing) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) return ((Number) a).longValue() == ((Number) b).longValue();
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Java's equalsIgnoreCase folds case across all of Unicode, while Realm documents
        // case-insensitive matching for Latin-1 characters only.
        if (casing == Case.INSENSITIVE && a instanceof String && b instanceof String) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return a.equals(b);
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
