// Stand-in for the host model compiler's utilities (not part of this project).
package fiber.core.util;

import java.util.Iterator;

public class StringUtils {
	public static String join(Iterator<String> parts, String separator) {
		StringBuilder joined = new StringBuilder();
		while (parts.hasNext()) {
			joined.append(parts.next());
			if (parts.hasNext()) {
				joined.append(separator);
			}
		}
		return joined.toString();
	}
}
