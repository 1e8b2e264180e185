/*
 * Formats terms for entity utility code by filling named reference templates through
 * RuntimeTemplateUtil. The templates cover property reads, function and method targets, and
 * invocations that pass their arguments as a chained list. For a derived property read through a
 * base other than this, the cacheRef value comes from the cache-building formatter, so
 * setCacheBuildingTermFormatter must run before such terms are formatted. Results of primitive
 * type get the parent class's marked unboxing code, so later visits can strip it.
 */
package fiber.runtime.gen;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;
import fiber.gen.common.FunctionInlineTransform;
import fiber.gen.java.JavaTypeHelper;

import java.util.HashMap;

public class EntityUtilityTermFormatter extends BaseRuntimeTermFormatter {

	/**
	 * Formats the base term of a derived property on another object into the cacheRef template
	 * value; it stays null until the setter is called.
	 */
	private CacheBuildingTermFormatter cacheBuildingFormatter;

	public EntityUtilityTermFormatter(JavaTypeHelper typeHelper, Model model,
			BuildContext buildContext) {
		super(typeHelper, model, buildContext);
	}

	@Override
	public String visitPropertyReference(PropertyReference term) {
		Term base = term.getBaseTerm();
		Type type = term.getType();
		Property property = term.getProperty();

		
		String result;
		// Two tests choose the template: whether the base is this, and whether the property is
		// derived, giving selfDerived, selfStatic, otherDerived or otherStatic. The self templates
		// get only a property name, and the selfDerived case takes that name from the property
		// rather than from the term.
		if (base instanceof ThisReference) {
			if (property.isDerived()) {
				HashMap<String, Object> templateValues = new HashMap<String, Object>();
				templateValues.put("propertyName", property.getName());
				result = RuntimeTemplateUtil.generateReferenceViaTemplate(
						"selfDerived", templateValues);

			} else {
				HashMap<String, Object> templateValues = new HashMap<String, Object>();
				templateValues.put("propertyName", term.getPropertyName());
				result = RuntimeTemplateUtil.generateReferenceViaTemplate(
						"selfStatic", templateValues);
			}

		} else if (property.isDerived()) {


			HashMap<String, Object> templateValues = new HashMap<String, Object>();

			templateValues.put("objectRef", term.getBaseTerm().accept(this));
			templateValues.put("propertyName", term.getPropertyName());
			templateValues.put("associatedEntityName", term.getBaseType()
					.getName());
			// The same base term is formatted twice, once by this formatter for objectRef and once
			// by the cache-building formatter for cacheRef.
			templateValues.put("cacheRef",
					term.getBaseTerm().accept(cacheBuildingFormatter));

			result = RuntimeTemplateUtil.generateReferenceViaTemplate(
					"otherDerived", templateValues);

		} else {

			// non-derived property
			HashMap<String, Object> templateValues = new HashMap<String, Object>();
			templateValues.put("objectRef", term.getBaseTerm().accept(this));
			templateValues.put("propertyName", term.getPropertyName());
			templateValues.put("associatedEntityName", term.getBaseType()
					.getName());

			result = RuntimeTemplateUtil.generateReferenceViaTemplate(
					"otherStatic", templateValues);

		}

		// now, perform unboxing/cast as appropriate
		if (typeHelper.isJavaUnboxedType(type)) {

			// Primitive types are unboxed with markers, other non-entity types get a cast, and
			// entity-typed results are left exactly as the template produced them.
			result = formatBoxedToUnboxed(result, type);
		} else {

			if (!type.isEntity()) {
				result = addCast(result, type);
			}

		}

		return result;
	}

	public void setCacheBuildingTermFormatter(
			CacheBuildingTermFormatter cacheBuildingFormatter) {
		this.cacheBuildingFormatter = cacheBuildingFormatter;
	}

	@Override
	public String visitFunctionReference(FunctionReference functionReference) {
		HashMap<String, Object> templateValues = new HashMap<String, Object>();
		templateValues.put("serviceName", functionReference.getService()
				.getName());
		templateValues.put("functionName", functionReference.getFunctionName());
		return RuntimeTemplateUtil.generateReferenceViaTemplate(
				"functionCall", templateValues);
	}

	@Override
	public String visitMethodReference(MethodReference methodReference) {
		HashMap<String, Object> templateValues = new HashMap<String, Object>();
		templateValues.put("methodName", methodReference.getMethodName());
		return RuntimeTemplateUtil.generateReferenceViaTemplate(
				"methodCall", templateValues);
	}

	private String formatArgsAsList(Invocation invocation) {

		// builds new AddAndReturnList().addAndReturn(arg1).addAndReturn(arg2)...
		StringBuilder returnString = new StringBuilder(64);
		returnString.append("new AddAndReturnList()");
		for (Term argument : invocation.getArguments()) {
			String formattedArg = (String) argument.accept(this);
			// Each argument is boxed so it can go into the list; non-primitive arguments pass
			// through unchanged.
			formattedArg = formatUnboxedToBoxed(formattedArg, argument.getType());
			returnString.append(".addAndReturn(").append(formattedArg).append(
					")");
		}

		return returnString.toString();
	}

	@Override
	public String visitInvocation(Invocation invocation) {
		
		// Without an inline transform, the text is the target, then ", ", the AddAndReturnList
		// chain and a closing parenthesis. No opening parenthesis is written here, so the target
		// text from visitFunctionReference or visitMethodReference must leave a call open. In both
		// paths the result is unboxed when the invocation's type is primitive.
		FunctionInlineTransform transform = getInlineTransform(invocation);
		if(transform != null){
			// Invocations with an inline transform are formatted by the parent class, and only the
			// unboxing is added here.
			String result = super.visitInvocation(invocation);
			
			//add unboxing as necessary
			return formatBoxedToUnboxed(result, invocation.getType());
		}
		
		
	
		//normal generation: call target with the arguments as a list.
		String result = (invocation.getTarget().accept(this)) + ", "
				+ formatArgsAsList(invocation) + ")";
		
		//add unboxing as necessary
		return formatBoxedToUnboxed(result, invocation.getType());
	}
	
}
