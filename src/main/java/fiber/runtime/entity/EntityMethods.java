/*
 * Callback for an entity's methods: it receives the property utility and the entity utility
 * through the setters, and evaluate receives a method name, target object and named arguments.
 */
package fiber.runtime.entity;

import fiber.runtime.property.PropertyUtility;

import java.util.HashMap;

/**
 * Implemented by the application for the methods of one entity. valueObject is the object the
 * method is called on.
 */
public interface EntityMethods {

	void setPropertyUtil(PropertyUtility propertyUtil);

	void setEntityUtility(EntityUtility entityUtility);

	Object evaluate(String methodName, Object valueObject, HashMap<String, Object> arguments);
}
