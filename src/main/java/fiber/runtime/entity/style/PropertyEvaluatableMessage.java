/*
 * Holds up to four evaluators, built by EntityUtilityFactory.message, one per message part; it
 * evaluates nothing itself. Any of them may be null, so a reader must check each before calling
 * evaluate. PropertyEvaluatableValidation reuses it by copying another instance's four evaluators.
 */
package fiber.runtime.entity.style;

import fiber.runtime.entity.PropertyEvaluatable;

/**
 * Evaluators for the parts of a message aspect; each is null when the style leaves it out. The
 * bundle and key give a resource bundle entry whose placeholders the tokens fill; the text is
 * used when there is no bundle entry.
 */
public class PropertyEvaluatableMessage {

	private final PropertyEvaluatable bundle;
	private final PropertyEvaluatable key;
	private final PropertyEvaluatable tokens;
	private final PropertyEvaluatable text;

	public PropertyEvaluatableMessage(PropertyEvaluatable bundle, PropertyEvaluatable key,
			PropertyEvaluatable tokens, PropertyEvaluatable text) {
		this.bundle = bundle;
		this.key = key;
		this.tokens = tokens;
		this.text = text;
	}

	public PropertyEvaluatable getBundle() {
		return this.bundle;
	}

	public PropertyEvaluatable getKey() {
		return this.key;
	}

	public PropertyEvaluatable getTokens() {
		return this.tokens;
	}

	public PropertyEvaluatable getText() {
		return this.text;
	}
}
