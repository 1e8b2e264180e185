/*
 * Builds the model every test shares: three services of inline or externally answered functions,
 * and the Customer, Item and Order entities with data, derived and id properties, constraints,
 * styles and masks. The constructor declares each function before any expression calls it and
 * fills in all properties and styles, and only then asks EntityUtilityFactory for one
 * EntityUtility per entity, stored in utilities. newOrder and map build the value objects the
 * utilities read, which are plain maps keyed by property name. withServices then plugs test
 * implementations of the pricing and tax services and of Order's method into the Order utility.
 */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.service.Signature;
import fiber.core.api.style.Message;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.TypeImpl;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.gen.common.FunctionInlineTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static fiber.core.impl.type.AbstractNumericType.DOUBLE;
import static fiber.core.impl.type.AbstractNumericType.INTEGER;

/**
 * The model the tests share, built in code as a host would: Customer (bonus derived), Item (made
 * by a Customer), and Order, whose expressions use operators, the library, services, a method and
 * Customer's bonus.
 */
public class TestModel {
	/**
	 * One shared string type, used both for text properties and for the type of string literals.
	 */
	public static final Type STRING = StringTypeImpl.getInstance();

	/**
	 * Passed to the factory; ValidationTest reads its messages to find the warning for an unknown
	 * style aspect.
	 */
	public final BuildContext buildContext = new BuildContext();
	public final Model model = new Model();
	/**
	 * Holds the inline functions that the call helper invokes; pricing and tax below get no
	 * transform and depend on the implementations withServices installs.
	 */
	public final Service ops = this.model.addService(new Service("ops"));
	public final Service pricing = this.model.addService(new Service("pricing"));
	public final Service tax = this.model.addService(new Service("tax"));
	public final EntityImpl customer = this.model.addEntity(new EntityImpl("Customer", true));
	public final EntityImpl item = this.model.addEntity(new EntityImpl("Item", true));
	public final EntityImpl order = this.model.addEntity(new EntityImpl("Order", true));
	/**
	 * Keyed by entity name; the tests look up "Order" and "Item".
	 */
	public final Map<String, EntityUtility> utilities;

	public TestModel() {
		// Each pair is a function name and an inline template in which $1 and $2 stand for the
		// arguments; sum uses only $1 and hands the collection to CollectionFunc.collectionSum.
		for (String[] op : new String[][] { { "times", "($1 * $2)" }, { "plus", "($1 + $2)" },
				{ "atMost", "($1 <= $2)" }, { "above", "($1 > $2)" },
				{ "sum", "fiber.runtime.lib.CollectionFunc.collectionSum($1)" } }) {
			// Every function gets the same two-parameter signature, including sum, which is only
			// ever called with one argument.
			this.ops.addFunction(new Function(op[0], new Signature("a", "b"), new FunctionInlineTransform(op[1])));
		}
		this.pricing.addFunction(new Function("discount", new Signature("amount"), null));
		this.tax.addFunction(new Function("label", new Signature("amount"), null));
		// Only the name and signature are declared here; the body that answers it is the
		// EntityMethods set in withServices, which returns twice the amount.
		this.order.addMethod(new Method("twice", new Signature("amount")));

		this.customer.add(new IdProperty("id", INTEGER));
		// The length limit of 10 is what ValidationTest breaks with an 11-letter name.
		this.customer.add(new DataProperty("name", STRING, false)).setLength(10);
		// ref adds level as a required data property and returns a reference to it, so bonus is
		// level * 10, which gives 30 for newOrder's level 3.
		Term level = ref(this.customer, "level", INTEGER);
		this.customer.add(new DerivedProperty("bonus", INTEGER, call(INTEGER, "times", level, lit(INTEGER, 10))));
		this.item.add(new IdProperty("id", INTEGER));
		ref(this.item, "price", INTEGER);
		// The third argument false marks the value as required; ValidationTest expects a missing
		// maker to be reported as null.
		this.item.add(new DataProperty("maker", this.customer, false));

		this.order.add(new IdProperty("id", INTEGER));
		Term quantity = ref(this.order, "quantity", INTEGER);
		Term price = ref(this.order, "price", INTEGER);
		// code is optional (true), and its reference is kept so that noCode can test whether it is
		// missing.
		Term code = new PropertyReference(self(), this.order.add(new DataProperty("code", STRING, true)));
		this.order.add(new DataProperty("shipped", DateTypeImpl.getInstance(), true));
		DataProperty customerRef = this.order.add(new DataProperty("customer", this.customer, true,
				DataProperty.Kind.ASSOCIATION));
		DataProperty items = this.order.add(new DataProperty("items", new CollectionTypeImpl(this.item), true,
				DataProperty.Kind.AGGREGATION));
		this.order.add(new DataProperty("giftWrap", STRING, true)).setGuard(call(TypeImpl.BOOLEAN, "above", quantity, lit(INTEGER, 10)));
		this.order.add(new DataProperty("tags", new CollectionTypeImpl(STRING), true));
		// total is quantity * price, so newOrder's 5 * 20 gives 100.
		Term total = derived(this.order, "total", INTEGER, call(INTEGER, "times", quantity, price));
		// grand adds the customer's derived bonus through the association: 100 + 30 = 130 for
		// newOrder, the value the retriever test expects.
		derived(this.order, "grand", INTEGER, call(INTEGER, "plus", total, new PropertyReference(
				new PropertyReference(self(), customerRef), this.customer.getProperty("bonus"))));
		// firstPrice indexes the items aggregation at 0 and reads that Item's price, which is 11
		// in newOrder.
		derived(this.order, "firstPrice", INTEGER, new PropertyReference(new IndexLookup(
				new PropertyReference(self(), items), lit(INTEGER, 0)), this.item.getProperty("price")));
		// The literal collection holds quantity, 2 and 3, so for newOrder the sum is 5 + 2 + 3 =
		// 10.
		derived(this.order, "literalSum", INTEGER, call(INTEGER, "sum", new CollectionLiteral(
				new CollectionTypeImpl(INTEGER), quantity, lit(INTEGER, 2), lit(INTEGER, 3))));
		derived(this.order, "noCode", TypeImpl.BOOLEAN, new IsMissingTerm(code));
		// Coercing quantity to double keeps the product fractional: 5 becomes 5.0, and 5.0 * 0.5
		// gives 2.5.
		derived(this.order, "half", DOUBLE, call(DOUBLE, "times", new Coercion(DOUBLE, quantity), lit(DOUBLE, 0.5)));
		// With withServices' pricing implementation, discount returns amount - 1, so newOrder
		// gives (5 - 1) * 2 = 8.
		derived(this.order, "discounted", INTEGER, call(INTEGER, "times", new Invocation(INTEGER,
				new FunctionReference(this.pricing, "discount"), quantity), lit(INTEGER, 2)));
		derived(this.order, "label", STRING, new Invocation(STRING, new FunctionReference(this.tax, "label"), quantity));
		// Goes through the method twice rather than a service; with withServices this is 2 * 5 =
		// 10.
		derived(this.order, "doubled", INTEGER, new Invocation(INTEGER, new MethodReference("twice"), quantity));

		// maxQuantity holds while quantity <= 100; invalidOrder's 150 breaks it.
		Constraint maxQuantity = this.order.add(new Constraint("maxQuantity", call(TypeImpl.BOOLEAN, "atMost",
				quantity, lit(INTEGER, 100))));
		// The error message comes from bundle key tooMany with the arguments quantity and 100;
		// ValidationTest expects "Quantity 150 is over 100".
		style(maxQuantity).getMessageAspects().put("error", new Message(lit(STRING, "fiber.runtime.messages"),
				lit(STRING, "tooMany"), new CollectionLiteral(new CollectionTypeImpl(INTEGER), quantity, lit(INTEGER, 100)), null));
		// This constraint has no message, so a failure is reported with the generic text
		// "Constraint "positiveTotal" failed".
		this.order.add(new Constraint("positiveTotal", call(TypeImpl.BOOLEAN, "above", total, lit(INTEGER, 0))));
		Style priceStyle = style(this.order.getProperty("price"));
		// Price gets two validations: above 0 with its own text, and at most 5000 with no text,
		// which falls back to the generic "Validation for property "price" failed".
		priceStyle.getValidations().add(new Validation(call(TypeImpl.BOOLEAN, "above", price, lit(INTEGER, 0)),
				null, null, null, lit(STRING, "Price must be positive")));
		priceStyle.getValidations().add(new Validation(call(TypeImpl.BOOLEAN, "atMost", price, lit(INTEGER, 5000)),
				null, null, null, null));
		// The hint is read from bundle key priceHint with price as its argument, which gives
		// "Price 20 is per unit" for newOrder.
		priceStyle.getMessageAspects().put("hint", new Message(lit(STRING, "fiber.runtime.messages"),
				lit(STRING, "priceHint"), new CollectionLiteral(new CollectionTypeImpl(INTEGER), price), null));
		// The display picture shows two decimals, so 1234 displays as "1,234.00"; the edit picture
		// accepts whole numbers only.
		mask(priceStyle, MaskImpl.MaskDataType.NUMERIC, "z,zz9.99", "z,zz9");
		// Nine digits display as 3-2-4 groups with dashes, and the edit mask expects the same
		// dashes on input.
		mask(style(this.order.getProperty("code")), MaskImpl.MaskDataType.TEXT, "999-99-9999", "999-99-9999");
		// Dates display month first but are edited day first, so display and parse use different
		// pictures.
		mask(style(this.order.getProperty("shipped")), MaskImpl.MaskDataType.DATE, "date{MM/DD/YYYY}", "date{DD.MM.YYYY}");
		// The label has no bundle or key, only the fixed text "Total", which getMessageAspect
		// returns as it is.
		style(this.order.getProperty("total")).getMessageAspects().put("label", new Message(null, null, null,
				lit(STRING, "Total")));

		// Called last so that every entity, property, style and function above already exists when
		// the utilities are built.
		this.utilities = EntityUtilityFactory.createEntityUtilities(this.model, this.buildContext);
	}

	/** A valid order of 5 at 20 for customer 7 (level 3), with two items and no code. */
	public static HashMap<String, Object> newOrder() {
		// The same customer map is the order's customer and the maker of both items, so a change
		// made through one path shows in all three.
		HashMap<String, Object> customer = map("id", 7, "name", "Ann", "level", 3);
		ArrayList<Object> items = new ArrayList<Object>(Arrays.asList(map("id", 1, "price", 11, "maker", customer),
				map("id", 2, "price", 12, "maker", customer)));
		// The optional properties code, shipped, giftWrap and tags are left out, which keeps this
		// order both valid and without a code.
		return map("id", 1, "quantity", 5, "price", 20, "customer", customer, "items", items);
	}

	/**
	 * Arguments alternate key and value; a non-String key throws ClassCastException, and an odd
	 * count throws ArrayIndexOutOfBoundsException when the last value is read.
	 */
	public static HashMap<String, Object> map(Object... entries) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < entries.length; i += 2) {
			map.put((String) entries[i], entries[i + 1]);
		}
		return map;
	}

	/** Sets the implementations of the pricing and tax services and of Order's method. */
	public EntityUtility withServices() {
		// Changes the utility kept in utilities, so later lookups of "Order" on this TestModel see
		// the same implementations.
		EntityUtility utility = this.utilities.get("Order");
		utility.setModelServiceImpl("pricing", new ModelService() {
			public Object evaluate(String functionName, HashMap<String, Object> arguments) {
				// Unboxes amount, so an argument that is null or not an Integer throws instead of
				// returning a value.
				return (Integer) arguments.get("amount") - 1;
			}
		});
		utility.setAllModelServicesImpl(new AllModelServices() {
			public Object evaluate(Model model, String serviceName, String functionName,
					HashMap<String, Object> arguments, fiber.runtime.property.PropertyUtility propertyUtil) {
				// The catch-all implementation returns "service.function:amount", for example
				// "tax.label:5" when asked for tax's label with amount 5.
				return serviceName + "." + functionName + ":" + arguments.get("amount");
			}
		});
		utility.setEntityMethodsImpl(new EntityMethods() {
			public void setPropertyUtil(fiber.runtime.property.PropertyUtility propertyUtil) {
			}

			public void setEntityUtility(EntityUtility entityUtility) {
			}

			// Ignores the method name and the value object and doubles the amount; the two setters
			// above keep nothing.
			public Object evaluate(String methodName, Object valueObject, HashMap<String, Object> arguments) {
				return 2 * (Integer) arguments.get("amount");
			}
		});
		return utility;
	}

	/**
	 * Always refers to Order, so it is used only for Order's own properties.
	 */
	private ThisReference self() {
		return new ThisReference(this.order);
	}

	/**
	 * Both adds a required data property and returns a this-reference to it, so one call declares
	 * a property and gives the term that uses it.
	 */
	private Term ref(EntityImpl entity, String name, Type type) {
		return new PropertyReference(new ThisReference(entity), entity.add(new DataProperty(name, type, false)));
	}

	private Term derived(EntityImpl entity, String name, Type type, Term expression) {
		return new PropertyReference(new ThisReference(entity), entity.add(new DerivedProperty(name, type, expression)));
	}

	private Term call(Type type, String function, Term... arguments) {
		return new Invocation(type, new FunctionReference(this.ops, function), arguments);
	}

	private static Literal lit(Type type, Object value) {
		return new Literal(type, value);
	}

	/**
	 * Installs a fresh Style each time and replaces any earlier one, which is why price's style is
	 * fetched once into priceStyle and reused.
	 */
	private static Style style(Property property) {
		property.setStyle(new Style());
		return property.getStyle();
	}

	/**
	 * Both masks share one data type, stored under the keys "display-mask" and "edit-mask".
	 */
	private static void mask(Style style, MaskImpl.MaskDataType type, String display, String edit) {
		style.getMasks().put("display-mask", new MaskImpl(type, lit(STRING, display)));
		style.getMasks().put("edit-mask", new MaskImpl(type, lit(STRING, edit)));
	}
}
