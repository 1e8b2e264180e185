// Stand-in for the host's code generator (not part of this project): names the Java types of
// model types.
package fiber.gen.java;

import fiber.core.api.type.Type;

public abstract class JavaTypeHelper {
	/** Returns the name to write for the class, importing it where the helper does. */
	public abstract String addImport(String className, boolean isStatic);

	/** Numbers and booleans are written as Java primitives. */
	public boolean isJavaUnboxedType(Type type) {
		return type.isNumericType() || "boolean".equals(type.getExpression());
	}

	public String format(Type type) {
		if (!isJavaUnboxedType(type)) {
			return formatBoxed(type);
		}
		return "integer".equals(type.getExpression()) ? "int" : type.getExpression();
	}

	/** Entities are written as Object, since value objects may be maps, beans or proxies. */
	public String formatBoxed(Type type) {
		if (type.isCollectionType()) {
			return addImport("java.util.List", false);
		} else if (type.isEntity()) {
			return addImport("java.lang.Object", false);
		} else if ("date".equals(type.getExpression())) {
			return addImport("java.util.Date", false);
		} else if ("integer".equals(type.getExpression())) {
			return addImport("java.lang.Integer", false);
		}
		String expression = type.getExpression();
		return addImport("java.lang." + Character.toUpperCase(expression.charAt(0)) + expression.substring(1), false);
	}
}
