// Stand-in for the host model compiler's API (not part of this project): a base type.
package fiber.core.impl.type;

import fiber.core.api.type.Type;

public class TypeImpl implements Type {
	public static final TypeImpl BOOLEAN = new TypeImpl("Boolean", "boolean");

	private final String name;
	private final String expression;

	protected TypeImpl(String name, String expression) {
		this.name = name;
		this.expression = expression;
	}

	public String getName() {
		return this.name;
	}

	public String getExpression() {
		return this.expression;
	}

	public boolean isEntity() {
		return false;
	}

	public boolean isCollectionType() {
		return false;
	}

	public boolean isNumericType() {
		return this instanceof AbstractNumericType;
	}

	public Type getLeafType() {
		return this;
	}

	public boolean isSubtypeOf(Type type) {
		return this.equals(type);
	}
}
