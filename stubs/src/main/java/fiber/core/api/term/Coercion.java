// Stand-in for the host model compiler's API (not part of this project): a term converted to
// another type.
package fiber.core.api.term;

import fiber.core.api.type.Type;

public class Coercion extends Term {
	public Coercion(Type type, Term term) {
		super(type, term);
	}

	public Term getTerm() {
		return getSubTerms().get(0);
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitCoercion(this);
	}
}
