// Stand-in for the host model compiler's API (not part of this project): a service function.
package fiber.core.api.service;

import fiber.gen.common.FunctionInlineTransform;

public class Function {
	private final String name;
	private final Signature signature;
	private final FunctionInlineTransform inlineTransform;

	/** inlineTransform is null for a function that the application implements. */
	public Function(String name, Signature signature, FunctionInlineTransform inlineTransform) {
		this.name = name;
		this.signature = signature;
		this.inlineTransform = inlineTransform;
	}

	public String getName() {
		return this.name;
	}

	public Signature getSignature() {
		return this.signature;
	}

	public FunctionInlineTransform getInlineTransform() {
		return this.inlineTransform;
	}
}
