// Stand-in for the host model compiler's API (not part of this project): a property of an entity.
package fiber.core.api.entity;

import fiber.core.api.style.Style;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

public class Property {
	private final String name;
	private final Type type;
	private Style style;
	private Term guard;

	public Property(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public Type getType() {
		return this.type;
	}

	public Style getStyle() {
		return this.style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	/** The boolean term that tells when the property is available, or null. */
	public Term getGuard() {
		return this.guard;
	}

	public void setGuard(Term guard) {
		this.guard = guard;
	}

	public boolean hasGuard() {
		return this.guard != null;
	}

	public boolean isData() {
		return false;
	}

	public boolean isDerived() {
		return false;
	}

	public boolean isAssociation() {
		return false;
	}

	public boolean isAggregation() {
		return false;
	}
}
