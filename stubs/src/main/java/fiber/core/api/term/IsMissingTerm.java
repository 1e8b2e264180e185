// Stand-in for the host model compiler's API (not part of this project): missing(reference).
package fiber.core.api.term;

import fiber.core.impl.type.TypeImpl;

public class IsMissingTerm extends Term {
	public IsMissingTerm(Term reference) {
		super(TypeImpl.BOOLEAN, reference);
	}

	public Term getReference() {
		return getSubTerms().get(0);
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitIsMissingTerm(this);
	}
}
