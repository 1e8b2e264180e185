// Stand-in for the host model compiler's API (not part of this project): base[index].
package fiber.core.api.term;

import fiber.core.api.type.CollectionType;

public class IndexLookup extends Term {
	public IndexLookup(Term base, Term index) {
		super(((CollectionType) base.getType()).getElementType(), base, index);
	}

	public Term getBase() {
		return getSubTerms().get(0);
	}

	public Term getIndex() {
		return getSubTerms().get(1);
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitIndexLookup(this);
	}
}
