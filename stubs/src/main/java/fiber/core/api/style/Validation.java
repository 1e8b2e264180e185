// Stand-in for the host model compiler's API (not part of this project): a validation of a style,
// with the message shown when it fails.
package fiber.core.api.style;

import fiber.core.api.term.Term;

public class Validation extends Message {
	private final Term expression;

	public Validation(Term expression, Term bundle, Term key, Term tokens, Term text) {
		super(bundle, key, tokens, text);
		this.expression = expression;
	}

	public Term getExpression() {
		return this.expression;
	}
}
