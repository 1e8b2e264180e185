// Stand-in for the host model compiler's API (not part of this project): a list type.
package fiber.core.impl.type;

import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;

public class CollectionTypeImpl implements CollectionType {
	private final Type elementType;

	public CollectionTypeImpl(Type elementType) {
		this.elementType = elementType;
	}

	public Type getElementType() {
		return this.elementType;
	}

	public String getName() {
		return "List<" + this.elementType.getName() + ">";
	}

	public String getExpression() {
		return this.elementType.getExpression() + "[]";
	}

	public boolean isEntity() {
		return false;
	}

	public boolean isCollectionType() {
		return true;
	}

	public boolean isNumericType() {
		return false;
	}

	public Type getLeafType() {
		return this.elementType.getLeafType();
	}

	public boolean isSubtypeOf(Type type) {
		return type instanceof CollectionType
				&& this.elementType.isSubtypeOf(((CollectionType) type).getElementType());
	}
}
