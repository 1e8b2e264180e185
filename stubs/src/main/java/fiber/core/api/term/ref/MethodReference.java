// Stand-in for the host model compiler's API (not part of this project): the target of a call of
// an entity method on this object.
package fiber.core.api.term.ref;

import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;

public class MethodReference extends Term {
	private final String methodName;

	public MethodReference(String methodName) {
		super(null);
		this.methodName = methodName;
	}

	public String getMethodName() {
		return this.methodName;
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitMethodReference(this);
	}
}
