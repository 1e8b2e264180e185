// Stand-in for the host model compiler's API (not part of this project): a typed expression term.
package fiber.core.api.term;

import fiber.core.api.type.Type;

import java.util.Arrays;
import java.util.List;

public abstract class Term {
	private final Type type;
	private final List<Term> subTerms;

	protected Term(Type type, Term... subTerms) {
		this.type = type;
		this.subTerms = Arrays.asList(subTerms);
	}

	public Type getType() {
		return this.type;
	}

	public boolean isLiteral() {
		return false;
	}

	/** The terms this one is made of, in order. */
	public List<Term> getSubTerms() {
		return this.subTerms;
	}

	public abstract <R> R accept(TermVisitor<R> visitor);
}
