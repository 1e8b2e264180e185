// Stand-in for the host model compiler's API (not part of this project): the integer type.
package fiber.core.api.type.base;

import fiber.core.api.type.Type;

public interface IntegerType extends Type {
}
