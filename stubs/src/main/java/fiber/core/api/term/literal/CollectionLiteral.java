// Stand-in for the host model compiler's API (not part of this project): [a, b, ...].
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.CollectionType;

public class CollectionLiteral extends Term {
	public CollectionLiteral(CollectionType type, Term... elements) {
		super(type, elements);
	}

	public int getSize() {
		return getSubTerms().size();
	}

	public Term getElement(int index) {
		return getSubTerms().get(index);
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitCollectionLiteral(this);
	}
}
