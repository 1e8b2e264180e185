/*
 * Runtime helpers over lists: a position search, size and emptiness that count null as empty, and
 * numeric average, maximum, minimum and sum computed through doubleValue.
 */
package fiber.runtime.lib;

import java.util.Iterator;
import java.util.List;

public class CollectionFunc {

    /**
     * Counts the leading elements smaller than value by compareTo, which on a sorted list is the
     * insertion point, so part(5, [1, 3, 7]) gives 2. A value that is not Comparable gives 0.
     */
    public static Integer part(Object value, List<?> list) {
        int i=0;
        if (value instanceof Comparable<?>) {
            @SuppressWarnings("unchecked")            
            Comparable<Object> v = (Comparable<Object>) value;
            while ((i<list.size()) && (v.compareTo(list.get(i)) > 0))
                i++;
        }
        return i;
    }
  
	public static Integer sizeof(List<?> collection) {
        return (collection!=null) ? collection.size() : 0;
	}

	public static Boolean isEmpty(List<?> collection) {
        return (sizeof(collection)==0);
	}

	public static Double collectionAvg(List<? extends Number> c) {
		// An empty or null list gives 0.0 rather than dividing by zero.
		if (sizeof(c) == 0)
			return 0.0;
		double total = 0;
		for (Number n : c) {
			total += n.doubleValue();
		}
		return total / sizeof(c);
	} 
	
	public static Number collectionMax(List<? extends Number> c) {
		// An empty list gives Integer 0; comparison is by doubleValue, ties keep the earlier
		// element, and the winner is returned in its own type.
		if (sizeof(c) == 0)
			return 0;
		Iterator<? extends Number> i = c.iterator();
		Number candidate = i.next();
		while (i.hasNext()) {
			Number next = i.next();
			if (next.doubleValue() > candidate.doubleValue()) {
				candidate = next;
			}
		}
		return candidate;
	}

	public static Number collectionMin(List<? extends Number> c) {
		if (sizeof(c) == 0)
			return 0;
		Iterator<? extends Number> i = c.iterator();
		Number candidate = i.next();
		while (i.hasNext()) {
			Number next = i.next();
			if (next.doubleValue() < candidate.doubleValue()) {
				candidate = next;
			}
		}
		return candidate;
	}

	public static Number collectionSum(List<? extends Number> c) {
		if (sizeof(c) == 0)
			return 0;
		double total = 0;
		for (Number n : c) {
			total += n.doubleValue();
		}
		// result takes the numeric type of the first element
		Number n = c.get(0);
		// The double total is narrowed to the first element's type, so [1, 2.5] sums to 3.5 and
		// returns Integer 3.
		if (n instanceof Integer) {
			return (int) total;
		} else if (n instanceof Long) {
			return (long) total;
		} else if (n instanceof Float) {
			return (float) total;
		} else {
			return total;
		}
	}
}
