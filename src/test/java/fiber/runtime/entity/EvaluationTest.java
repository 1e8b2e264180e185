/*
 * JUnit tests that drive a compiled test model through its Order utility: derived values, service
 * and method calls, population, guards, identity, beans and proxies, destruction and error
 * reporting. JUnit creates a new instance for each test, so every test compiles its own model, and
 * changes such as destroy or setModelServiceImpl don't reach other tests. expectFailure checks
 * that a problem surfaces as EntityUtilityException with a given text.
 */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.service.Signature;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.type.AbstractNumericType;
import fiber.gen.common.FunctionInlineTransform;
import fiber.runtime.proxy.PropertyProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static fiber.runtime.entity.TestModel.map;
import static fiber.runtime.entity.TestModel.newOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EvaluationTest {
	private final TestModel testModel = new TestModel();
	/**
	 * Unlike the bare TestModel in functionWithoutImplementationGivesNullAndAWarning, this one
	 * comes with service implementations.
	 */
	private final EntityUtility orders = this.testModel.withServices();

	@Test
	public void factoryCreatesAUtilityPerEntityJoinedToTheOthers() {
		// The keys keep the model's entity order, and the associated utility is the very object
		// held in the map.
		assertEquals(Arrays.asList("Customer", "Item", "Order"), new ArrayList<String>(this.testModel.utilities.keySet()));
		assertSame(this.testModel.utilities.get("Customer"), this.orders.getAssociatedEntityUtility("Customer"));
		// bonus is derived from level: level 3 gives 30.
		assertEquals(30, this.testModel.utilities.get("Customer").getPropertyValue("bonus", map("level", 3)));
	}

	@Test
	public void expressionsUseIndexLiteralMissingAndCoercion() {
		HashMap<String, Object> order = newOrder();
		assertEquals(11, this.orders.getPropertyValue("firstPrice", order));
		assertEquals(10, this.orders.getPropertyValue("literalSum", order));
		assertEquals(true, this.orders.getPropertyValue("noCode", order));
		assertEquals(2.5, this.orders.getPropertyValue("half", order));
		// Setting a code turns noCode from true to false, so newOrder carries no code.
		order.put("code", "123456789");
		assertEquals(false, this.orders.getPropertyValue("noCode", order));
	}

	@Test
	public void derivedValueReadsAnotherDerivedValueAndTheAssociatedObject() {
		HashMap<String, Object> order = newOrder();
		// Reading grand also stores total, 100, on the order and the customer's bonus, 30, on the
		// nested customer map.
		assertEquals(130, this.orders.getPropertyValue("grand", order));
		assertEquals(100, order.get("total"));
		assertEquals(30, ((Map<?, ?>) order.get("customer")).get("bonus"));
	}

	@Test
	public void functionsAndMethodsReachTheirImplementations() {
		HashMap<String, Object> order = newOrder();
		// discount(5) is 4, then times 2: the service call stays whole as an operand.
		assertEquals(8, this.orders.getPropertyValue("discounted", order));
		assertEquals("tax.label:5", this.orders.getPropertyValue("label", order));
		assertEquals(10, this.orders.getPropertyValue("doubled", order));
		// Installing an implementation for the tax service replaces the one given by withServices
		// for later evaluations.
		this.orders.setModelServiceImpl("tax", new ModelService() {
			public Object evaluate(String functionName, HashMap<String, Object> arguments) {
				return "own";
			}
		});
		assertEquals("own", this.orders.getPropertyValue("label", order));
	}

	@Test
	public void functionWithoutImplementationGivesNullAndAWarning() {
		TestModel bare = new TestModel();
		// Without implementations a function call yields null, and the first build message is a
		// warning naming the function.
		assertNull(bare.utilities.get("Order").getPropertyValue("label", newOrder()));
		assertTrue(bare.buildContext.getMessages().get(0).startsWith("warn: Function \"label\""));
	}

	@Test
	public void populateSetsAllOrASubsetAndKeepsSetValuesOnlyWithoutOverride() {
		HashMap<String, Object> order = newOrder();
		// With one argument the order is both input and output.
		this.orders.populateDerivedProperties(order);
		assertEquals(130, order.get("grand"));
		assertEquals(8, order.get("discounted"));
		// With overrideSetValues false the existing 1 for total stays; with true it is recomputed
		// to 100; a name list limits the output to total alone.
		order.put("total", 1);
		this.orders.populateDerivedProperties(order, order, false);
		assertEquals(1, order.get("total"));
		this.orders.populateDerivedProperties(order, order, true);
		assertEquals(100, order.get("total"));
		HashMap<String, Object> out = new HashMap<String, Object>();
		this.orders.populateDerivedProperties(order, out, true, Arrays.asList("total"));
		assertEquals(map("total", 100), out);
	}

	@Test
	public void populateIntoSeparateOutputLeavesTheInputAlone() {
		HashMap<String, Object> order = newOrder();
		HashMap<String, Object> out = new HashMap<String, Object>();
		// Derived values, including the customer's bonus nested under customer, go only to out;
		// the input order and its customer map stay unchanged.
		this.orders.populateDerivedProperties(order, out);
		assertEquals(130, out.get("grand"));
		assertEquals(map("bonus", 30), out.get("customer"));
		assertFalse(order.containsKey("total"));
		assertFalse(((Map<?, ?>) order.get("customer")).containsKey("bonus"));
	}

	@Test
	public void guardDecidesAvailability() {
		HashMap<String, Object> order = newOrder();
		assertFalse(this.orders.isPropertyAvailable("giftWrap", order));
		assertTrue(this.orders.isPropertyAvailable("quantity", order));
		assertFalse(names(this.orders.getAvailableProperties(order)).contains("giftWrap"));
		// Quantity 11 makes the guard true, and giftWrap then also appears among the available
		// properties.
		order.put("quantity", 11);
		assertTrue(this.orders.isPropertyAvailable("giftWrap", order));
		assertTrue(names(this.orders.getAvailableProperties(order)).contains("giftWrap"));
	}

	@Test
	public void identityMapHoldsTheIdProperties() {
		assertEquals(map("id", 1), this.orders.getIdentityMap(newOrder()));
		// A null value object fails with a message containing may not be null.
		expectFailure(new Runnable() {
			public void run() {
				EvaluationTest.this.orders.getIdentityMap(null);
			}
		}, "may not be null");
	}

	@Test
	public void beansAndProxiesAreValueObjects() {
		final HashMap<String, Object> values = newOrder();
		CustomerBean customer = new CustomerBean();
		customer.setLevel(4);
		// The customer is a bean, read and written through getters and setters; the order is a
		// PropertyProxy over the values map.
		values.put("customer", customer);
		PropertyProxy order = new PropertyProxy() {
			public Object getValue(String propertyName) {
				return values.get(propertyName);
			}

			public void setValue(String propertyName, Object value) {
				values.put(propertyName, value);
			}
		};
		// Level 4 raises the bonus to 40 and grand from 130 to 140; the bonus can only reach the
		// bean through setBonus, and total reaches values through the proxy's setValue.
		assertEquals(140, this.orders.getPropertyValue("grand", order));
		assertEquals(Integer.valueOf(40), customer.getBonus());
		assertEquals(100, values.get("total"));
	}

	@Test
	public void destroyedUtilityCanNotBeUsed() {
		// After destroy, use fails with NullPointerException.
		this.orders.destroy();
		try {
			this.orders.getPropertyValue("total", newOrder());
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void evaluationProblemsAreReported() {
		// An unknown property, a derived read of a data property and a missing association each
		// fail with their own message.
		expectFailure(new Runnable() {
			public void run() {
				EvaluationTest.this.orders.isPropertyAvailable("nothing", newOrder());
			}
		}, "property does not exist");
		expectFailure(new Runnable() {
			public void run() {
				EvaluationTest.this.orders.getPropertyValue("quantity", newOrder());
			}
		}, "is not a derived property");
		expectFailure(new Runnable() {
			public void run() {
				HashMap<String, Object> order = newOrder();
				order.remove("customer");
				EvaluationTest.this.orders.getPropertyValue("grand", order);
			}
		}, "use the \"missing\" built-in");
	}

	@Test
	public void compileFailureIsReported() {
		final Model model = new Model();
		Service service = model.addService(new Service("broken"));
		// The inline transform (1 +) is not valid Java, so compiling entity Bad fails; the error
		// is thrown and also recorded as the first build message.
		service.addFunction(new Function("f", new Signature(), new FunctionInlineTransform("(1 +)")));
		model.addEntity(new EntityImpl("Bad", true)).add(new DerivedProperty("x", AbstractNumericType.INTEGER,
				new Invocation(AbstractNumericType.INTEGER, new FunctionReference(service, "f"))));
		final BuildContext buildContext = new BuildContext();
		expectFailure(new Runnable() {
			public void run() {
				EntityUtilityFactory.createEntityUtilities(model, buildContext);
			}
		}, "failed to compile");
		assertTrue(buildContext.getMessages().get(0).startsWith("error: Evaluators of the model failed to compile"));
	}

	/**
	 * Only EntityUtilityException is caught: the AssertionError of fail passes through, and any
	 * other exception fails the test as well.
	 */
	static void expectFailure(Runnable action, String message) {
		try {
			action.run();
			fail("expected: " + message);
		} catch (EntityUtilityException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * Drains the iterator into a list of property names.
	 */
	private static List<String> names(Iterator<Property> properties) {
		List<String> names = new ArrayList<String>();
		while (properties.hasNext()) {
			names.add(properties.next().getName());
		}
		return names;
	}

	/**
	 * Public and static with public accessors, so Introspector finds id, name, level and bonus;
	 * bonus stays null until the utility sets it.
	 */
	public static class CustomerBean {
		private Integer id = 8;
		private String name = "Bo";
		private Integer level;
		private Integer bonus;

		public Integer getId() {
			return this.id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getLevel() {
			return this.level;
		}

		public void setLevel(Integer level) {
			this.level = level;
		}

		public Integer getBonus() {
			return this.bonus;
		}

		public void setBonus(Integer bonus) {
			this.bonus = bonus;
		}
	}
}
