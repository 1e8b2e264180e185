// Stand-in for the host model compiler's API (not part of this project): a constant.
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

public class Literal extends Term {
	private final Object value;

	public Literal(Type type, Object value) {
		super(type);
		this.value = value;
	}

	public Object getValue() {
		return this.value;
	}

	@Override
	public boolean isLiteral() {
		return true;
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitLiteral(this);
	}
}
