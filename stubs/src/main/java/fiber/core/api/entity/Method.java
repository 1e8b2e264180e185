// Stand-in for the host model compiler's API (not part of this project): an entity method.
package fiber.core.api.entity;

import fiber.core.api.service.Signature;

public class Method {
	private final String name;
	private final Signature signature;

	public Method(String name, Signature signature) {
		this.name = name;
		this.signature = signature;
	}

	public String getName() {
		return this.name;
	}

	public Signature getSignature() {
		return this.signature;
	}
}
