/*
 * Runtime conversions of numbers, strings and character lists. Each numeric converter parses a
 * String with the wrapper's valueOf and widens or narrows a Number through its xxxValue method.
 * Anything else, null included, is rejected with IllegalArgumentException.
 */
package fiber.runtime.lib;

import java.util.ArrayList;
import java.util.List;

public class ConversionFunc {

	public static Integer toInteger(Object s) {
		// Unparsable text throws NumberFormatException, and a Number such as 2.9 truncates to 2.
		if (s instanceof String) {
			return Integer.valueOf((String) s);
		} else if (s instanceof Number) {
			return ((Number) s).intValue();
		} else {
			throw new IllegalArgumentException("can not convert to integer");
		}
	}

	public static Long toLong(Object s) {
		if (s instanceof String) {
			return Long.valueOf((String) s);
		} else if (s instanceof java.lang.Number) {
			return ((Number) s).longValue();
		} else {
			throw new IllegalArgumentException("can not convert to long");
		}
	}

	public static Float toFloat(Object s) {
		if (s instanceof String) {
			return Float.valueOf((String) s);
		} else if (s instanceof java.lang.Number) {
			return ((Number) s).floatValue();
		} else {
			throw new IllegalArgumentException("can not convert to float");
		}
	}

	public static Double toDouble(Object s) {
		if (s instanceof String) {
			return Double.valueOf((String) s);
		} else if (s instanceof java.lang.Number) {
			return ((Number) s).doubleValue();
		} else {
			throw new IllegalArgumentException("can not convert to double");
		}
	}

	public static String toString(Object value) {
		// A null value throws NullPointerException.
		return value.toString();
	}
	
	

	/**
	 * Concatenates the characters in list order; an empty list gives an empty string.
	 */
	public static String ConvertCharCollectionToString(List<Character> charCollection) {
		StringBuilder sb = new StringBuilder(charCollection.size());
		for (Character character : charCollection) {
			sb.append(character);
		}
		return sb.toString();
	}

	public static List<String> ConvertCharCollectionToStringCollection(List<Character> charCollection) {
		ArrayList<String> result = new ArrayList<String>(charCollection.size());
		for (Character character : charCollection) {
			// Each character becomes its own one-character string, and list order is kept.
			result.add(Character.toString(character));
		}
		return result;
	}
}
