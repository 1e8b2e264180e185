/*
 * The contract through which an application works with one entity: evaluating and storing derived
 * values, checking guards, validating constraints and structure, resolving messages and masks, and
 * receiving callbacks. EntityUtilityFactory sets the build context and property utility; service,
 * method and retrieval implementations are given by the application through the setters.
 */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Property;
import fiber.runtime.property.PropertyUtility;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * What an application does with the value objects of one entity: derived values, availability,
 * validation, structure, messages and masks. EntityUtilityFactory creates one per entity of a
 * model; ConcreteEntityUtility documents each method.
 */
public interface EntityUtility {

	/**
	 * Evaluates a derived property; asking for a data property fails with EntityUtilityException,
	 * as EvaluationTest checks.
	 */
	Object getPropertyValue(String propertyName, Object valueObject);

	boolean isPropertyAvailable(String propertyName, Object valueObject);

	Iterator<Property> getAvailableProperties(Object value);

	/**
	 * The shorter overloads fill in defaults; with one argument the object is both read and
	 * written.
	 */
	void populateDerivedProperties(Object valueObject);

	void populateDerivedProperties(Object inValueObject, Object outValueObject);

	/**
	 * With overrideSetValues false, values already on the output are kept; derivedPropertiesToSet
	 * limits which derived properties are written.
	 */
	void populateDerivedProperties(Object inValueObject, Object outValueObject, boolean overrideSetValues);

	void populateDerivedProperties(Object inValueObject, Object outValueObject,
			boolean overrideSetValues, Collection<String> derivedPropertiesToSet);

	boolean validate(Object valueObject, Collection<String> failedConstraints, boolean deepTraversal);

	boolean validate(Object valueObject, Collection<String> constraintsToExclude,
			Collection<String> failedConstraints, boolean deepTraversal);

	boolean validateSubsetOfConstraints(Object valueObject, Collection<String> constraintsToEvaluate,
			Collection<String> failedConstraints, boolean deepTraversal);

	boolean validateRelevantToProperties(Object valueObject, Collection<String> propertiesOfInterest,
			Collection<String> failedConstraints, boolean deepTraversal);

	boolean validateProperty(String propertyName, Object value, Collection<String> validationFailures);

	boolean validatePropertyStructure(String propertyName, Object value,
			Collection<String> structuralFailures, boolean deepTraversal);

	boolean isStructurallyValid(Object value, Collection<String> structuralFailures, boolean deepTraversal);

	String getMessageAspect(String propertyName, String messageName, Object value);

	String formatWithDisplayMask(String propertyName, Object value);

	String parseWithEditMask(String inputValue, String propertyName, Object valueObject, boolean setValue);

	Map<String, Object> getIdentityMap(Object value);

	EntityUtility getAssociatedEntityUtility(String entityName);

	void setPropertyUtil(PropertyUtility propertyUtil);

	void setBuildContext(BuildContext buildContext);

	BuildContext getBuildContext();

	void setValueObjectRetriever(ValueObjectRetriever retriever);

	void setAllModelServicesImpl(AllModelServices allModelServicesImpl);

	void setEntityMethodsImpl(EntityMethods entityMethodsImpl);

	void setModelServiceImpl(String serviceName, ModelService modelServiceImpl);

	/**
	 * After destroy, further calls on the utility fail.
	 */
	void destroy();
}
