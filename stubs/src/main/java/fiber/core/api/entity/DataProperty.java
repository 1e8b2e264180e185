// Stand-in for the host model compiler's API (not part of this project): a stored property.
package fiber.core.api.entity;

import fiber.core.api.type.Type;

public class DataProperty extends Property {
	/** How a property refers to objects of another entity. */
	public enum Kind { PLAIN, ASSOCIATION, AGGREGATION }

	private final boolean optional;
	private final Kind kind;
	private int length;

	public DataProperty(String name, Type type, boolean optional) {
		this(name, type, optional, Kind.PLAIN);
	}

	public DataProperty(String name, Type type, boolean optional, Kind kind) {
		super(name, type);
		this.optional = optional;
		this.kind = kind;
	}

	public boolean isOptional() {
		return this.optional;
	}

	/** The length limit of a string, or 0 for none. */
	public int getLength() {
		return this.length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public boolean isData() {
		return true;
	}

	@Override
	public boolean isAssociation() {
		return this.kind == Kind.ASSOCIATION;
	}

	@Override
	public boolean isAggregation() {
		return this.kind == Kind.AGGREGATION;
	}
}
