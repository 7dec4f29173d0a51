/*
 * toList returns a new ArrayList copy, so later changes to either collection leave the other as it
 * was.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A copy of the elements, in iteration order. */
    public static <T> List<T> toList(Collection<T> elements) {
        return new ArrayList<>(elements);
    }
}
