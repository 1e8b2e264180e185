/*
 * Fixed Java snippets into which callers insert names and expressions; the static map is filled
 * once when the class loads and only read afterwards. The static templates read stored values,
 * while the derived ones also pass the output object or a cache reference so computed values are
 * kept.
 */
package fiber.runtime.gen;

import java.util.HashMap;
import java.util.Map;

/**
 * Named templates for the calls that generated code makes on its entity's ConcreteEntityUtility.
 * Generated code runs where entityUtility, inValueObject, outValueObject and populatedProperties
 * are the evaluator's own. The functionCall and methodCall templates are left open for the
 * argument list.
 */
public class RuntimeTemplateUtil {

	/**
	 * Keyed by the template names that callers pass to generateReferenceViaTemplate.
	 */
	private static final HashMap<String, String> TEMPLATES = new HashMap<String, String>();

	static {
		TEMPLATES.put("selfStatic", "entityUtility.internalGetProperty(inValueObject, \"${propertyName}\")");
		TEMPLATES.put("selfDerived", "entityUtility.internalGetDerivedProperty(inValueObject, outValueObject, "
				+ "\"${propertyName}\", populatedProperties)");
		TEMPLATES.put("otherStatic", "entityUtility.internalGetPropertyOther(${objectRef}, \"${propertyName}\", "
				+ "\"${associatedEntityName}\")");
		TEMPLATES.put("otherDerived", "entityUtility.internalGetDerivedPropertyOther(${objectRef}, "
				+ "\"${associatedEntityName}\", \"${propertyName}\", ${cacheRef})");
		TEMPLATES.put("functionCall", "entityUtility.internalEvaluateFunction(\"${serviceName}\", \"${functionName}\"");
		// inValueObject is already the first argument, so a method always runs on the object under
		// evaluation.
		TEMPLATES.put("methodCall", "entityUtility.internalEvaluateMethod(\"${methodName}\", inValueObject");
	}

	/**
	 * Fills each ${name} of the template with the value of that name.
	 */
	public static String generateReferenceViaTemplate(String templateName, HashMap<String, Object> values) {
		// An unknown template name gives null here.
		String reference = TEMPLATES.get(templateName);
		for (Map.Entry<String, Object> value : values.entrySet()) {
			// Every occurrence is replaced, a null value becomes the text null, and placeholders
			// with no value stay as written; for example selfStatic with propertyName quantity
			// gives entityUtility.internalGetProperty(inValueObject, "quantity").
			reference = reference.replace("${" + value.getKey() + "}", String.valueOf(value.getValue()));
		}
		return reference;
	}
}
