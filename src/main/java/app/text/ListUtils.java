/*
 * Size and emptiness checks that treat null as empty.
 */
package app.text;

import java.util.Collection;

/**
 * Null-safe collection helpers.
 */
public class ListUtils {
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static boolean isEmpty(Collection<?> collection) {
        // A null collection has size 0, so this is true.
        return size(collection) == 0;
    }
}
