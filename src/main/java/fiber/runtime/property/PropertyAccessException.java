/*
 * Unchecked exception of PropertyUtility, carrying the reflective cause, or null when no accessor
 * exists.
 */
package fiber.runtime.property;

/**
 * Thrown when a property of a value object can't be read or written.
 */
public class PropertyAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PropertyAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
