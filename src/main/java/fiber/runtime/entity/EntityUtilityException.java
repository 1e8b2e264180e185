/*
 * An unchecked exception that carries only a message, so callers need not declare it; tests match
 * its message text.
 */
package fiber.runtime.entity;

/**
 * Thrown for a problem that EntityUtility records on its BuildContext as an error.
 */
public class EntityUtilityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EntityUtilityException(String message) {
		super(message);
	}
}
