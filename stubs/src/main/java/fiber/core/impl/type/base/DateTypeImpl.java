// Stand-in for the host model compiler's API (not part of this project): the date type.
package fiber.core.impl.type.base;

import fiber.core.impl.type.TypeImpl;

public class DateTypeImpl extends TypeImpl {
	private static final DateTypeImpl INSTANCE = new DateTypeImpl();

	private DateTypeImpl() {
		super("Date", "date");
	}

	public static DateTypeImpl getInstance() {
		return INSTANCE;
	}
}
