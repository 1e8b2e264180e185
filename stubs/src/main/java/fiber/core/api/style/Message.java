// Stand-in for the host model compiler's API (not part of this project): a message aspect of a
// style; each term may be null.
package fiber.core.api.style;

import fiber.core.api.term.Term;

public class Message {
	private final Term bundle;
	private final Term key;
	private final Term tokens;
	private final Term text;

	public Message(Term bundle, Term key, Term tokens, Term text) {
		this.bundle = bundle;
		this.key = key;
		this.tokens = tokens;
		this.text = text;
	}

	public Term getBundle() {
		return this.bundle;
	}

	public Term getKey() {
		return this.key;
	}

	public Term getTokens() {
		return this.tokens;
	}

	public Term getText() {
		return this.text;
	}
}
