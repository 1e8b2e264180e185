// Stand-in for the host model compiler's API (not part of this project): the string type.
package fiber.core.impl.type.base;

import fiber.core.impl.type.TypeImpl;

public class StringTypeImpl extends TypeImpl {
	private static final StringTypeImpl INSTANCE = new StringTypeImpl();

	private StringTypeImpl() {
		super("String", "string");
	}

	public static StringTypeImpl getInstance() {
		return INSTANCE;
	}
}
