/*
 * Gives the tests read and write access to private fields, both on objects and, when a Class is
 * passed as the target, static ones. get and set share one lookup that climbs the superclass
 * chain. Both turn every reflection failure into an AssertionError, so a wrong field name fails
 * the test.
 */
package app.game;

import java.lang.reflect.Field;

/** Reads and writes fields that the game keeps private. */
final class Reflect {

    static Object get(Object target, String name) {
        try {
            // A Class target means a static field of that class, so the receiver handed to
            // Field.get is null.
            return field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                    .get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                    .set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The search starts at the runtime class and climbs through the superclasses, so inherited
        // fields are found. When names repeat, the one nearest the subclass wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private Reflect() {
    }
}
