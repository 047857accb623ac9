/*
 * Gives a null-tolerant equals, used where either side may be null, such as playlist ids.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

final class EqualityUtils {
    private EqualityUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
