// Stand-in for the host model compiler's API (not part of this project): a service of a model.
package fiber.core.api.service;

import java.util.HashMap;

public class Service {
	private final String name;
	private final HashMap<String, Function> functions = new HashMap<String, Function>();

	public Service(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public Function addFunction(Function function) {
		this.functions.put(function.getName(), function);
		return function;
	}

	public Function getFunction(String name) {
		return this.functions.get(name);
	}
}
