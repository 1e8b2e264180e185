// Stand-in for the host model compiler's API (not part of this project): an identity property.
package fiber.core.api.entity;

import fiber.core.api.type.Type;

public class IdProperty extends DataProperty {
	public IdProperty(String name, Type type) {
		super(name, type, false);
	}
}
