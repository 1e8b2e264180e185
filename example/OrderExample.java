/*
 * Builds a model in code with one service of inline operators and two entities, compiles it into
 * one utility per entity, then runs two orders through derivation, validation, the guard and the
 * display mask. The helper data both adds an integer data property to its entity and returns a
 * reference to it, so properties appear on each entity in the order the code reaches them. The
 * model must be complete before createEntityUtilities, because the factory reads and compiles
 * every expression at that moment.
 */
import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.service.Signature;
import fiber.core.api.style.Message;
import fiber.core.api.style.Style;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.type.TypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.gen.common.FunctionInlineTransform;
import fiber.runtime.entity.EntityUtility;
import fiber.runtime.entity.EntityUtilityFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static fiber.core.impl.type.AbstractNumericType.INTEGER;

/**
 * Builds a small model in code, as the host model compiler would, creates its utilities, and
 * evaluates, validates and formats a valid and an invalid order.
 */
public class OrderExample {
	/**
	 * The one service of the model: main gives it the operator functions, and call refers to them
	 * by name, so every function name passed to call must be one of the four added below.
	 */
	private static final Service OPS = new Service("ops");

	public static void main(String[] args) {
		Model model = new Model();
		model.addService(OPS);
		// Each pair is a function name and an inline transform in which $1 and $2 stand for the
		// first and second argument of the two-parameter signature, so times(quantity, price) is
		// inlined as the product of its two operands in parentheses.
		String[][] operators = { { "times", "($1 * $2)" }, { "minus", "($1 - $2)" }, { "atMost", "($1 <= $2)" },
				{ "above", "($1 > $2)" } };
		for (String[] operator : operators) {
			OPS.addFunction(new Function(operator[0], new Signature("a", "b"), new FunctionInlineTransform(operator[1])));
		}

		EntityImpl customer = model.addEntity(new EntityImpl("Customer", false));
		customer.add(new IdProperty("id", INTEGER));
		Term level = data(customer, "level");
		// discount is level times 10, so the level-2 customer of the first order gets 20 and the
		// level-1 customer of the second gets 10.
		DerivedProperty discount = customer.add(new DerivedProperty("discount", INTEGER,
				call(INTEGER, "times", level, new Literal(INTEGER, 10))));

		EntityImpl order = model.addEntity(new EntityImpl("Order", false));
		order.add(new IdProperty("id", INTEGER));
		Term quantity = data(order, "quantity");
		Term price = data(order, "price");
		// An association to Customer; on an order its value is the customer map that order(...)
		// nests under the key customer.
		DataProperty customerRef = order.add(new DataProperty("customer", customer, false, DataProperty.Kind.ASSOCIATION));
		// giftWrap is available only when quantity is above 10: quantity 4 in the first order
		// gives false, 150 in the second gives true.
		order.add(new DataProperty("giftWrap", StringTypeImpl.getInstance(), true))
				.setGuard(call(TypeImpl.BOOLEAN, "above", quantity, new Literal(INTEGER, 10)));
		// total is quantity times price: 4 * 250 = 1000 for order 1 and 150 * 1999 = 299850 for
		// order 2.
		DerivedProperty total = order.add(new DerivedProperty("total", INTEGER, call(INTEGER, "times", quantity, price)));
		// net reads total on this and discount through the customer association: 1000 - 20 = 980
		// for order 1 and 299850 - 10 = 299840 for order 2.
		order.add(new DerivedProperty("net", INTEGER, call(INTEGER, "minus", new PropertyReference(new ThisReference(order), total),
				new PropertyReference(new PropertyReference(new ThisReference(order), customerRef), discount))));
		// The style must exist before masks are put on it; the factory compiles the picture of the
		// display-mask, which formatWithDisplayMask then uses for total.
		total.setStyle(new Style());
		total.getStyle().getMasks().put("display-mask", new MaskImpl(MaskImpl.MaskDataType.NUMERIC,
				new Literal(StringTypeImpl.getInstance(), "z,zz9.99")));
		// maxQuantity holds when quantity is at most 100, so order 1 with 4 passes and order 2
		// with 150 fails.
		Constraint maxQuantity = order.add(new Constraint("maxQuantity",
				call(TypeImpl.BOOLEAN, "atMost", quantity, new Literal(INTEGER, 100))));
		maxQuantity.setStyle(new Style());
		// Only the text of the error aspect is given; bundle, key and tokens are null, so the
		// factory builds no evaluator for them.
		maxQuantity.getStyle().getMessageAspects().put("error", new Message(null, null, null,
				new Literal(StringTypeImpl.getInstance(), "An order holds at most 100 items")));

		// Compiles every expression in memory with the JDK compiler; this needs a JDK at run time,
		// and a compile failure throws EntityUtilityException.
		Map<String, EntityUtility> utilities = EntityUtilityFactory.createEntityUtilities(model, new BuildContext());
		EntityUtility orders = utilities.get("Order");
		// Order 1 has 4 items at 250 for a level-2 customer; order 2 has 150 items at 1999 for a
		// level-1 customer, which breaks maxQuantity.
		show(orders, order(1, 4, 250, 2));
		show(orders, order(2, 150, 1999, 1));
	}

	private static void show(EntityUtility orders, HashMap<String, Object> order) {
		// Derived values are stored into the order map itself, and the customer's discount into
		// the nested customer map, so the lines below read them as plain entries.
		orders.populateDerivedProperties(order);
		List<String> failures = new ArrayList<String>();
		// failures collects the names of failed constraints and stays empty for a valid order;
		// deepTraversal is true.
		boolean valid = orders.validate(order, failures, true);
		System.out.println("Order " + order.get("id") + ": " + order.get("quantity") + " x " + order.get("price"));
		// The cast holds because order(...) always stores the customer as a HashMap.
		System.out.println("  total " + order.get("total") + ", net " + order.get("net") + " after the customer's discount of "
				+ ((Map<?, ?>) order.get("customer")).get("discount"));
		System.out.println("  valid: " + valid + " " + failures);
		System.out.println("  gift wrap available: " + orders.isPropertyAvailable("giftWrap", order));
		System.out.println("  total shown as: " + orders.formatWithDisplayMask("total", order));
	}

	private static HashMap<String, Object> order(int id, int quantity, int price, int customerLevel) {
		// The customer reuses the order's id, so each order gets its own customer object, whose
		// level feeds discount.
		HashMap<String, Object> customer = new HashMap<String, Object>();
		customer.put("id", id);
		customer.put("level", customerLevel);
		HashMap<String, Object> order = new HashMap<String, Object>();
		order.put("id", id);
		order.put("quantity", quantity);
		order.put("price", price);
		order.put("customer", customer);
		return order;
	}

	private static Term data(EntityImpl entity, String name) {
		// Adds the property to entity as a side effect and returns this.name as a term, so it is
		// called once per property.
		return new PropertyReference(new ThisReference(entity), entity.add(new DataProperty(name, INTEGER, false)));
	}

	/**
	 * The arguments are passed in order and fill the $1 and $2 of the function's transform; type
	 * is the declared result type of the invocation.
	 */
	private static Term call(Type type, String function, Term... arguments) {
		return new Invocation(type, new FunctionReference(OPS, function), arguments);
	}
}
