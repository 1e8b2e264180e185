/*
 * Second formatter used next to EntityUtilityTermFormatter when a derived property is read through
 * a reference: it writes where the computed value is cached, while valueFormatter writes where the
 * real values are read. Each reference level becomes one cacheInternalGetPropertyRouter call on
 * the generated class's entityUtility, with the cache object, the property name, the real object
 * and the base type's name.
 */
package fiber.runtime.gen;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.gen.java.JavaTypeHelper;

/**
 * Formats the base of a derived property read from another object into the object on which that
 * derived value is stored: outValueObject for this, and for a property of it the object that
 * cacheInternalGetPropertyRouter keeps there.
 */
public class CacheBuildingTermFormatter extends BaseRuntimeTermFormatter {

	/**
	 * Formats the real objects that the cached ones stand for.
	 */
	private final EntityUtilityTermFormatter valueFormatter;

	public CacheBuildingTermFormatter(JavaTypeHelper typeHelper, Model model,
			BuildContext buildContext, EntityUtilityTermFormatter valueFormatter) {
		super(typeHelper, model, buildContext);
		this.valueFormatter = valueFormatter;
	}

	@Override
	public String visitThisReference(ThisReference term) {
		return "outValueObject";
	}

	@Override
	public String visitPropertyReference(PropertyReference term) {
		Term base = term.getBaseTerm();
		// With this as base the real object is inValueObject; any other base is formatted as a
		// value, while base.accept(this) below builds its cache counterpart, which bottoms out at
		// outValueObject.
		String inValueObject = (base instanceof ThisReference) ? "inValueObject" : base.accept(this.valueFormatter);
		return "entityUtility.cacheInternalGetPropertyRouter(" + base.accept(this) + ", \""
				+ term.getPropertyName() + "\", " + inValueObject + ", \"" + term.getBaseType().getName() + "\")";
	}

	@Override
	public String visitIndexLookup(IndexLookup term) {
		// The list comes from the cache side, while the index is an ordinary value.
		return "((java.util.List) " + term.getBase().accept(this) + ")"
				+ ".get(" + term.getIndex().accept(this.valueFormatter) + ")";
	}
}
