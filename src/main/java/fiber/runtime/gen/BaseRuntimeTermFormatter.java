/*
 * Turns model terms into Java source text for the runtime, extending the JavaTermFormatter visitor
 * so that each visit returns a String. Primitive-typed values are wrapped in boxing or unboxing
 * code, and each part of that code is bracketed by marker block comments. A later visit of an
 * enclosing term can then find the wrapper around a sub-term's text with removePreviousUnboxing
 * and strip it, instead of stacking conversions. formatArgs, visitCoercion and visitIsMissingTerm
 * rely on this and reuse the inner boxed reference.
 */
package fiber.runtime.gen;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.type.AbstractNumericType;
import fiber.gen.java.JavaTermFormatter;
import fiber.gen.java.JavaTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseRuntimeTermFormatter extends JavaTermFormatter {

	public BaseRuntimeTermFormatter(JavaTypeHelper typeHelper, Model model,
			BuildContext buildContext) {
		super(typeHelper, model, buildContext);
	}


	@Override
	public String visitIndexLookup(IndexLookup term) {
		// The base is cast to the raw java.util.List type so that get compiles whatever static
		// type the base expression has; the element comes back typed as Object.
		return "((java.util.List) " + term.getBase().accept(this) + ")"
				+ ".get(" + term.getIndex().accept(this) + ")";
	}

	@Override
	public String visitCollectionLiteral(CollectionLiteral collectionLiteral) {
		int len = collectionLiteral.getSize();
		// The array uses the boxed leaf type because Arrays.asList needs object elements, so two
		// int elements 1 and 2 become Arrays.asList(new Integer[]{ 1, 2 }) with each element
		// wrapped by formatUnboxedToBoxed.
		StringBuffer sb = new StringBuffer("new "
				+ typeHelper.formatBoxed(collectionLiteral.getType()
						.getLeafType()) + "[");
		// An empty literal gives new T[0] rather than an empty initializer.
		if (len == 0) {
			sb.append("0]");
		} else {
			sb.append("]{ ");
		}
		for (int i = 0; i < len; i++) {
			//add boxing if necessary.
			String literalElement = (String) collectionLiteral.getElement(i).accept(this);
			sb.append(formatUnboxedToBoxed(literalElement, collectionLiteral.getType().getLeafType()));
			
			
			if (i < len - 1) {
				sb.append(", ");
			}
		}
		if (len != 0) {
			sb.append(" }");
		}
		return typeHelper.addImport("java.util.Arrays", false) + ".asList(" + sb.toString() + ')';
	}

	
	/**
	 * Builds ((Boxed) ref).primValue() for primitive types; the markers are block comments, so
	 * they vanish when the generated code compiles but stay matchable in the text. Non-primitive
	 * references pass through unchanged.
	 */
	public String formatBoxedToUnboxed(String reference, Type type){
		if(typeHelper.isJavaUnboxedType(type)){
			String boxedTypeName = typeHelper.formatBoxed(type);
			StringBuffer unboxing = new StringBuffer(64);
			unboxing.append("/*unboxingstart1*/((").append(boxedTypeName).append(")/*unboxingend1*/").append(reference).append("/*unboxingstart2*/").append(").").append(typeHelper.format(type)).append("Value()/*unboxingend2*/");
			return unboxing.toString();
		}else{
			return reference;
		}
	}
	
	/**
	 * Builds Boxed.valueOf(ref) with a marker comment around each half; non-primitive references
	 * pass through unchanged.
	 */
	public String formatUnboxedToBoxed(String reference, Type type){
		if(typeHelper.isJavaUnboxedType(type)){
			StringBuffer boxing = new StringBuffer(64);
			String resultTypeName = typeHelper.formatBoxed(type);
			boxing.append("/*boxingstart1*/").append(resultTypeName).append(".valueOf(/*boxingend1*/").append(reference).append("/*boxingstart2*/").append(")/*boxingend2*/");

			return boxing.toString();
		}else{
			return reference;
		}
	}
	
	

	public String visitIsMissingTerm(IsMissingTerm isMissingTerm){
		String missingTermString = (String) isMissingTerm.getReference().accept(this);
		
		// The unboxing wrapper is stripped so the missing test applies to the boxed reference,
		// which can lack a value, rather than to a primitive conversion of it.
		missingTermString = removePreviousUnboxing(missingTermString);
		
		Type type = isMissingTerm.getReference().getType();
		return formatIsMissingTest(missingTermString, type, true);
	}

	/**
	 * Strips only the outermost wrapper: an argument may hold wrappers of its own arguments.
	 */
	private String removePreviousUnboxing(String termString) {
		termString = termString.replaceAll("^/.unboxingstart1./.*?/.unboxingend1./", "");
		termString = termString.replaceAll("/.unboxingstart2./[^/]*/.unboxingend2./$", "");
		return termString;
	}
	
	
	
	

	
	protected List<String> formatArgs(Invocation invocation){
		List<String> formattedArgs = new ArrayList<String>();
		for(Term argument : invocation.getArguments()){
			String arg = (String) argument.accept(this);
			
			// Primitive arguments are passed boxed. If the text was an unboxing wrapper, which
			// shows as a change after stripping, the wrapper is dropped and the inner reference is
			// cast; otherwise the value is boxed with valueOf.
			if(typeHelper.isJavaUnboxedType(argument.getType())){
				String unboxingRemoved = removePreviousUnboxing(arg);
				if(arg.equals(unboxingRemoved)){
					arg = formatUnboxedToBoxed(arg, argument.getType());
				}else{
					arg = addCast(unboxingRemoved, argument.getType());
				}
			}
			
			formattedArgs.add(arg);
		}
		return formattedArgs;
	}
	
	
	
	public String visitCoercion(Coercion coercion){
		Type targetType = coercion.getType();
		Term sourceTerm = coercion.getTerm();
		Type sourceType = sourceTerm.getType();

		// A numeric-to-numeric coercion goes through a boxed Number and its xxxValue method, so an
		// int term x coerced to double becomes ((cast x).doubleValue()).
		if(targetType instanceof AbstractNumericType && sourceType instanceof AbstractNumericType){
			String termString = (String) sourceTerm.accept(this);
			
			
			String boxedTerm = removePreviousUnboxing(termString);
			// Literals carry no unboxing wrapper, so their original text is boxed with valueOf;
			// other terms have the wrapper stripped and get a cast to the source type.
			if(!sourceTerm.isLiteral()){
				boxedTerm = addCast(boxedTerm, sourceType);
			}else{
				boxedTerm = formatUnboxedToBoxed(termString, sourceType);
			}
			
			
			// Only double, float, long and integer targets are handled here; any other numeric
			// target falls back to the parent formatter.
			if(targetType instanceof DoubleType){
				return "((" + boxedTerm + ")" + ".doubleValue())";
			}else if(targetType instanceof FloatType){
				return "((" + boxedTerm + ")" + ".floatValue())";
			}else if(targetType instanceof LongType){
				return "((" + boxedTerm + ")" + ".longValue())";
			}else if(targetType instanceof IntegerType){
				return "((" + boxedTerm + ")" + ".intValue())";
			}else{
				return super.visitCoercion(coercion);
			}
		}else{
			return super.visitCoercion(coercion);
		}
		
	}
	
	
}
