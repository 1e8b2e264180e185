/*
 * The single method every generated evaluator class implements; EntityUtilityFactory creates each
 * instance with the ConcreteEntityUtility of its entity.
 */
package fiber.runtime.entity;

import java.util.HashSet;

/**
 * An evaluator compiled from one expression of the model. Values are read from inValueObject,
 * derived values are stored on outValueObject, and populatedProperties names the derived
 * properties already evaluated in this pass (or is null).
 */
public interface PropertyEvaluatable {

	Object evaluate(Object inValueObject, Object outValueObject, HashSet<String> populatedProperties);
}
