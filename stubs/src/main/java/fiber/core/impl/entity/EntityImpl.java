// Stand-in for the host model compiler's API (not part of this project): an entity, built in code.
package fiber.core.impl.entity;

import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class EntityImpl implements Entity {
	public static final Predicate<Property> isConstraint = new Predicate<Property>() {
		public boolean evaluate(Property property) {
			return property instanceof Constraint;
		}
	};

	private final String name;
	private final boolean persistent;
	private final List<Property> properties = new ArrayList<Property>();
	private final HashMap<String, Method> methods = new HashMap<String, Method>();

	public EntityImpl(String name, boolean persistent) {
		this.name = name;
		this.persistent = persistent;
	}

	public <P extends Property> P add(P property) {
		this.properties.add(property);
		return property;
	}

	public Method addMethod(Method method) {
		this.methods.put(method.getName(), method);
		return method;
	}

	public String getName() {
		return this.name;
	}

	public String getExpression() {
		return this.name;
	}

	public boolean isEntity() {
		return true;
	}

	public boolean isCollectionType() {
		return false;
	}

	public boolean isNumericType() {
		return false;
	}

	public Type getLeafType() {
		return this;
	}

	public boolean isSubtypeOf(Type type) {
		return this.equals(type);
	}

	public boolean isPersistentEntity() {
		return this.persistent;
	}

	public Property getProperty(String name) {
		return find(name, Property.class);
	}

	public DataProperty getDataProperty(String name) {
		return find(name, DataProperty.class);
	}

	public DerivedProperty getDerivedProperty(String name) {
		return find(name, DerivedProperty.class);
	}

	public Constraint getConstraint(String name) {
		return find(name, Constraint.class);
	}

	public Method getMethod(String name) {
		return this.methods.get(name);
	}

	public List<Property> getProperties() {
		return this.properties;
	}

	public List<DataProperty> getDataProperties() {
		return select(DataProperty.class);
	}

	public List<IdProperty> getIdProperties() {
		return select(IdProperty.class);
	}

	public List<DerivedProperty> getDerivedProperties() {
		return select(DerivedProperty.class);
	}

	public List<Constraint> getConstraints() {
		return select(Constraint.class);
	}

	public Set<DerivedProperty> getDependentProperties(Property property, boolean transitive) {
		Set<Property> read = new HashSet<Property>();
		read.add(property);
		Set<DerivedProperty> dependents = new HashSet<DerivedProperty>();
		boolean grown = true;
		while (grown) {
			grown = false;
			for (Property candidate : this.properties) {
				if (candidate.isDerived() && !dependents.contains(candidate)
						&& reads(((DerivedProperty) candidate).getExpression(), read)) {
					dependents.add((DerivedProperty) candidate);
					grown = transitive && read.add(candidate);
				}
			}
		}
		return dependents;
	}

	private static boolean reads(Term term, Set<Property> properties) {
		if (term instanceof PropertyReference && properties.contains(((PropertyReference) term).getProperty())) {
			return true;
		}
		for (Term subTerm : term.getSubTerms()) {
			if (reads(subTerm, properties)) {
				return true;
			}
		}
		return false;
	}

	/** Properties of the kind; derived properties leave constraints out. */
	private <P extends Property> List<P> select(Class<P> kind) {
		List<P> selected = new ArrayList<P>();
		for (Property property : this.properties) {
			if (kind.isInstance(property) && !(kind == DerivedProperty.class && property instanceof Constraint)) {
				selected.add(kind.cast(property));
			}
		}
		return selected;
	}

	private <P extends Property> P find(String name, Class<P> kind) {
		for (P property : select(kind)) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}
}
