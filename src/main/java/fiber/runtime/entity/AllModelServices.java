/*
 * One callback for the functions of every service without its own ModelService, given the model,
 * both names, arguments by name and property access.
 */
package fiber.runtime.entity;

import fiber.core.api.Model;
import fiber.runtime.property.PropertyUtility;

import java.util.HashMap;

/**
 * Implemented by the application for the functions of every service that has no ModelService of
 * its own.
 */
public interface AllModelServices {

	Object evaluate(Model model, String serviceName, String functionName,
			HashMap<String, Object> arguments, PropertyUtility propertyUtil);
}
