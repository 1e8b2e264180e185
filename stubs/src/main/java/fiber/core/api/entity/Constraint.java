// Stand-in for the host model compiler's API (not part of this project): a boolean derived
// property that a valid object satisfies.
package fiber.core.api.entity;

import fiber.core.api.term.Term;
import fiber.core.impl.type.TypeImpl;

public class Constraint extends DerivedProperty {
	public Constraint(String name, Term expression) {
		super(name, TypeImpl.BOOLEAN, expression);
	}
}
