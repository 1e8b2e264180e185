/*
 * An ArrayList whose add returns the list itself, so generated code can build a whole argument
 * list inside a single expression.
 */
package fiber.runtime.entity;

import java.util.ArrayList;

/**
 * The argument list that generated code builds in one expression, for example
 * "new AddAndReturnList().addAndReturn(a).addAndReturn(b)".
 */
public class AddAndReturnList extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public AddAndReturnList addAndReturn(Object argument) {
		add(argument);
		return this;
	}
}
