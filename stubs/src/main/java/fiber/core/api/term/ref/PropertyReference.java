// Stand-in for the host model compiler's API (not part of this project): base.property.
package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

public class PropertyReference extends Term {
	private final Property property;

	public PropertyReference(Term baseTerm, Property property) {
		super(property.getType(), baseTerm);
		this.property = property;
	}

	public Term getBaseTerm() {
		return getSubTerms().get(0);
	}

	/** The entity that owns the property. */
	public Type getBaseType() {
		return getBaseTerm().getType();
	}

	public Property getProperty() {
		return this.property;
	}

	public String getPropertyName() {
		return this.property.getName();
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitPropertyReference(this);
	}
}
