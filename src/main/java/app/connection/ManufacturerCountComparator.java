package app.connection;

import java.util.Comparator;

import q8.Pair;

import s8.a_2;

/* Orders pairs by their count (second value), largest first. */
public final class ManufacturerCountComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        int countB = ((Number)((Pair)b).getSecond()).intValue();
        int countA = ((Number)((Pair)a).getSecond()).intValue();
        // Arguments are swapped so larger counts sort first; the second values must be Numbers.
        return a_2.a(countB, countA);
    }
}
