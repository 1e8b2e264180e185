package fiber.runtime.entity;

import fiber.core.api.entity.Entity;

import java.util.HashMap;

/**
 * Implemented by the application to fetch what a value object lacks, by the object's identity.
 */
public interface ValueObjectRetriever {

	/** The value of one association of the identified object. */
	Object getProperty(Entity entity, HashMap<String, Object> identityMap, String propertyName);

	/** The whole identified object. */
	Object getObject(Entity entity, HashMap<String, Object> identityMap);
}
