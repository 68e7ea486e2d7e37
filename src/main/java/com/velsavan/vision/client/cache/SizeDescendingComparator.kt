/*
 * Orders cache entries by size, largest first.
 */
package com.velsavan.vision.client.cache

internal class SizeDescendingComparator : Comparator<CacheEntry> {
    /**
     * Swapped arguments reverse the order: a of size 10 and b of size 3 give a negative result, so
     * a sorts first.
     */
    override fun compare(a: CacheEntry, b: CacheEntry): Int = compareValues(b.size, a.size)
}
