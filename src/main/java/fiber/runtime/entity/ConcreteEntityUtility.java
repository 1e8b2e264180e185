/*
 * Binds one entity of a model to runtime logic. It works out derived properties by calling
 * registered evaluators, and it reads and writes property values either through a PropertyProxy or
 * through the PropertyUtility. It also checks the structure of value-object graphs, evaluates
 * constraints and style validations, builds messages from resource bundles, and formats or parses
 * values with display and edit masks. Setup comes first: initialize supplies the model and entity,
 * setters supply the collaborators, and the register methods fill the evaluator maps and the map
 * of utilities for associated entities. Reads, structural checks and derived lookups on nested
 * objects are handed to those associated utilities. Many failures are logged on the BuildContext
 * and thrown as EntityUtilityException, while others only warn or log at info level.
 */
package fiber.runtime.entity;

import com.adobe.xfa.ut.PictureFmt;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.Mask;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.core.util.IterableUtil;
import fiber.core.util.StringUtils;
import fiber.gen.java.FullyQualifiedTypeHelper;
import fiber.gen.java.JavaTypeHelper;
import fiber.runtime.entity.style.PropertyEvaluatableMessage;
import fiber.runtime.entity.style.PropertyEvaluatableStyle;
import fiber.runtime.entity.style.PropertyEvaluatableValidation;
import fiber.runtime.property.PropertyAccessException;
import fiber.runtime.property.PropertyUtility;
import fiber.runtime.proxy.PropertyProxy;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.TransformerUtils;

/**
 * Each instance serves exactly one Entity. The model, entity, PropertyUtility and BuildContext
 * must all be set before any public method is called, because nearly every path reads entity,
 * reads property values through propertyUtil, or reports through buildContext.
 */
public class ConcreteEntityUtility implements EntityUtility
{
    /**
     * Name of the static method on a boxed numeric type that converts a String to that type.
     */
    private static final String JAVA_NUMERIC_FROM_STRING_METHOD = "valueOf";
    
	/**
	 * Canonical SimpleDateFormat patterns. A Date is rendered in one of these before PictureFmt
	 * formats it, and edit-mask output is parsed back from one of them.
	 * getCanonicalFormatterForDateType picks the pattern by the data type of the property's
	 * display mask.
	 */
	public static final String CANONICAL_DATETIME_MASK = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String CANONICAL_TIME_MASK     = "HH:mm:ss";
    public static final String CANONICAL_DATE_MASK     = "yyyy-MM-dd";
    
	/**
     * Map of PropertyEvaluatables keyed off of property names.  This holds
     * the evaluators that are being used by this entityUtility instance (and
     * should be used to process valueObjects of the type specified by model and entity)
     */
	private HashMap<String, PropertyEvaluatable> propertyEvaluators = new HashMap<String, PropertyEvaluatable>();
	/**
	 * Guard evaluators keyed by property or constraint name. They are consulted only when
	 * hasGuard() is true for that property, and their result is cast to Boolean.
	 */
	private HashMap<String, PropertyEvaluatable> isAvailableEvaluators = new HashMap<String, PropertyEvaluatable>();
	/**
	 * Style evaluators keyed by property or constraint name. They supply validation expressions,
	 * named message evaluators such as "error", and the display and edit mask expressions.
	 */
	private HashMap<String, PropertyEvaluatableStyle> styleEvaluators = new HashMap<String, PropertyEvaluatableStyle>();
	/**
	 * Utilities of other entities, keyed by entity name. They are used to hand off property reads,
	 * derived evaluation and deep structural checks to the entity that owns a nested object. Every
	 * entity reached through these paths must have been registered here beforehand.
	 */
	private HashMap<String, ConcreteEntityUtility> associatedEntityUtilities = new HashMap<String, ConcreteEntityUtility>();
	/**
	 * Per-service implementations keyed by service name. internalEvaluateFunction tries these
	 * before falling back to allModelServicesImpl.
	 */
	private HashMap<String, ModelService> serviceImplementations = new HashMap<String, ModelService>();
	private Model model;
	private Entity entity;
	private PropertyUtility propertyUtil;
	/**
	 * Optional. When set, internalGetProperty uses it to fetch values missing from a partly
	 * populated object, looking the object up by its identity property values.
	 */
	private ValueObjectRetriever valueObjectRetriever;
	/**
	 * Fallback used for any service with no entry in serviceImplementations.
	 */
	private AllModelServices allModelServicesImpl;
	/**
	 * Implementation of the entity's methods. setEntityMethodsImpl gives it this utility and the
	 * property utility held at that moment.
	 */
	private EntityMethods entityMethods;
	/**
	 * Receives error, warn and info messages. Most thrown EntityUtilityExceptions are logged here
	 * first with the same text.
	 */
	private BuildContext buildContext;
	/**
	 * Joins several structural failure messages into the one message of the exception thrown by
	 * the populate and validate methods.
	 */
	static final String ERROR_SEPARATOR = ".  ";
	/**
	 * Internal method used by generated code to get the value of a derived property.
	 * An already set value is returned when no populated-property tracking is done or
	 * the property was already populated; otherwise the value is evaluated and stored
	 * on outValueObject.
	 * @param inValueObject The object passed to the evaluator as its input.
	 * @param outValueObject The object on which the derived value is stored.
	 * @param propertyName The name of the property to return
	 * @param populatedProperties Names of the properties already populated, or null
	 * @return Value of requested property
	 */
	public Object internalGetDerivedProperty(Object inValueObject,
			Object outValueObject, String propertyName,
			HashSet<String> populatedProperties) {
		Object returnValue = null;
		// Reads the value already stored on the output object first, so a value computed earlier
		// can be returned without running the evaluator again.
		Object currentValue = internalGetPropertyHelper(outValueObject, propertyName);
		// Reuse rule: with populatedProperties null, any non-null stored value wins. With a set,
		// the stored value wins only if its name was added during this pass. The populate methods
		// with overrideSetValues true pass a fresh empty set, so each derived property is
		// recomputed once, and repeated requests within the same pass return the stored result.
		if (currentValue != null &&
				(populatedProperties == null || populatedProperties.contains(propertyName))) {
			returnValue = currentValue;
		} else {
			PropertyEvaluatable evaluatable = this.propertyEvaluators.get(propertyName);
			if (evaluatable != null) {
				try {
                    // The same populatedProperties set is handed to the evaluator, along with
                    // separate input and output objects.
                    returnValue = evaluatable.evaluate(inValueObject, outValueObject, populatedProperties);
                    // Stores the result on the output object, so later reads with a null set, or
                    // within the same pass, return it without evaluation.
                    this.internalSetProperty(outValueObject, propertyName, returnValue);
                    if (populatedProperties != null) {
                        // The name is marked only after a successful store, so an evaluation that
                        // throws leaves the property eligible for another attempt.
                        populatedProperties.add(propertyName);
                    }
                } catch (PropertyAccessException e) {
                    // reportProblem always throws, so on these failures the method never returns;
                    // callers see either a value or an EntityUtilityException.
                    this.reportProblem("Problem setting property \"{0}\" of entity \"{1}\" - {2}",
                            propertyName, this.entity.getName(), e.toString());
                } catch (NullPointerException npe) {
                    // A NullPointerException raised while evaluating is turned into a reported
                    // problem that names the property and entity, instead of propagating
                    // unchanged.
                    this.reportProblem("Null pointer exception occured during calculation of property "+
                                "\"{0}\" on entity \"{1}\".  Please make sure that optional property references "+
                                "in this property's expression are safe.  You may use the \"missing\" built-in "+
                                "function to accomplish this.",
                            propertyName, this.entity.getName(), npe.toString());
                }
			} 
			else if (this.entity.getDerivedProperty(propertyName) == null) {
                // Tells apart a name that is not a derived property of this entity from a derived
                // property whose evaluator was never registered.
                reportProblem("Property \"{0}\" requested from EntityUtility but is not "+
                        "a derived property of entity \"{1}\"",
                            propertyName, this.entity.getName());
			} else {
                this.reportProblem("No evaluator generated for property \"{0}\" of entity \"{1}\"",
                            propertyName, this.entity.getName());
			}
		}
		return returnValue;
	}
	
    /**
     * Formats the message with MessageFormat placeholders, logs it as an error and always throws,
     * so a call to it ends the calling method. Example: "Property \"{0}\" of entity \"{1}\"" with
     * ("total", "Order") gives Property "total" of entity "Order".
     */
    private void reportProblem(String message, Object ... arguments) {
        String problem = MessageFormat.format(message, arguments);
        this.buildContext.error(problem);
        throw new EntityUtilityException(problem);
    }
	
	/**
	 * Single raw read path: a PropertyProxy answers by name, and any other object is read through
	 * the PropertyUtility. Unlike internalGetProperty, there is no retrieval and no null check
	 * here, so a null simply comes back as null.
	 */
	Object internalGetPropertyHelper(Object valueObject, String propertyName) {
		Object returnValue = null;
		if (valueObject instanceof PropertyProxy) {
			returnValue = ((PropertyProxy)valueObject).getValue(propertyName);
		} else {
			returnValue = this.propertyUtil.getValue(valueObject, propertyName);
		}
		return returnValue;
	}	
	
	/**
	 * Internal method used by generated code to get the value of a data property.
	 * When the value is null, the ValueObjectRetriever (if set) is used to obtain it,
	 * and a problem is reported if a required value is still missing.
	 * @param valueObject The object holding the property.
	 * @param propertyName The name of the property to return
	 * @return Value of requested property
	 */
	public Object internalGetProperty(Object valueObject,
			String propertyName) {
        // Reads the raw value first. The checks below run only when it is null.
        Object propertyValue = this.internalGetPropertyHelper(valueObject, propertyName);
		// A missing value is fetched through the retriever when one is set. That call may also
		// fill in other properties on valueObject.
		if (propertyValue == null && this.valueObjectRetriever != null) {
            propertyValue = getViaValueObjectRetriever(valueObject, propertyName);
        }
        // The checks run in order, and each reportProblem throws, so the first one that applies
        // decides the error. A null derived or aggregation property is always an error, whatever
        // its optionality.
        if (propertyValue == null) {
            Property property = this.entity.getProperty(propertyName);
            if (property.isDerived()) {
                reportProblem("Unexpected EntityUtilityException property \"{0}\" "+
                    "on entity \"{1}\" is derived but is being processed as non-derived",
                        property.getName(), this.entity.getName());
            }
            if (property.isAggregation()) {
                reportProblem("inValueOject graph contains an instance of type "+
                    "\"{0}\" that has a null aggregation property \"{1}\"",
                        this.entity.getName(), property.getName());
            }
            // A null on a non-persistent entity is always an error. Only persistent entities get
            // as far as the optional and retriever checks below.
            if (!this.entity.isPersistentEntity()) {
                reportProblem("Non persistent entities must be fully populated.  An instance "+
                    "of entity \"{0}\" is missing property \"{1}\"",
                    this.entity.getName(), propertyName);
            }
            // From here on, the property is treated as a data property, and its optional flag
            // decides whether a null is allowed.
            DataProperty dataProperty = (DataProperty)property;
            // An optional property may stay null, even after an attempt through the retriever.
            if (dataProperty.isOptional()) {
                return null;
            } else if (this.valueObjectRetriever == null) {
                reportProblem("A ValueObjectRetriever must be set on EntityUtility "+
                    "when the passed-in valueObject graph contains nulls.  Missing "+
                    "property \"{0}\" of entity \"{1}\"",
                        propertyName, this.entity.getName());
            } else if (property.isAssociation()) {
                reportProblem("ValueObjectRetriever returned null while retrieving "+
                    "property \"{0}\" for an instance of type \"{1}\"",
                        propertyName, this.entity.getName());
            } else {
                reportProblem("ValueObjectRetriever returned null while retrieving "+
                    "an instance of type \"{0}\"",
                        this.entity.getName());
            }
        }
		return propertyValue;
	}

    /**
     * The identity map is built first, so a null id property fails before any retrieval. An
     * association is fetched on its own and written back onto valueObject. Any other
     * non-aggregation property causes the whole object to be fetched, all of its data properties
     * are copied over, and the requested one is read again. Aggregation properties are never
     * retrieved and yield null.
     */
    private Object getViaValueObjectRetriever(Object valueObject, String propertyName) {
        Object returnValue = null;
        Property property = this.entity.getProperty(propertyName);
        HashMap<String, Object> identityMap = buildIdentityMap(valueObject);
        if (property.isAssociation()) {
            returnValue = this.valueObjectRetriever.getProperty(this.entity, identityMap, propertyName);
            // The fetched value is written back even when it is null, so the caller's object
            // reflects what the retriever returned.
            this.internalSetProperty(valueObject, propertyName, returnValue);
        } else if (!property.isAggregation()) {
            Object retrievedFullValueObject = this.valueObjectRetriever.getObject(this.entity, identityMap);
            if (retrievedFullValueObject != null) {
                // Copying every data property means later reads of other properties on the same
                // object find their values without calling the retriever again.
                setPropertiesFromRetrieved(retrievedFullValueObject, valueObject);
                // Reads again from valueObject after the copy, so the result is exactly what the
                // proxy or PropertyUtility now holds.
                return internalGetPropertyHelper(valueObject, propertyName);
            }
        }
        return returnValue;
    }
    
    /**
     * Copies each data property, null values included, so any values already on valueObject are
     * overwritten by the retrieved ones.
     */
    private void setPropertiesFromRetrieved(Object retrievedValueObject, Object valueObject) {
        for (DataProperty dataProperty : this.entity.getDataProperties()) {
            String propertyName = dataProperty.getName();
            Object retrievedValue = internalGetPropertyHelper(retrievedValueObject, propertyName);
            this.internalSetProperty(valueObject, propertyName, retrievedValue);
        }
    }

    /**
     * Builds the key handed to the retriever. Keys are id property names, for example {id=42} for
     * an entity with a single id property "id". Unlike getIdentityMap, any null id value is logged
     * and thrown here.
     */
    private HashMap<String, Object> buildIdentityMap(Object valueObject) {
        HashMap<String, Object> identityMap = new HashMap<String, Object>();
        for (IdProperty idProperty : this.entity.getIdProperties()) {
            String propertyName = idProperty.getName();
            Object propValue = this.internalGetPropertyHelper(valueObject, propertyName);
            if (propValue == null) {
                String problem = MessageFormat.format("inValueObject graph contains an "+
                                "instance of type \"{0}\" that is non-null but has a null "+
                                "identity property \"{1}\"",
                            this.entity.getName(), propertyName);
                this.buildContext.error(problem);
                throw new EntityUtilityException(problem);
            }
            identityMap.put(propertyName, propValue);
        }
        return identityMap;
    }
	
	/**
	 * Internal method used by generated code to get the value of a property on an object
	 * of an associated entity, using the utility registered for that entity.
	 * @param valueObject ValueObject of the associated entity.
	 * @param propertyName name of property being retrieved.
	 * @param associatedEntityName name of entity of property being retrieved.
	 * @return Object containing property specified by propertyName.
	 */
	public Object internalGetPropertyOther(Object valueObject,
            String propertyName, String associatedEntityName) {
        // Hands off to the registered utility, so the associated entity's own null handling and
        // retriever apply. associatedEntityName must have been registered.
        ConcreteEntityUtility associatedUtility = associatedEntityUtilities.get(associatedEntityName);
        return associatedUtility.internalGetProperty(valueObject, propertyName);    
	}
	
	/**
	 * Routes a cache read either to this utility, when the named entity is this one, or to the
	 * utility registered under that name.
	 */
	public Object cacheInternalGetPropertyRouter(Object valueObject,
			String propertyName,
			Object inValueObject,
			String associatedEntityName) {
		// If it is us then don't go to associated
		if (associatedEntityName.equals(this.entity.getName())) {
			return cacheInternalGetProperty(valueObject,
					propertyName,
					inValueObject);
		}
		ConcreteEntityUtility associatedUtility = associatedEntityUtilities.get(associatedEntityName);
		return associatedUtility.cacheInternalGetProperty(valueObject, propertyName, inValueObject);
	}
	
	/**
	 * Returns the property from valueObject and creates it on first access. A collection-typed
	 * property is initialised from the same property on inValueObject, and any other property gets
	 * a new empty HashMap. A non-null value already present is returned unchanged.
	 */
	Object cacheInternalGetProperty(Object valueObject,
			String propertyName,
			Object inValueObject) {
		Object currentValue = internalGetPropertyHelper(valueObject, propertyName);
		if (currentValue == null) {
			Property property = this.entity.getProperty(propertyName);
			if (property.getType().isCollectionType()) {
				Object inValValue = internalGetPropertyHelper(inValueObject, propertyName);
				internalSetProperty(valueObject, propertyName,inValValue);
			} else {
				internalSetProperty(valueObject, propertyName,new HashMap<String, Object>());
			}
			// Reads back after the set, so the caller receives whatever the proxy or
			// PropertyUtility actually stored.
			currentValue = internalGetPropertyHelper(valueObject, propertyName);
		}
		return currentValue;
	}
	
	/**
	 * Note the argument roles: valueObject is the input and cache is the output object of the
	 * associated utility's evaluation. Passing null for populatedProperties means any non-null
	 * value already on cache is reused.
	 */
	public Object internalGetDerivedPropertyOther(
			Object valueObject,
			String associatedEntityName,
			String propertyName,
			Object cache) {
		ConcreteEntityUtility associatedUtility = associatedEntityUtilities.get(associatedEntityName);
		return associatedUtility.internalGetDerivedProperty(valueObject, cache, propertyName, null);
	}
	
	/**
	 * Internal method used to set the value of a property, either through a PropertyProxy
	 * or through the setValue() method of the propertyUtility contained in this class.
	 * @param valueObject The object being set.
	 * @param propertyName The name of the property to set.
	 * @param value The value to set the property to.
	 */
	void internalSetProperty(Object valueObject, String propertyName, Object value) {
		if (valueObject instanceof PropertyProxy) {
			((PropertyProxy)valueObject).setValue(propertyName, value);
		} else {
			this.propertyUtil.setValue(valueObject, propertyName, value);
		}
	}

	/**
	 * API method to calculate the value of a derived property.  The calculated
	 * value is also stored on the valueObject.
	 * @param propertyName Name of the derived property.
	 * @param valueObject ValueObject being managed.
	 * @return Object containing property value.
	 */
	public Object getPropertyValue(String propertyName,
			Object valueObject) {
		// Uses valueObject as both input and output with a fresh empty set, so the property is
		// recomputed even when a value is already stored. Unlike the populate methods, no
		// structural check runs first.
		return internalGetDerivedProperty(valueObject, valueObject, propertyName, new HashSet<String>());
	}
	
	/**
	 * API method to determine the availability of a property.
	 * Properties without "guard" expressions are always available.
	 * @param propertyName Name of the property being checked.
	 * @param valueObject ValueObject being managed.
	 * @return boolean true = property is available
	 */
	public boolean isPropertyAvailable(String propertyName,
			Object valueObject) {
		// An unknown name is an error here. internalIsPropertyAvailable itself expects a real
		// Property.
		Property requestedProperty = this.entity.getProperty(propertyName);
        if (requestedProperty == null) {
            String problem = MessageFormat.format("Availability of property \"{0}\" "+
                        "requested from EntityUtility but property does "+
                        "not exist for Entity \"{1}\"",
                        propertyName, this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
        }
        return internalIsPropertyAvailable(requestedProperty, valueObject);
    }

    /**
     * Properties without a guard are available. A guarded property needs a registered availability
     * evaluator, which is run against valueObject as both input and output with a fresh set.
     * Constraints are checked through this method too, passed in as a Property.
     */
    private boolean internalIsPropertyAvailable(Property property, Object valueObject) {
        if (property.hasGuard()) {
            PropertyEvaluatable evaluatable = this.isAvailableEvaluators.get(property.getName());
            if (evaluatable == null) {
                String problem = MessageFormat.format("No isAvailable evaluator generated "+
                        "for property \"{0}\" of entity \"{1}\"",
                            property.getName(), this.entity.getName());
                this.buildContext.error(problem);
                throw new EntityUtilityException(problem);
            } else {
                try {
                    // A null result would fail on unboxing, and that NullPointerException is
                    // caught below and reported as a guard problem.
                    return (Boolean)evaluatable.evaluate(valueObject, valueObject, new HashSet<String>());
                } catch (NullPointerException npe) {
                    String problem = MessageFormat.format("Null pointer exception occured during determination of "+
                            "availability of property \"{0}\" on entity \"{1}\".  Please make sure "+
                            "that optional property references in the expressions of variants "+
                            "guarding this property are safe.  You may use the \"missing\" built-in "+
                            "function to accomplish this.",
                            property.getName(), this.entity.getName(), npe.toString());
                    this.buildContext.error(problem);
                    throw new EntityUtilityException(problem);
                }
            }
        }
        return true;
    }
	
	/**
	 * Evaluates nothing unless the input graph passes a deep structural check. All failures are
	 * collected and thrown as one message joined by ERROR_SEPARATOR. After that, every derived
	 * property is requested in the order getDerivedProperties returns them.
	 */
	public void populateDerivedProperties(
			Object inValueObject,
			Object outValueObject,
			boolean overrideSetValues) {
		HashSet<String> structuralFailures = new HashSet<String>();
		if (!isStructurallyValid(inValueObject, structuralFailures, true)) {
			String errorMessage = StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR);
            this.buildContext.error(errorMessage);
            throw new EntityUtilityException(errorMessage);
		}
		// A null set keeps any derived value already stored. An empty set forces each property to
		// be recomputed once in this pass, while values computed earlier in the same pass are
		// reused.
		HashSet<String> propsToSet = null;
		if (overrideSetValues) {
			propsToSet = new HashSet<String>();
		}
		for(DerivedProperty derivedProperty : this.entity.getDerivedProperties()) {
			internalGetDerivedProperty(inValueObject, outValueObject, derivedProperty.getName(), propsToSet);
		}
	}
	
	/**
	 * Defaults to overriding, so all derived values are recomputed.
	 */
	public void populateDerivedProperties(Object inValueObject, Object outValueObject) {
		populateDerivedProperties(inValueObject, outValueObject, true);
	}
	
	/**
	 * Same structural check, then only the named derived properties are computed. A name that is
	 * not a derived property makes internalGetDerivedProperty throw partway through, leaving
	 * earlier names already stored.
	 */
	public void populateDerivedProperties(Object inValueObject, Object outValueObject,
			boolean overrideSetValues,
			Collection<String> derivedPropertiesToSet) {
		HashSet<String> structuralFailures = new HashSet<String>();
		if (!isStructurallyValid(inValueObject, structuralFailures, true)) {
			String errorMessage = StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR);
            this.buildContext.error(errorMessage);
            throw new EntityUtilityException(errorMessage);
		}
		HashSet<String> propsToSet = null;
		if (overrideSetValues) {
			propsToSet = new HashSet<String>();
		}
		for (String derivedPropertyName : derivedPropertiesToSet) {
			internalGetDerivedProperty(inValueObject, outValueObject, derivedPropertyName, propsToSet);
		}		
	}
	
	
	/**
	 * Replaces any evaluator already stored under the same name. Constraint evaluators live here
	 * too, because internalEvaluateConstraint looks them up by constraint name.
	 */
	void registerEvaluator(
			String name,
			PropertyEvaluatable evaluator) {
		propertyEvaluators.put(name,evaluator);
	}
	
	/**
	 * Guard evaluator for a property or constraint name. It is used only when that Property
	 * reports hasGuard().
	 */
	void registerAvailabilityEvaluator(String name,
			PropertyEvaluatable evaluator) {
		isAvailableEvaluators.put(name, evaluator);
		
	}
	
	/**
	 * Also holds the styles of constraints, whose "error" message is used when a constraint fails.
	 */
	void registerStyleEvaluator(String name,
			PropertyEvaluatableStyle evaluator) {
		styleEvaluators.put(name, evaluator);
	}

	/**
	 * The key must be the entity name, because lookups use Entity.getName() or the associated
	 * entity name passed in by callers.
	 */
	void registerAssociatedUtility(String name, ConcreteEntityUtility utility) {
		associatedEntityUtilities.put(name, utility);		
	}
	
	/**
	 * Must run before any other method, since almost all of them read entity, and function
	 * evaluation reads model.
	 */
	void initialize(Model model, Entity entity) {
		this.model = model;
		this.entity = entity;
	}
	
	/**
	 * Evaluates every constraint, excluding none.
	 */
	public boolean validate(Object valueObject, Collection<String> failedConstraints,
	        boolean deepTraversal) {
	    return validate(valueObject, null, failedConstraints, deepTraversal);
	}
	
	/**
	 * Structural failures always throw rather than being added to failedConstraints. With
	 * failedConstraints null, the method returns false at the first failing constraint or property
	 * validation. With a collection, every check runs, a message is added per failure, and the
	 * result is true only if the collection is empty afterwards. So a collection that already
	 * holds entries makes it return false.
	 */
	public boolean validate(Object valueObject, Collection<String> constraintsToExclude,
	        Collection<String> failedConstraints, boolean deepTraversal) {
        HashSet<String> structuralFailures = new HashSet<String>();
        boolean propertyValid = true;
        boolean constraintsValid = true;
        if (!isStructurallyValid(valueObject, structuralFailures, deepTraversal)) {
            String errorMessage = StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR);
            this.buildContext.error(errorMessage);
            throw new EntityUtilityException(errorMessage);
        }
        // Constraints are evaluated before the property style validations, so their messages come
        // first in failedConstraints.
        constraintsValid = this.internalConstraintEvalWithExclusion(valueObject, constraintsToExclude, failedConstraints);
        if(failedConstraints == null && !constraintsValid){
            return false;
        }

		// Only properties whose style declares at least one validation are checked.
		for(Property property : this.entity.getProperties()) {
			if (property.getStyle() != null && property.getStyle().getValidations().size() > 0) {
			    propertyValid = internalValidateProperty(property, valueObject, failedConstraints);
				if(failedConstraints == null && !propertyValid){
				    return false;
				}
			}
		}
		return failedConstraints == null || failedConstraints.size() == 0;
	}

    /**
     * Skips constraints named in constraintsToExclude; null excludes none. It returns false early
     * only when no failure collection is given. Otherwise it always returns true, and the outcome
     * is read from the collection.
     */
    private boolean internalConstraintEvalWithExclusion(Object valueObject, Collection<String> constraintsToExclude, Collection<String> failedConstraints)
	{
	    for(Constraint constraint : this.entity.getConstraints()) {
			if (constraintsToExclude == null || !constraintsToExclude.contains(constraint.getName())) {
        			if (!internalEvaluateConstraint(valueObject, constraint, failedConstraints) && failedConstraints == null) {
        				return false;
        			}
        	}
		}
		return true;
	}
	
	/**
	 * Like validate, but only for the named constraints and without property style validations. An
	 * unknown constraint name logs and throws, even in collecting mode.
	 */
	public boolean validateSubsetOfConstraints(Object valueObject, 
			Collection<String> constraintsToEvaluate,
			Collection<String> failedConstraints, boolean deepTraversal) {
		HashSet<String> structuralFailures = new HashSet<String>();
		if (!isStructurallyValid(valueObject, structuralFailures, deepTraversal)) {
			String errorMessage = StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR);
            this.buildContext.error(errorMessage);
            throw new EntityUtilityException(errorMessage);
        }
		for (String constraintName : constraintsToEvaluate) {
			Constraint constraint = this.entity.getConstraint(constraintName);
			if (constraint == null) {
                String problem = MessageFormat.format("Constraint \"{0}\" requested for "+
                        "validation does not exist for Entity \"{1}\"",
                        constraintName, this.entity.getName());
			    this.buildContext.error(problem);
				throw new EntityUtilityException(problem);
			}
			if (!internalEvaluateConstraint(valueObject, constraint, failedConstraints) &&
					failedConstraints == null) {
				return false;
			}
		}
		
		return failedConstraints == null || failedConstraints.size() == 0;
	}

    /**
     * A constraint whose guard is false counts as satisfied and is never evaluated. Otherwise it
     * is evaluated as a Boolean derived property with a fresh set, so it is recomputed each time.
     * A false result adds either a default message or the message from the style's "error" aspect.
     */
    private boolean internalEvaluateConstraint(Object valueObject,
            Constraint constraint,
            Collection<String> failedConstraints) {
        boolean available = internalIsPropertyAvailable(constraint, valueObject);
        boolean invalidConstraint = false;
        HashSet<String> populatedProperties = null;
        if (available) {
            populatedProperties = new HashSet<String>();
            // The populated set created here is passed on to message evaluation, so message
            // expressions can reuse values derived while checking the constraint.
            invalidConstraint = !(Boolean)internalGetDerivedProperty(valueObject,
                    valueObject,
                    constraint.getName(), populatedProperties);
        }
        if (available && invalidConstraint) {
            if (failedConstraints != null) {
                String defaultMessage = "Constraint \""+constraint.getName()+"\" failed";
                PropertyEvaluatableStyle styleEvaluator = this.styleEvaluators.get(constraint.getName());
                // Only the "error" message of the constraint's style is used. A missing style or
                // missing message falls back to the default text.
                PropertyEvaluatableMessage messageEvaluator =
                    (styleEvaluator == null) ? null : styleEvaluator.getMessageEvaluator("error");
                if (messageEvaluator == null) {
                    failedConstraints.add(defaultMessage);
                } else {
                    String localizedMessage = internalCalculateMessageAspect(messageEvaluator, valueObject, defaultMessage, populatedProperties);
                    failedConstraints.add(localizedMessage);
                }
            }
            return false;
        }
        return true;
    }
	
	/**
	 * Call this before setEntityMethodsImpl, which passes on the property utility held at that
	 * moment.
	 */
	public void setPropertyUtil(PropertyUtility propertyUtil) {
		this.propertyUtil = propertyUtil;
	}
	
	public void setBuildContext(BuildContext buildContext) {
		this.buildContext = buildContext;
	}
	
    public BuildContext getBuildContext() {
        return this.buildContext;
    }

    /**
     * Optional. Without it, a required null property of a persistent entity is reported as an
     * error rather than looked up.
     */
    public void setValueObjectRetriever(ValueObjectRetriever retriever) {
		this.valueObjectRetriever = retriever;
	}
	
	/**
	 * Here value is the owning object, not the property value; the property is read from it first.
	 * Only data properties may be checked. A fresh visited map is started for this call.
	 */
	public boolean validatePropertyStructure(String propertyName, Object value,
			Collection<String> structuralFailures, boolean deepTraversal) {
		Property property = this.entity.getProperty(propertyName);
		if (property == null) {
            String problem = "Property "+propertyName+" does not exist for entity "+this.entity.getName();
			this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
		}
		if (! property.isData()) {
            String problem = "Property "+propertyName+" is not a data property of entity "+
				  this.entity.getName()+".  Strucutre may only be "+
				  "validated for data properties";
			this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
		}
		return validatePropertyHelper(propertyName,
				                 internalGetPropertyHelper(value, propertyName),
				                 structuralFailures,
				                 new HashMap<Object, Boolean>(),
				                 deepTraversal);
	}


	/**
	 * Dispatches on the declared type. Collections and entities go to their own helpers, and other
	 * values are checked here for null against optionality, string length and Java class. With
	 * structuralFailures null, the first problem returns false. Otherwise problems are appended,
	 * and the result is whether the collection is empty, which also counts failures recorded
	 * earlier for other properties.
	 */
	private boolean validatePropertyHelper(
			String propertyName, Object value,
			Collection<String> structuralFailures,
			HashMap<Object, Boolean> visitedValues,
			boolean deepTraversal) {
		// The boxed, fully qualified Java type name is only used in the scalar branch, where it is
		// loaded with Class.forName.
		JavaTypeHelper typeHelper = new FullyQualifiedTypeHelper(this.model);
		DataProperty property = this.entity.getDataProperty(propertyName);
		Type propertyType = property.getType();
		String formattedTypeName = typeHelper.formatBoxed(propertyType);
		if (propertyType.isCollectionType()) {
			return validatePropertyHelperCollection(property, value,
					structuralFailures, visitedValues, deepTraversal);
		} else if (propertyType.isEntity()) {
			return validatePropertyHelperEntity(property, value,
					structuralFailures, visitedValues, deepTraversal);
		} else {
			if (value != null) {
				// The length limit applies only when the length is positive, the type expression
				// is exactly "string" and the value is a String. For example, length 5 with
				// "abcdef" (6 characters) fails.
				if (property.getLength() > 0 && "string".equals(property.getType().getExpression())
						&& value instanceof String) {
					String stringValue = (String)value;
					if (stringValue.length() > property.getLength()) {
                        String problem = MessageFormat.format("Property \"{0}\" of Entity"+
                                        " \"{1}\" exceeds its length limit of {2}",
                                        propertyName, this.entity.getName(), property.getLength());
                        // Structural problems are logged at info level. Whether they become an
                        // error is up to the caller, such as the populate and validate methods.
                        this.buildContext.info(problem);
						if (checkNullAndAddToIfNot(structuralFailures,problem)) {return false;}
					}
				}
			    try {
			        // The type name is boxed, so a property of primitive type is compared against
			        // the wrapper class, which is the class any value stored in an Object has.
			        Class<?> clazz = Class.forName(formattedTypeName);
			        if (!clazz.isInstance(value)) {
                        String problem = MessageFormat.format("Property \"{0}\" of Entity"+
                                        " \"{1}\" can only be assigned to values of type"+
                                        " \"{2}\"",
                                        propertyName, this.entity.getName(),
                                        formattedTypeName);
                        this.buildContext.info(problem);
			            if (checkNullAndAddToIfNot(structuralFailures,problem)) {return false;}
			        }
			    } catch (ClassNotFoundException e) {
                        String problem = MessageFormat.format("Unexepected ClassNotFoundException during property validation"+
                                        " of Property \"{0}\" of Entity"+
                                        " \"{1}\"",
                                        propertyName, this.entity.getName());
                        this.buildContext.info(problem);
			            if (checkNullAndAddToIfNot(structuralFailures,problem)) {return false;}
			    }
			} else {
			    // A null scalar is accepted only for optional properties.
			    if (!property.isOptional()) {
                        String problem = MessageFormat.format("Property \"{0}\" of Entity"+
                                        " \"{1}\" cannot be null",
                                        propertyName, this.entity.getName());
                        this.buildContext.info(problem);
			            if (checkNullAndAddToIfNot(structuralFailures,problem)) {return false;}
			    }
			}
		}
		return structuralFailureReturnHelper(structuralFailures);
	}

    /**
     * True when no collection is given or it holds no messages. In collecting mode this reflects
     * every failure recorded so far, not only the current property.
     */
    private boolean structuralFailureReturnHelper(Collection<String> structuralFailures) {
        return (structuralFailures == null  || structuralFailures.size() == 0);
    }

    /**
     * A null association is always accepted, and a null aggregation only when optional; a null is
     * never traversed. Shallow mode stops at a non-null value. Deep mode passes it to the related
     * entity's utility with the shared visited map, so cycles across entities are still detected.
     */
    private boolean validatePropertyHelperEntity(DataProperty property,
			Object value,
			Collection<String> structuralFailures,
			HashMap<Object, Boolean> visitedValues,
			boolean deepTraversal) {
		Type propertyType = property.getType();
		if (value == null) {
			if (property.isAssociation()) {
			    return true;
			}
			if (property.isOptional()) {
				return true;
			}
            String problem = MessageFormat.format("Property \"{0}\" of Entity"+
                            " \"{1}\" cannot be null",
                            property.getName(), this.entity.getName());
            this.buildContext.info(problem);
            // Returns false in both modes, unlike the scalar path, which carries on while
            // collecting.
            checkNullAndAddToIfNot(structuralFailures,problem);
            return false;
		}
		if (!deepTraversal) {
			return true;
		}
		// The declared type of an entity-typed property is itself the Entity, so its name selects
		// the associated utility.
		Entity relatedEntity = (Entity)propertyType;
		ConcreteEntityUtility assocEntityUtil =
				this.associatedEntityUtilities.get(relatedEntity.getName());
		return assocEntityUtil.internalIsStructurallyValid(value, structuralFailures,
				visitedValues, deepTraversal);
	}

	/**
	 * Helper method to simplify logic.  If collection is null, return true, otherwise
	 * add string to collection and return false.
	 */
	private boolean checkNullAndAddToIfNot(Collection<String> collection, String toAdd) {
		if (collection != null) {
			collection.add(toAdd);
			return false;
		}
		return true;
	}

	/**
	 * Only java.util.List values pass the collection check. Entity elements are checked member by
	 * member. Other elements must have exactly the class name of the boxed leaf type, so null
	 * members and subclasses fail; for example, a java.lang.Integer member against an expected
	 * java.lang.Long fails.
	 */
	private boolean validatePropertyHelperCollection(DataProperty property,
			Object value,
			Collection<String> structuralFailures,
			HashMap<Object, Boolean> visitedValues,
			boolean deepTraversal) {
		if (value == null) {
			// A null optional collection adds nothing, but the result still reflects failures
			// already collected.
			if (property.isOptional()) { 
			    return structuralFailureReturnHelper(structuralFailures);
			}
            String problem = MessageFormat.format("Property \"{0}\" of Entity"+
                            " \"{1}\" cannot be null",
                            property.getName(), this.entity.getName());
            this.buildContext.info(problem);
            if (checkNullAndAddToIfNot(structuralFailures,problem)) {
                return false;
            } 
            return structuralFailureReturnHelper(structuralFailures);
		}
		Type propertyType = property.getType();
		JavaTypeHelper typeHelper = new FullyQualifiedTypeHelper(this.model);
		if (!(value instanceof List)) {
            String problem = MessageFormat.format("Property \"{0}\" of Entity"+
                            " \"{1}\" must be a collection",
                            property.getName(), this.entity.getName());
            this.buildContext.info(problem);
            checkNullAndAddToIfNot(structuralFailures,problem);
			return false;
		} 
		Type collectionType = ((CollectionType)propertyType).getElementType();
		List<Object> listValue = (List<Object>)value;
		if (collectionType.isEntity()) {
			return internalEntityCollectionMemberValidity((Entity)collectionType,
					listValue,
					structuralFailures,
					visitedValues,
					property.getName(),
					deepTraversal);
		}
		// The leaf type of the collection, not its direct element type, supplies the expected
		// class name for plain members.
		Type elementType = propertyType.getLeafType();
		String formattedBoxedBaseTypeName = typeHelper.formatBoxed(elementType);
		for (Object listMember : listValue) {
			String memberType = listMember == null ? "null" : listMember.getClass().getName();
			if (!memberType.equals(formattedBoxedBaseTypeName)) {
                String problem = MessageFormat.format("All members of list "+
                              "representing Property \"{0}\" of Entity"+
                              " \"{1}\" must be \"{2}\"",
                              property.getName(), this.entity.getName(),
                              formattedBoxedBaseTypeName);
                this.buildContext.info(problem);
                if (checkNullAndAddToIfNot(structuralFailures,problem)) {return false;}
			}
		}
		return structuralFailureReturnHelper(structuralFailures);
	}

	/**
	 * Walks the list from last to first. A null member fails at once as a sparse list, in either
	 * mode. In deep mode each member is checked by the element entity's utility, and the loop
	 * stops at the first invalid one. In shallow mode only nulls are looked for. Example: in a
	 * list of 3 with a null at index 0, indexes 2 and 1 are checked before the null ends the walk.
	 */
	private boolean internalEntityCollectionMemberValidity(Entity collectionBase,
			List<Object> collection,
			Collection<String> structuralFailures,
			HashMap<Object, Boolean> visitedValues,
			String propertyName,
			boolean deepTraversal) {
		boolean aggAssocPropsValid = true;
		int index = collection.size();
		ConcreteEntityUtility assocEntityUtil = this.associatedEntityUtilities.get(collectionBase.getName());
		while (index > 0 && aggAssocPropsValid) {
			index--;
			Object collValue = collection.get(index);
			if (collValue == null) {
                String problem = MessageFormat.format("Property \"{0}\"" +
                        " of Entity \"{1}\" is set to a sparse list.  "+
                        "Sparse collections are currently not supported",
                        propertyName, this.entity.getName());
                this.buildContext.info(problem);
                checkNullAndAddToIfNot(structuralFailures,problem);
                return false;
			}
			if (deepTraversal) {
				aggAssocPropsValid = assocEntityUtil.internalIsStructurallyValid(
						collValue,
						structuralFailures,
						visitedValues,
						deepTraversal);
			}
		}
		return aggAssocPropsValid;		
	}

	/**
	 * Cycle guard: the object's identity map plus the entity name under a reserved key marks it as
	 * visited, so an object met again through a cycle or a shared reference is counted valid
	 * without another check. Each data property is then validated, and the loop stops after the
	 * first invalid property unless failures are being collected.
	 */
	private boolean internalIsStructurallyValid(Object value,
			Collection<String> structuralFailures,
			HashMap<Object, Boolean> visitedValues,
			boolean deepTraversal) {
		Map<String, Object> identityMap = null;
		if (value != null) {
			identityMap = getIdentityMap(value);
			// The entity name keeps objects of different entities with equal id values apart in
			// the visited map.
			identityMap.put("___ENTITY_NAME", this.entity.getName());
		}
		// A size above 1 means the entity has at least one id property. Entities without ids are
		// never recorded, so they are checked each time they are reached.
		if (identityMap != null && identityMap.size() > 1 && visitedValues.containsKey(identityMap)) {
			return true;
		}
		if (identityMap != null && identityMap.size() > 1) {
			visitedValues.put(identityMap, true);
		}
		boolean propsValid = true;
		for(Iterator<DataProperty> propsIterator = this.entity.getDataProperties().iterator();
				propsIterator.hasNext() && (propsValid || structuralFailures != null);) {
		    Property property = propsIterator.next();
			propsValid = validatePropertyHelper(property.getName(),
					           internalGetPropertyHelper(value, property.getName()),
					           structuralFailures,
					           visitedValues,
					           deepTraversal);
		}
		return propsValid && structuralFailureReturnHelper(structuralFailures);
	}

	/**
	 * Public entry point: starts a fresh visited map, so visits from earlier calls do not skip
	 * objects.
	 */
	public boolean isStructurallyValid(Object value,
			Collection<String> structuralFailures,
			boolean deepTraversal) {
		return internalIsStructurallyValid(value,
				                           structuralFailures,
				                           new HashMap<Object, Boolean>(),
				                           deepTraversal);
	}

	/**
	 * Keeps the properties of the entity whose guard holds for value. Unguarded properties are
	 * always included.
	 */
	public Iterator<Property> getAvailableProperties(Object value) {
		Iterable<Property> filtered = IterableUtil.filter(this.entity.getProperties(), 
				                                          getPropertyAvailablePredicate(value));
		return filtered.iterator();
	}

	/**
	 * The predicate captures value, so each returned predicate is tied to one object.
	 */
	Predicate<Property> getPropertyAvailablePredicate(final Object value) {
		return new Predicate<Property>(){
			@Override
			public boolean evaluate(Property property) {
				return internalIsPropertyAvailable(property, value);
			}
		};
	}

	/**
	 * Unlike buildIdentityMap, null id values are kept in the map. Only a null object is rejected.
	 */
	public Map<String, Object> getIdentityMap(Object value) {
		if (value == null) {
            String problem = MessageFormat.format("Value object argument to getIdentityMap of EntityUtility may not be null",
                    (Object[])null);
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
        }
		HashMap<String, Object> idMap = new HashMap<String, Object>();
		for (IdProperty idProp : this.entity.getIdProperties()) {
			idMap.put(idProp.getName(), this.internalGetPropertyHelper(value, idProp.getName()));
		}
		return idMap;
	}

	public void setAllModelServicesImpl(AllModelServices allModelServicesImpl) {
		this.allModelServicesImpl = allModelServicesImpl;
	}
	
	/**
	 * Hands over this utility and the property utility held now. A later setPropertyUtil call does
	 * not reach the entity methods.
	 */
	public void setEntityMethodsImpl(EntityMethods entityMethodsImpl) {
		this.entityMethods = entityMethodsImpl;
		this.entityMethods.setPropertyUtil(this.propertyUtil);
		this.entityMethods.setEntityUtility(this);
	}

	/**
	 * Replaces any implementation already registered for serviceName.
	 */
	public void setModelServiceImpl(String serviceName, ModelService modelServiceImpl) {
		this.serviceImplementations.put(serviceName, modelServiceImpl);
	}
	
	/**
	 * Maps positional arguments onto parameter names from the function signature; for example,
	 * arity 2 with parameters a and b turns [x, y] into {a=x, b=y}. A registered per-service
	 * implementation takes precedence over allModelServicesImpl. With neither set, only a warning
	 * is logged and null is returned.
	 */
	public Object internalEvaluateFunction(String serviceName, String functionName, AddAndReturnList arguments) {
		Object evaluationResult = null;
		HashMap<String, Object> argumentMap = new HashMap<String, Object>();
		Service service = this.model.getService(serviceName);
		Function function = service.getFunction(functionName);
		// Arguments are read by index up to the signature's arity, so the list must hold at least
		// that many entries. Extra entries are ignored.
		for (int index = 0;
		     index < function.getSignature().getArity();
		     index++) {
			String argName = function.getSignature().getParameterName(index);
			argumentMap.put(argName, arguments.get(index));
		}
		ModelService serviceImpl = this.serviceImplementations.get(serviceName);
		if (serviceImpl != null) {
			evaluationResult = serviceImpl.evaluate(functionName, argumentMap);
		} else if (this.allModelServicesImpl != null) {
			evaluationResult = this.allModelServicesImpl.evaluate(this.model, serviceName, functionName, 
					                                              argumentMap, this.propertyUtil);
		} else {
            String problem = MessageFormat.format("Function \"{0}\" of service \"{1}\" cannot "+
                            "be evaluated by Entity Utility for \"{2}\" because no implementation "+
                            "has been provided",
                            functionName, serviceName, this.entity.getName());
            this.buildContext.warn(problem);
		}
		return evaluationResult;
	}

	/**
	 * Maps arguments to names in the same way as internalEvaluateFunction, using the entity
	 * method's signature. Without an EntityMethods implementation, it logs a warning and returns
	 * null instead of throwing.
	 */
	public Object internalEvaluateMethod(String methodName, Object valueObject, AddAndReturnList arguments) {
		Object evaluationResult = null;
		HashMap<String, Object> argumentMap = new HashMap<String, Object>();
		Method method = this.entity.getMethod(methodName);
		for (int index = 0;
		     index < method.getSignature().getArity();
		     index++) {
			String argName = method.getSignature().getParameterName(index);
			argumentMap.put(argName, arguments.get(index));
		}
		if (this.entityMethods != null) {
			evaluationResult = this.entityMethods.evaluate(methodName, valueObject, argumentMap);
		} else {
            String problem = MessageFormat.format("Method \"{0}\" cannot "+
                            "be evaluated by Entity Utility for \"{1}\" because no implementation "+
                            "has been provided",
                            methodName, this.entity.getName());
            this.buildContext.warn(problem);
		}
		return evaluationResult;
	}

	public EntityUtility getAssociatedEntityUtility(String entityName) {
		return this.associatedEntityUtilities.get(entityName);
	}

	/**
	 * For each named property, runs its style validations and collects the derived properties that
	 * depend on it; unknown names only warn and are skipped. The dependents that are constraints
	 * are then checked through validateSubsetOfConstraints, which also performs the structural
	 * check. The return follows the other validate methods: false at the first failure without a
	 * collection, otherwise whether the collection ends up empty.
	 */
	public boolean validateRelevantToProperties(Object valueObject, 
	                                            Collection<String> propertiesOfInterest,
	                                            Collection<String> failedConstraints, 
	                                            boolean deepTraversal) {
	    boolean propertyValid = true;
	    HashSet<DerivedProperty> relatedDerivedProps = new HashSet<DerivedProperty>();
	    for (String propertyName : propertiesOfInterest) {
	    	Property property = this.entity.getProperty(propertyName);
	    	if (property == null) {
                String problem = MessageFormat.format("Property \"{0}\" listed as one of the "+
                                "properties of interest for validateRelevantToProperties "+
                                "is not a property of Entity \"{1}\"",
                                propertyName, this.entity.getName());
                this.buildContext.warn(problem);
                continue;
	    	}
	    	else if(property.getStyle() != null && property.getStyle().getValidations().size() > 0)
            {
                propertyValid = internalValidateProperty(property, valueObject, failedConstraints);
                if(failedConstraints == null && !propertyValid){
                    return false;
                }
            }
            // Dependents are gathered in a set, so a constraint reached from several properties is
            // evaluated only once.
            relatedDerivedProps.addAll(this.entity.getDependentProperties(property,true));
        }
		
		List<DerivedProperty> relatedConstraints = IterableUtil.filterCollection(relatedDerivedProps, EntityImpl.isConstraint);
		// Calls getName reflectively on each constraint to produce the names
		// validateSubsetOfConstraints looks up.
		Transformer getName = TransformerUtils.invokerTransformer("getName");
		Collection<String> relevantConstraintNames = IterableUtil.transformCollection(relatedConstraints, getName);
		boolean constraintsValid = validateSubsetOfConstraints(valueObject, relevantConstraintNames, failedConstraints, deepTraversal);
		if(failedConstraints == null && !constraintsValid){
		    return false;
		}
		
		return failedConstraints == null || failedConstraints.size() == 0;
	}

	/**
	 * Computes in place, recomputing every derived property on the same object.
	 */
	public void populateDerivedProperties(Object valueObject) {
		populateDerivedProperties(valueObject, valueObject);
		
	}

	/**
	 * Clears the evaluator maps, the associated utilities, the model and the entity. Afterwards
	 * the instance cannot serve calls, because almost every method reads these. Service
	 * implementations and collaborators set through setters are left in place.
	 */
	public void destroy() {
		this.associatedEntityUtilities.clear();
		this.associatedEntityUtilities = null;
		this.propertyEvaluators.clear();
		this.propertyEvaluators = null;
		this.isAvailableEvaluators.clear();
		this.isAvailableEvaluators = null;
		this.styleEvaluators.clear();
		this.styleEvaluators = null;
		this.model = null;
		this.entity = null;
	}

	/**
	 * Here value is the object that owns the property, and the validation expressions are
	 * evaluated against it. An unknown name logs and throws.
	 */
	public boolean validateProperty(String propertyName,
	                                Object value,
                                   Collection<String> validationFailures) {
		Property requestedProperty = this.entity.getProperty(propertyName);
        if (requestedProperty == null) {
            String problem = MessageFormat.format("Validation of property \"{0}\" "+
                            "requested from EntityUtility but property does "+
                            "not exist for Entity \"{1}\"",
                            propertyName, this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
        }
        return internalValidateProperty(requestedProperty, value, validationFailures);
    }

    /**
     * Every validation in the style is evaluated, even after one fails, so every failing message
     * is collected. One shared set lets values derived by one validation be reused by later
     * validations and by message evaluation. A property whose style has no validations is valid.
     */
    private boolean internalValidateProperty(Property requestedProperty, Object value,
            Collection<String> validationFailures) {
        if (requestedProperty.getStyle() != null && requestedProperty.getStyle().getValidations().size() != 0) {
			boolean overallValidationResult = true;
			PropertyEvaluatableStyle styleEvaluatable = this.styleEvaluators.get(requestedProperty.getName());
			if (styleEvaluatable == null) {
                String problem = MessageFormat.format("No validation evaluator generated "+
                        "for property \"{0}\" of entity \"{1}\"",
                        requestedProperty.getName(), this.entity.getName());
                this.buildContext.error(problem);
                throw new EntityUtilityException(problem);
			}

			HashSet<String> setProperties = new HashSet<String>();

			for (PropertyEvaluatableValidation evaluatableValidation : styleEvaluatable
					.getAllValidations()) {
				PropertyEvaluatable evaluatable = evaluatableValidation
						.getValidationExpression();
				Boolean validationResult = (Boolean) evaluatable.evaluate(
						value, value, setProperties);
				// The overall result is the AND of all validations. For example, results true,
				// false, true give false, with one message added.
				overallValidationResult = overallValidationResult
						&& validationResult;
				if (!validationResult && validationFailures != null) {
					String defaultMessage = "Validation for property \""+requestedProperty.getName()+"\" failed";
					String localizedMessage = internalCalculateMessageAspect(evaluatableValidation,
					        value,
					        defaultMessage,
					        setProperties);
					validationFailures.add(localizedMessage);
				}
			}

			return overallValidationResult;
		}
		return true;
	}

	/**
	 * Picks the message in priority order. First comes a resource bundle entry, when both bundle
	 * and key expressions exist and the lookup succeeds, optionally filled with evaluated tokens
	 * through MessageFormat. Next comes the evaluated text expression, and last defaultMessage.
	 * Example: an entry "At most {0}" with tokens [10] yields "At most 10".
	 */
	private String internalCalculateMessageAspect(
			PropertyEvaluatableMessage evaluatableMessage,
			Object value,
			String defaultMessage,
	        HashSet<String> setProperties) {
		String localizedMessage = null;
		if (evaluatableMessage.getBundle() != null && evaluatableMessage.getKey() != null) {
			String bundle = (String)evaluatableMessage.getBundle().evaluate(value, value, setProperties);
			String key    = (String)evaluatableMessage.getKey().evaluate(value, value, setProperties);
			try {
				// ResourceBundle.getBundle with only a name uses the default locale.
				ResourceBundle resourceBundle = ResourceBundle.getBundle(bundle);
				localizedMessage = resourceBundle.getString(key);
				if (evaluatableMessage.getTokens() != null) {
					List tokens = (List)evaluatableMessage.getTokens().evaluate(value, value, setProperties);
					localizedMessage = MessageFormat.format(localizedMessage, tokens.toArray());
				}
			} catch (MissingResourceException mre) {
                String problem = MessageFormat.format("Error retrieving message "+
                        "\"{0}\" from bundle \"{1}\" : {2}",
                        key, bundle, mre.getLocalizedMessage());
                this.buildContext.warn(problem);
            }
		}
		if (localizedMessage == null && evaluatableMessage.getText() != null) {
			localizedMessage = (String)evaluatableMessage.getText().evaluate(value, value, setProperties);
		}
		if (localizedMessage == null) {
			localizedMessage = defaultMessage;
		}
		return localizedMessage;
	}
	
	/**
	 * An unknown property, a missing style, or a message name absent from the style each give a
	 * warning and an empty string. A style or message that is defined without a registered
	 * evaluator is an error and throws. The empty string is also the fallback when the message
	 * evaluator yields nothing.
	 */
	public String getMessageAspect(String propertyName, String messageName, Object value) {
		String returnString = "";
		Property property = this.entity.getProperty(propertyName);
		if (property == null) {
            String problem = MessageFormat.format("Style aspect requested for \"{0}\", "+
                            "but that property does not exist for Entity "+
                            "\"{1}\"",
                            propertyName,
                            this.entity.getName());
            this.buildContext.warn(problem);
			return returnString;
		}
		if (property.getStyle() == null) {
            String problem = MessageFormat.format("Style aspect requested for \"{0}\" "
            		+ "of entity \"{1}\", but there is no style applied to that "
            		+ "property",
                            propertyName,
                            this.entity.getName());
            this.buildContext.warn(problem);
			return returnString;
		}
		PropertyEvaluatableStyle styleEvaluator = this.styleEvaluators.get(propertyName);
		if (styleEvaluator == null) {
            String problem = MessageFormat.format("No validation evaluator generated "
            		+ "for property \"{0}\" of entity \"{1}\"",
                    propertyName, this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
		}
		PropertyEvaluatableMessage messageEvaluator = styleEvaluator.getMessageEvaluator(messageName);
		if (messageEvaluator == null) {
			if (property.getStyle().getMessageAspect(messageName) == null) {
                String problem = MessageFormat.format("Style aspect, \"{2}\", requested for \"{0}\" "
                		+ "of Entity \"{1}\", but is no defined in the style of that "
                		+ "property",
                                propertyName,
                                this.entity.getName(),
                                messageName);
                this.buildContext.warn(problem);
				return returnString;
			} else {
                String problem = MessageFormat.format("No validation evaluator generated "
                		+ "for property \"{0}\" of entity \"{1}\"",
                        propertyName, this.entity.getName());
                this.buildContext.error(problem);
                throw new EntityUtilityException(problem);
			}
		}
		
		return internalCalculateMessageAspect(messageEvaluator, value, returnString, new HashSet<String>());			
	}

    /**
     * Evaluates the display mask expression against value to get the mask string, then reads the
     * property value: data properties through internalGetProperty, derived ones through
     * evaluation. The value is turned into canonical text and formatted by PictureFmt with the
     * default locale. A null property value returns null, and unsupported types throw.
     */
    public String formatWithDisplayMask(String propertyName, Object value) {
        Property property = this.entity.getProperty(propertyName);
        // Validation throws for an unknown property or a missing mask before property is used
        // below.
        PropertyEvaluatable evaluator = validatePropertyForMasking(propertyName, "display-mask");
        HashSet<String> populatedProperties = new HashSet<String>();
        PictureFmt pictureFormat = new PictureFmt(Locale.getDefault().toString());
        Type type = property.getType();
        String maskString = (String)evaluator.evaluate(value, value, populatedProperties);
        Mask mask = property.getStyle().getDisplayMask();
        StringBuilder result = new StringBuilder();
        // Only the exact date type gets date handling. Numeric types and subtypes of the string
        // type take the next branch.
        if (type.equals(DateTypeImpl.getInstance())) {
            Date propertyValue;
            if (property.isData()) {
                propertyValue = (Date)internalGetProperty(value, propertyName);
            } else {
                propertyValue = (Date)internalGetDerivedProperty(value, value, propertyName, populatedProperties);
            }
            if (propertyValue == null) {
                return null;
            }
            // Dates are rendered in the canonical pattern matching the mask's data type before
            // PictureFmt applies the mask string.
            DateFormat myFormatter = getCanonicalFormatterForDateType(propertyName, mask);
            String canonicalForm = myFormatter.format(propertyValue);
            pictureFormat.format(canonicalForm, maskString, result);
        } else if (type.isNumericType() ||
                    type.isSubtypeOf(StringTypeImpl.getInstance())) {
            Object propertyValue;
            if (property.isData()) {
                propertyValue = internalGetProperty(value, propertyName);
            } else {
                propertyValue = internalGetDerivedProperty(value, value, propertyName, populatedProperties);
            }
            if (propertyValue == null) {
                return null;
            }
            // Numbers and strings use toString as their canonical form. Numeric types are then
            // formatted as numbers, all others as text.
            String canonicalForm = propertyValue.toString();
            if (type.isNumericType()) {
                PictureFmt.formatNumeric(canonicalForm, maskString, 
                                    Locale.getDefault().toString(), result);
            } else {
                PictureFmt.formatText(canonicalForm, maskString, 
                                Locale.getDefault().toString(), result);
            }
        } else {
            String problem = MessageFormat.format("Property \"{0}\" of entity \"{1}\" "+
                    "is of a type that does not support masking",
                    propertyName, this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);            
        }
        return result.toString();
    }

    /**
     * Picks the canonical pattern by mask data type; for example, a TIME mask uses HH:mm:ss. A
     * mask of any other data type logs and throws. A new SimpleDateFormat is created on each call.
     */
    private DateFormat getCanonicalFormatterForDateType(String propertyName, Mask mask) {
        DateFormat myFormatter;
        if (mask.getMaskDataType() == MaskImpl.MaskDataType.DATE) {
            myFormatter = new SimpleDateFormat(CANONICAL_DATE_MASK);
        } else if (mask.getMaskDataType() == MaskImpl.MaskDataType.TIME) {
            myFormatter = new SimpleDateFormat(CANONICAL_TIME_MASK);
        } else if (mask.getMaskDataType() == MaskImpl.MaskDataType.DATETIME) {
            myFormatter = new SimpleDateFormat(CANONICAL_DATETIME_MASK);
        } else {
            String problem = MessageFormat.format("Property \"{0}\" of entity \"{1}\" "+
                    "is of date type but its display mask is not a "+
                    "valid date mask",
                    propertyName, this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
        }
        return myFormatter;
    }

    /**
     * Checks that the property exists and has a mask of the requested type, then fetches the
     * matching evaluator: "display-mask" selects the display mask, and any other value selects the
     * edit mask. Every failure logs an error and throws.
     */
    private PropertyEvaluatable validatePropertyForMasking(String propertyName, String maskType) {
        Property property = this.entity.getProperty(propertyName);
        if (property == null) { 
            String problem = MessageFormat.format("Style aspect requested for \"{0}\", "+
                            "but that property does not exist for Entity "+
                            "\"{1}\"",
                            propertyName,
                            this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);
        }
        if (property.getStyle() == null || property.getStyle().getMaskByType(maskType) == null) {
            String problem = MessageFormat.format("Style aspect requested for \"{0}\" "
                    + "of entity \"{1}\", but there is no style applied to that "
                    + "property",
                            propertyName,
                            this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);            
        }
        PropertyEvaluatable evaluator = null;
        if (this.styleEvaluators.get(propertyName) != null) {
            if ("display-mask".equals(maskType)) {
                evaluator = this.styleEvaluators.get(propertyName).getDisplayMask();
            } else {
                evaluator = this.styleEvaluators.get(propertyName).getEditMask();
            }
        }
        if (evaluator == null) {
            String problem = MessageFormat.format("No validation evaluator generated "
                    + "for property \"{0}\" of entity \"{1}\"",
                            propertyName, this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);            
        }            
        return evaluator;
    }
    
    /**
     * Parses user input against the evaluated edit mask and returns the parsed text on success, or
     * null otherwise. With setValue true, the text is also converted and stored: dates through the
     * display mask's canonical pattern, numbers through the boxed type's static valueOf(String),
     * and strings unchanged. Conversion failures are logged as errors without throwing.
     */
    public String parseWithEditMask(String inputValue, String propertyName, Object valueObject, boolean setValue) {
        Property property = this.entity.getProperty(propertyName);
        PropertyEvaluatable evaluator = validatePropertyForMasking(propertyName, "edit-mask");
        HashSet<String> populatedProperties = new HashSet<String>();
        PictureFmt pictureFormat = new PictureFmt(Locale.getDefault().toString());
        Type type = property.getType();
        String maskString = (String)evaluator.evaluate(valueObject, valueObject, populatedProperties);
        boolean parseSuccess = false;
        StringBuilder result = new StringBuilder();
        // Message arguments for conversion failures. Slots 0 to 2 are filled now, and slot 3 gets
        // the failure text before logging.
        Object[] args = new Object[4];
        args[0] = inputValue;
        args[1] = propertyName;
        args[2] = this.entity.getName();
        if (type.equals(DateTypeImpl.getInstance())) {
            parseSuccess = parseDateWithEditMask(inputValue, propertyName, valueObject, setValue, property,
                    pictureFormat, maskString, result, args);
        } else if (type.isNumericType()) {
            parseSuccess = PictureFmt.parseNumeric(inputValue, maskString, 
                    Locale.getDefault().toString(), result);
            // The conversion runs whenever setValue is true, regardless of parseSuccess, using the
            // text PictureFmt left in result.
            if (setValue) {
                JavaTypeHelper typeHelper = new FullyQualifiedTypeHelper(this.model);
                String formattedTypeName = typeHelper.formatBoxed(type);
                try {
                    Class<?> clazz = Class.forName(formattedTypeName);
                    Class<?>[] parameterTypes = {String.class};
                    // Example: a type formatted as java.lang.Integer resolves
                    // Integer.valueOf(String), so "42" is stored as an Integer. The method is
                    // static, so it is invoked with a null target.
                    java.lang.reflect.Method valueOfMethod = clazz.getMethod(JAVA_NUMERIC_FROM_STRING_METHOD, parameterTypes);
                    internalSetProperty(valueObject, propertyName, valueOfMethod.invoke(null, result.toString()));

                } catch (ClassNotFoundException e) {
                    args[3] = e.getLocalizedMessage();
                    handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" "+
                                      "could not be set via its edit mask due to: {3}", args);
                } catch (SecurityException e) {
                    args[3] = e.getLocalizedMessage();
                    handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" "+
                                      "could not be set via its edit mask due to: {3}", args);
                } catch (NoSuchMethodException e) {
                    args[3] = e.getLocalizedMessage();
                    handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" "+
                                      "could not be set via its edit mask due to: {3}", args);
                } catch (IllegalAccessException e) {
                    args[3] = e.getLocalizedMessage();
                    handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" "+
                                      "could not be set via its edit mask due to: {3}", args);
                } catch (InvocationTargetException e) {
                    args[3] = e.getLocalizedMessage();
                    handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" "+
                                      "could not be set via its edit mask due to: {3}", args);
                }
            }
        } else if (type.isSubtypeOf(StringTypeImpl.getInstance())) {
                parseSuccess = PictureFmt.parseText(inputValue, maskString, 
                                Locale.getDefault().toString(), result);
                if (setValue) {
                    internalSetProperty(valueObject, propertyName, result.toString());
                }
        } else {
            String problem = MessageFormat.format("Property \"{0}\" of entity \"{1}\" "+
                    "is of a type that does not support masking",
                    propertyName, this.entity.getName());
            this.buildContext.error(problem);
            throw new EntityUtilityException(problem);            
        }
        if (parseSuccess) {
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * Success means PictureFmt left non-blank text in result. When setting, that text is parsed
     * with the canonical pattern chosen from the display mask's data type, not the edit mask's. So
     * the edit mask's output must match that canonical form, or the ParseException is logged.
     */
    private boolean parseDateWithEditMask(String inputValue, String propertyName, Object valueObject, boolean setValue,
            Property property, PictureFmt pictureFormat, String maskString, StringBuilder result,
            Object[] args) {
        boolean parseSuccess = false;
        pictureFormat.parse(inputValue, maskString, result);
        if (!result.toString().trim().equals("")) {
            parseSuccess = true;
        }
        if (setValue) {
            Mask mask = property.getStyle().getDisplayMask();
            DateFormat myFormatter = getCanonicalFormatterForDateType(propertyName, mask);
            try {
                internalSetProperty(valueObject, propertyName, myFormatter.parse(result.toString()));
            } catch (ParseException e) {
                args[3] = e.getLocalizedMessage();
                handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" "+
                                  "could not be set via its edit mask due to: {3}", args);
            }
        }
        return parseSuccess;
    }
    
    /**
     * Only logs the formatted error. Unlike reportProblem it does not throw, so parsing carries on
     * to its normal return.
     */
    private void handleEditMaskSetException(String error, Object[] args) {
        String problem = MessageFormat.format(error, args);
        this.buildContext.error(problem);
    }
}
