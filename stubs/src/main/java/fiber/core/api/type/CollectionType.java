// Stand-in for the host model compiler's API (not part of this project): a list type.
package fiber.core.api.type;

public interface CollectionType extends Type {
	Type getElementType();
}
