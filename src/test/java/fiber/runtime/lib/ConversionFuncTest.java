/*
 * Checks ConversionFunc's number and text conversions and the two ways they fail.
 */
package fiber.runtime.lib;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConversionFuncTest {

	@Test
	public void conversionFunctions() {
		// toInteger truncates, so 3.9 becomes 3.
		assertEquals(Integer.valueOf(3), ConversionFunc.toInteger(3.9));
		assertEquals(Integer.valueOf(42), ConversionFunc.toInteger("42"));
		assertEquals(Long.valueOf(7), ConversionFunc.toLong("7"));
		assertEquals(Float.valueOf(2.5f), ConversionFunc.toFloat(2.5));
		assertEquals(Double.valueOf(4), ConversionFunc.toDouble(4));
		assertEquals("12", ConversionFunc.toString(12));
		assertEquals("ab", ConversionFunc.ConvertCharCollectionToString(Arrays.asList('a', 'b')));
		assertEquals(Arrays.asList("a", "b"), ConversionFunc.ConvertCharCollectionToStringCollection(Arrays.asList('a', 'b')));
	}

	@Test(expected = NumberFormatException.class)
	public void textThatIsNotANumberFails() {
		ConversionFunc.toDouble("abc");
	}

	@Test(expected = IllegalArgumentException.class)
	public void valueThatCanNotBeConvertedFails() {
		// A Boolean is not a number or numeric text, so toLong throws IllegalArgumentException
		// rather than NumberFormatException.
		ConversionFunc.toLong(Boolean.TRUE);
	}
}
