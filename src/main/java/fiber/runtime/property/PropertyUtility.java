/*
 * Property access for value objects that are either maps or JavaBeans. getValue and setValue first
 * check for a Map, then find the bean's descriptor by name and call its read or write method
 * through invoke, which turns every failure into PropertyAccessException.
 */
package fiber.runtime.property;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reads and writes properties of value objects: entries of a java.util.Map, and bean properties
 * through their getters and setters otherwise. A bean without the property, or without the getter
 * or setter asked for, fails with PropertyAccessException; a null valueObject with
 * NullPointerException.
 */
public class PropertyUtility {

	public Object getValue(Object valueObject, String propertyName) {
		// A Map is read by key even if it is also a bean, and a missing key gives null rather than
		// an error.
		if (valueObject instanceof Map) {
			return ((Map<?, ?>) valueObject).get(propertyName);
		}
		return invoke(valueObject, propertyName, getAccessor(valueObject, propertyName, false));
	}

	@SuppressWarnings("unchecked")
	public void setValue(Object valueObject, String propertyName, Object value) {
		// The unchecked cast affects only compilation; any Map accepts the put at run time.
		if (valueObject instanceof Map) {
			((Map<String, Object>) valueObject).put(propertyName, value);
		} else {
			invoke(valueObject, propertyName, getAccessor(valueObject, propertyName, true), value);
		}
	}

	/**
	 * arguments is empty for a getter and holds the single value for a setter.
	 */
	private Object invoke(Object valueObject, String propertyName, Method accessor, Object... arguments) {
		if (accessor == null) {
			throw new PropertyAccessException("No accessor for property \"" + propertyName + "\" of "
					+ valueObject.getClass().getName(), null);
		}
		try {
			// An exception thrown inside the accessor arrives as InvocationTargetException;
			// IllegalArgumentException covers a value of the wrong type for the setter, such as a
			// String passed to an Integer setter.
			return accessor.invoke(valueObject, arguments);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new PropertyAccessException("Cannot access property \"" + propertyName + "\" of "
					+ valueObject.getClass().getName(), e);
		}
	}

	/**
	 * The setter when write is true, otherwise the getter; null when the bean has none.
	 */
	private Method getAccessor(Object valueObject, String propertyName, boolean write) {
		try {
			// A property is found only when Introspector reports one of exactly that name, which
			// includes class from Object.getClass.
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(valueObject.getClass()).getPropertyDescriptors()) {
				if (descriptor.getName().equals(propertyName)) {
					return write ? descriptor.getWriteMethod() : descriptor.getReadMethod();
				}
			}
		} catch (IntrospectionException e) {
			throw new PropertyAccessException("Cannot inspect " + valueObject.getClass().getName(), e);
		}
		return null;
	}
}
