// Stand-in for the host model compiler's API (not part of this project): a type of a model.
package fiber.core.api.type;

public interface Type {
	String getName();
	/** The model's spelling of the type, such as "string" or "integer". */
	String getExpression();
	boolean isEntity();
	boolean isCollectionType();
	boolean isNumericType();
	/** The element type of a collection, followed down; the type itself otherwise. */
	Type getLeafType();
	boolean isSubtypeOf(Type type);
}
