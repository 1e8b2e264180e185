/*
 * Extends the message holder with the expression whose false result selects the message, so a
 * validation and its message travel as one object.
 */
package fiber.runtime.entity.style;

import fiber.runtime.entity.PropertyEvaluatable;

/**
 * A validation of a style: its boolean expression and the message used when it is false.
 */
public class PropertyEvaluatableValidation extends PropertyEvaluatableMessage {

	private final PropertyEvaluatable validationExpression;

	public PropertyEvaluatableValidation(PropertyEvaluatable validationExpression,
			PropertyEvaluatableMessage message) {
		// message must not be null, since its parts are read here; the factory always passes one.
		super(message.getBundle(), message.getKey(), message.getTokens(), message.getText());
		this.validationExpression = validationExpression;
	}

	public PropertyEvaluatable getValidationExpression() {
		return this.validationExpression;
	}
}
