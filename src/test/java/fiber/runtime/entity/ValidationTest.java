/*
 * Tests the Order and Item utilities built by TestModel: value validation through constraints and
 * property validations, structural checks, message aspects, masks, lazy loading through a
 * ValueObjectRetriever, and the errors raised for bad requests. Each test starts from newOrder or
 * invalidOrder and collects failure texts into one set, which is cleared between checks inside a
 * test.
 */
package fiber.runtime.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import fiber.core.api.entity.Entity;

import org.junit.Test;

import static fiber.runtime.entity.EvaluationTest.expectFailure;
import static fiber.runtime.entity.TestModel.map;
import static fiber.runtime.entity.TestModel.newOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ValidationTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh model, fresh utilities
	 * and an empty failure set.
	 */
	private final TestModel testModel = new TestModel();
	private final EntityUtility orders = this.testModel.utilities.get("Order");
	/**
	 * Being a set, it folds duplicate messages into one and ignores their order, so the assertions
	 * compare contents only.
	 */
	private final HashSet<String> failures = new HashSet<String>();

	/**
	 * A quantity of 150 breaks maxQuantity, and a price of -1 fails price > 0 and makes total 150
	 * * -1 = -150, which breaks positiveTotal.
	 */
	private HashMap<String, Object> invalidOrder() {
		HashMap<String, Object> order = newOrder();
		order.put("quantity", 150);
		order.put("price", -1);
		return order;
	}

	@Test
	public void validateCollectsConstraintAndValidationMessages() {
		// newOrder passes everything: 5 <= 100, a total of 100 > 0, and a price of 20 between 0
		// and 5000.
		assertTrue(this.orders.validate(newOrder(), this.failures, true));
		// A null failure collection is accepted; the result alone reports the failure.
		assertFalse(this.orders.validate(invalidOrder(), null, true));
		assertFalse(this.orders.validate(invalidOrder(), this.failures, true));
		// The price <= 5000 validation still holds at -1, so only three messages appear.
		assertEquals(new HashSet<String>(Arrays.asList("Quantity 150 is over 100", "Constraint \"positiveTotal\" failed",
				"Price must be positive")), this.failures);
	}

	@Test
	public void validateChoosesConstraintsAndProperties() {
		// The named constraints are left out, so only price's own validation message remains.
		this.orders.validate(invalidOrder(), Arrays.asList("maxQuantity", "positiveTotal"), this.failures, true);
		assertEquals(new HashSet<String>(Arrays.asList("Price must be positive")), this.failures);
		this.failures.clear();
		// Only the listed constraint runs; property validations are not checked here.
		this.orders.validateSubsetOfConstraints(invalidOrder(), Arrays.asList("maxQuantity"), this.failures, true);
		assertEquals(new HashSet<String>(Arrays.asList("Quantity 150 is over 100")), this.failures);
		this.failures.clear();
		// Besides price's validations, positiveTotal is included because total reads price;
		// maxQuantity, which reads only quantity, is not.
		this.orders.validateRelevantToProperties(invalidOrder(), Arrays.asList("price"), this.failures, true);
		assertEquals(new HashSet<String>(Arrays.asList("Price must be positive", "Constraint \"positiveTotal\" failed")),
				this.failures);
		this.failures.clear();
		HashMap<String, Object> order = newOrder();
		// 6000 passes the check above 0 but fails the one at most 5000, and that validation has no
		// text, so the generic message is used.
		order.put("price", 6000);
		assertFalse(this.orders.validateProperty("price", order, this.failures));
		assertEquals(new HashSet<String>(Arrays.asList("Validation for property \"price\" failed")), this.failures);
	}

	@Test
	public void structureChecksTypesLengthsNullsAndListMembers() {
		assertTrue(this.orders.isStructurallyValid(newOrder(), this.failures, true));
		HashMap<String, Object> order = newOrder();
		// Four structural faults: quantity is a String, the required price is null, tags holds an
		// Integer, and the customer's name has 11 characters against a limit of 10.
		order.put("quantity", "5");
		order.put("price", null);
		order.put("tags", Arrays.asList(1));
		((Map<String, Object>) order.get("customer")).put("name", "Bartholomew");
		// With false the referenced customer is not traversed, so its name fault is missing and
		// only 3 failures are counted.
		assertFalse(this.orders.isStructurallyValid(order, this.failures, false));
		assertEquals(3, this.failures.size());
		assertFalse(this.orders.isStructurallyValid(order, null, true));
		this.failures.clear();
		assertFalse(this.orders.isStructurallyValid(order, this.failures, true));
		// With true the customer is traversed and its name adds the fourth failure.
		assertEquals(4, this.failures.size());
		assertTrue(this.failures.contains("Property \"name\" of Entity \"Customer\" exceeds its length limit of 10"));
		assertTrue(this.failures.contains("All members of list representing Property \"tags\" of Entity \"Order\" "
				+ "must be \"java.lang.String\""));
		this.failures.clear();
		assertFalse(this.orders.validatePropertyStructure("tags", order, this.failures, false));
	}

	@Test
	public void nullReferenceAndNullListMemberAreReportedNotTraversed() {
		HashMap<String, Object> order = newOrder();
		((List<Object>) order.get("items")).add(null);
		assertFalse(this.orders.validatePropertyStructure("items", order, this.failures, true));
		assertTrue(this.failures.iterator().next().endsWith("Sparse collections are currently not supported"));
		this.failures.clear();
		EntityUtility items = this.testModel.utilities.get("Item");
		assertFalse(items.validatePropertyStructure("maker", map("id", 1, "price", 2), this.failures, false));
		// Both calls add the same text, and the set keeps it once.
		assertFalse(items.validatePropertyStructure("maker", map("id", 1, "price", 2), this.failures, true));
		assertEquals(new HashSet<String>(Arrays.asList("Property \"maker\" of Entity \"Item\" cannot be null")),
				this.failures);
		// The last data property, a reference not traversed, must not hide the failure before it.
		assertFalse(items.isStructurallyValid(map("id", 1, "price", "2", "maker", map()), this.failures, false));
	}

	@Test
	public void messageAspectsComeFromBundleOrText() {
		assertEquals("Price 20 is per unit", this.orders.getMessageAspect("price", "hint", newOrder()));
		assertEquals("Total", this.orders.getMessageAspect("total", "label", newOrder()));
		// An unknown aspect gives an empty string and records a warning as the build context's
		// first message.
		assertEquals("", this.orders.getMessageAspect("price", "nothing", newOrder()));
		assertTrue(this.testModel.buildContext.getMessages().get(0).startsWith("warn: Style aspect, \"nothing\""));
	}

	@Test
	public void masksFormatAndParseDatesNumbersAndText() {
		HashMap<String, Object> order = newOrder();
		order.put("price", 1234);
		order.put("code", "123456789");
		order.put("shipped", new GregorianCalendar(2026, 11, 16).getTime());
		// The display picture pads the fraction, so 1234 displays as "1,234.00".
		assertEquals("1,234.00", this.orders.formatWithDisplayMask("price", order));
		assertEquals("123-45-6789", this.orders.formatWithDisplayMask("code", order));
		assertEquals("12/16/2026", this.orders.formatWithDisplayMask("shipped", order));
		HashMap<String, Object> parsed = new HashMap<String, Object>();
		// Each parse returns the canonical text and stores a typed value under the property in
		// parsed; the date comes back in year-month-day form.
		assertEquals("987", this.orders.parseWithEditMask("987", "price", parsed, true));
		assertEquals("987654321", this.orders.parseWithEditMask("987-65-4321", "code", parsed, true));
		assertEquals("2027-01-02", this.orders.parseWithEditMask("02.01.2027", "shipped", parsed, true));
		assertEquals(map("price", 987, "code", "987654321", "shipped", new GregorianCalendar(2027, 0, 2).getTime()), parsed);
		// Text in canonical form does not fit the day-first edit picture, so the result is null.
		assertNull(this.orders.parseWithEditMask("2027-01-02", "shipped", parsed, false));
		// "98x" has a letter where the edit picture needs a digit, so the result is null.
		assertNull(this.orders.parseWithEditMask("98x", "price", parsed, false));
	}

	@Test
	public void retrieverFetchesAnAssociationOrTheWholeObject() {
		final HashMap<String, Object> stored = newOrder();
		// Ignores the entity and the identity map and answers from the stored order.
		this.orders.setValueObjectRetriever(new ValueObjectRetriever() {
			public Object getProperty(Entity entity, HashMap<String, Object> identityMap, String propertyName) {
				return stored.get(propertyName);
			}

			public Object getObject(Entity entity, HashMap<String, Object> identityMap) {
				return stored;
			}
		});
		HashMap<String, Object> order = map("id", 1, "quantity", 5, "price", 20);
		// The order has no customer, so one is fetched to reach the bonus: 5 * 20 + 3 * 10 = 130;
		// the fetched customer is then written into the order.
		assertEquals(130, this.orders.getPropertyValue("grand", order));
		assertEquals(stored.get("customer"), order.get("customer"));
		order = map("id", 1, "quantity", 9);
		// price is missing, so the whole stored object supplies 20, giving 9 * 20 = 180, and the
		// price is copied into the order.
		assertEquals(180, this.orders.getPropertyValue("total", order));
		assertEquals(20, order.get("price"));
	}

	@Test
	public void validationProblemsAreReported() {
		expectFailure(new Runnable() {
			public void run() {
				// No retriever is set on this utility, so reading the missing price must fail.
				ValidationTest.this.orders.getPropertyValue("total", map("id", 1, "quantity", 5));
			}
		}, "A ValueObjectRetriever must be set");
		expectFailure(new Runnable() {
			public void run() {
				ValidationTest.this.orders.validateSubsetOfConstraints(newOrder(), Arrays.asList("nothing"), null, true);
			}
		}, "Constraint \"nothing\" requested for validation does not exist");
		expectFailure(new Runnable() {
			public void run() {
				// quantity has no style, so there is no display mask to apply.
				ValidationTest.this.orders.formatWithDisplayMask("quantity", newOrder());
			}
		}, "there is no style applied");
		expectFailure(new Runnable() {
			public void run() {
				ValidationTest.this.orders.validateProperty("nothing", newOrder(), null);
			}
		}, "Validation of property \"nothing\"");
	}
}
