/*
 * Lets a value object handle reads and writes of its named properties itself.
 */
package fiber.runtime.proxy;

/**
 * Implemented by value objects that read and write their own properties.
 */
public interface PropertyProxy {

	Object getValue(String propertyName);

	void setValue(String propertyName, Object value);
}
