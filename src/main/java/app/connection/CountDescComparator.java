/*
 * Sorts kotlin Pairs whose second value is a Number by that value in descending order, so a list
 * of (key, count) pairs comes out with the largest count first.
 */
package app.connection;

import java.util.Comparator;

import kotlin.Pair;

import kotlin.comparisons.ComparisonsKt;

/* Orders pairs by their count (second value), largest first. */
public final class CountDescComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        int countB = ((Number)((Pair)b).getSecond()).intValue();
        int countA = ((Number)((Pair)a).getSecond()).intValue();
        return ComparisonsKt.compareValues(countB, countA);
    }
}
