// Stand-in for the host model compiler's API (not part of this project): the target of a call of
// a service function.
package fiber.core.api.term.ref;

import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;

public class FunctionReference extends Term {
	private final Service service;
	private final String functionName;

	public FunctionReference(Service service, String functionName) {
		super(null);
		this.service = service;
		this.functionName = functionName;
	}

	public Service getService() {
		return this.service;
	}

	public String getFunctionName() {
		return this.functionName;
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitFunctionReference(this);
	}
}
