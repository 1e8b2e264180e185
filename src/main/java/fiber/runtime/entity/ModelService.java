/*
 * Callback for one service's functions: evaluate receives the function name and the arguments and
 * returns the function's value.
 */
package fiber.runtime.entity;

import java.util.HashMap;

/**
 * Implemented by the application for the functions of one service. Arguments are keyed by the
 * parameter names of the function's signature.
 */
public interface ModelService {

	Object evaluate(String functionName, HashMap<String, Object> arguments);
}
