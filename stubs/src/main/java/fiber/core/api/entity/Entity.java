// Stand-in for the host model compiler's API (not part of this project): an entity of a model.
package fiber.core.api.entity;

import fiber.core.api.type.Type;

import java.util.List;
import java.util.Set;

public interface Entity extends Type {
	Property getProperty(String name);
	DataProperty getDataProperty(String name);
	DerivedProperty getDerivedProperty(String name);
	Constraint getConstraint(String name);
	Method getMethod(String name);
	/** Data and derived properties and constraints, in the order they were added. */
	List<Property> getProperties();
	List<DataProperty> getDataProperties();
	List<IdProperty> getIdProperties();
	/** Derived properties other than constraints. */
	List<DerivedProperty> getDerivedProperties();
	List<Constraint> getConstraints();
	boolean isPersistentEntity();
	/** Derived properties and constraints whose expressions read property. */
	Set<DerivedProperty> getDependentProperties(Property property, boolean transitive);
}
