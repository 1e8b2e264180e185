// Stand-in for the host model compiler's API (not part of this project): the parameters of a
// function or method.
package fiber.core.api.service;

public class Signature {
	private final String[] parameterNames;

	public Signature(String... parameterNames) {
		this.parameterNames = parameterNames;
	}

	public int getArity() {
		return this.parameterNames.length;
	}

	public String getParameterName(int index) {
		return this.parameterNames[index];
	}
}
