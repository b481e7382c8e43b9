/*
 * Stand-in for Realm Java, which can't run off Android: an in-memory object store. init(Context)
 * opens the app's default Realm (a new app starts empty); objects are kept per class in the order
 * they were added, and queries hand back the kept objects themselves, as Realm's live objects.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    private static Context app;
    private static Map<Class<?>, List<Object>> store;
    private static boolean inTransaction;

    public static synchronized void init(Context context) {
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            store = new HashMap<>();
            inTransaction = false;
        }
    }

    public static synchronized Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        return new Realm();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    /**
     * Does nothing in this stub, unlike Realm, where close releases the instance and later use of
     * it throws.
     */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(objects(clazz));
    }

    /**
     * This stub neither requires a write transaction nor rejects a primary key already stored, so
     * a duplicate key adds a second object; Realm throws in both cases.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            primaryKey(clazz).set(object, primaryKeyValue);
            objects(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stores and returns the very object passed in, where Realm returns a managed copy.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        List<E> objects = objects(object.getClass());
        String keyName = primaryKey(object.getClass()).getName();
        Object key = fieldValue(object, keyName);
        for (int i = 0; i < objects.size(); i++) {
            if (Objects.equals(fieldValue(objects.get(i), keyName), key)) {
                objects.set(i, object);
                return object;
            }
        }
        objects.add(object);
        return object;
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> objects(Class<?> clazz) {
        synchronized (Realm.class) {
            return (List<E>) store.computeIfAbsent(clazz, c -> new ArrayList<>());
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz + " has no @PrimaryKey");
    }

    static Object fieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
