/*
 * Checks CollectionFunc's list helpers for their results and result types, and checks that null or
 * empty lists give zeros.
 */
package fiber.runtime.lib;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CollectionFuncTest {

	@Test
	public void collectionFunctions() {
		// For 5 among 1, 3 and 7 the expected part is 2.
		assertEquals(Integer.valueOf(2), CollectionFunc.part(5, Arrays.asList(1, 3, 7)));
		assertEquals(Integer.valueOf(3), CollectionFunc.sizeof(Arrays.asList(1, 3, 7)));
		assertEquals(false, CollectionFunc.isEmpty(Arrays.asList(1)));
		// Integers average to a double; the max of Longs and the sum of Floats keep their element
		// types.
		assertEquals(2.5, CollectionFunc.collectionAvg(Arrays.asList(2, 3)), 0);
		assertEquals(7L, CollectionFunc.collectionMax(Arrays.asList(1L, 7L, 3L)));
		assertEquals(1.5, CollectionFunc.collectionMin(Arrays.asList(2.0, 1.5)));
		assertEquals(6, CollectionFunc.collectionSum(Arrays.asList(1, 2, 3)));
		assertEquals(4.5f, CollectionFunc.collectionSum(Arrays.asList(1.5f, 3f)));
	}

	@Test
	public void nullOrEmptyListsCountAsEmptyAndUncomparableValuesAsFirst() {
		assertEquals(Integer.valueOf(0), CollectionFunc.sizeof(null));
		assertEquals(true, CollectionFunc.isEmpty(Collections.<Integer>emptyList()));
		assertEquals(0.0, CollectionFunc.collectionAvg(null), 0);
		// An empty list gives 0 for max, just as null does for sum and average.
		assertEquals(0, CollectionFunc.collectionMax(Collections.<Integer>emptyList()));
		assertEquals(0, CollectionFunc.collectionSum(null));
		// A value that cannot be compared with the members gives 0.
		assertEquals(Integer.valueOf(0), CollectionFunc.part(new Object(), Arrays.asList(1, 3)));
	}
}
