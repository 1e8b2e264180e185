// Stand-in for the host model compiler's API (not part of this project): a computed property.
package fiber.core.api.entity;

import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

public class DerivedProperty extends Property {
	private final Term expression;

	public DerivedProperty(String name, Type type, Term expression) {
		super(name, type);
		this.expression = expression;
	}

	public Term getExpression() {
		return this.expression;
	}

	@Override
	public boolean isDerived() {
		return true;
	}
}
