// Stand-in for the host model compiler's API (not part of this project): a call of a function
// or method; operators are functions with an inline transform.
package fiber.core.api.term.function;

import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

import java.util.List;

public class Invocation extends Term {
	private final Term target;

	public Invocation(Type type, Term target, Term... arguments) {
		super(type, arguments);
		this.target = target;
	}

	public Term getTarget() {
		return this.target;
	}

	public List<Term> getArguments() {
		return getSubTerms();
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitInvocation(this);
	}
}
