/*
 * Keeps the list and map it is given without copying and returns the same objects from its
 * getters, so a change made through either is seen by every holder. EntityUtilityFactory builds
 * one per property that has a style.
 */
package fiber.runtime.entity.style;

import fiber.runtime.entity.PropertyEvaluatable;

import java.util.HashMap;
import java.util.List;

/**
 * The evaluators of one property's style: its validations, its message aspects by name, and the
 * pictures of its display and edit masks (null when the style has no such mask).
 */
public class PropertyEvaluatableStyle {

	private final List<PropertyEvaluatableValidation> validations;
	private final HashMap<String, PropertyEvaluatableMessage> messages;
	private final PropertyEvaluatable displayMask;
	private final PropertyEvaluatable editMask;

	public PropertyEvaluatableStyle(List<PropertyEvaluatableValidation> validations,
			HashMap<String, PropertyEvaluatableMessage> messages,
			PropertyEvaluatable displayMask, PropertyEvaluatable editMask) {
		this.validations = validations;
		this.messages = messages;
		this.displayMask = displayMask;
		this.editMask = editMask;
	}

	/**
	 * The order is that of the style's validations as the factory visited them; the list is empty,
	 * not null, when the style has none.
	 */
	public List<PropertyEvaluatableValidation> getAllValidations() {
		return this.validations;
	}

	/** Null when the style has no message aspect of that name. */
	public PropertyEvaluatableMessage getMessageEvaluator(String messageName) {
		return this.messages.get(messageName);
	}

	public PropertyEvaluatable getDisplayMask() {
		return this.displayMask;
	}

	public PropertyEvaluatable getEditMask() {
		return this.editMask;
	}
}
