// Stand-in for the host model compiler's API (not part of this project): the numeric types.
package fiber.core.impl.type;

import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;

public abstract class AbstractNumericType extends TypeImpl {
	public static final AbstractNumericType INTEGER = new IntegerTypeImpl();
	public static final AbstractNumericType LONG = new LongTypeImpl();
	public static final AbstractNumericType FLOAT = new FloatTypeImpl();
	public static final AbstractNumericType DOUBLE = new DoubleTypeImpl();

	protected AbstractNumericType(String name, String expression) {
		super(name, expression);
	}

	private static class IntegerTypeImpl extends AbstractNumericType implements IntegerType {
		IntegerTypeImpl() {
			super("Integer", "integer");
		}
	}

	private static class LongTypeImpl extends AbstractNumericType implements LongType {
		LongTypeImpl() {
			super("Long", "long");
		}
	}

	private static class FloatTypeImpl extends AbstractNumericType implements FloatType {
		FloatTypeImpl() {
			super("Float", "float");
		}
	}

	private static class DoubleTypeImpl extends AbstractNumericType implements DoubleType {
		DoubleTypeImpl() {
			super("Double", "double");
		}
	}
}
