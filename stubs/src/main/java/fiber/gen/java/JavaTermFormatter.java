// Stand-in for the host's code generator (not part of this project): writes Java for terms.
// References are written by the runtime's formatters, which override those visit methods.
package fiber.gen.java;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;
import fiber.gen.common.FunctionInlineTransform;

import java.util.ArrayList;
import java.util.List;

public class JavaTermFormatter implements TermVisitor<String> {
	protected final JavaTypeHelper typeHelper;

	public JavaTermFormatter(JavaTypeHelper typeHelper, Model model, BuildContext buildContext) {
		this.typeHelper = typeHelper;
	}

	public String visitLiteral(Literal literal) {
		Object value = literal.getValue();
		if (value instanceof String) {
			return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		} else if (value instanceof Long) {
			return value + "L";
		} else if (value instanceof Float) {
			return value + "F";
		}
		return String.valueOf(value);
	}

	/** Other than numbers, a coercion widens a reference, which needs no code. */
	public String visitCoercion(Coercion coercion) {
		return coercion.getTerm().accept(this);
	}

	/** A function with an inline transform is written in place; any other call directly. */
	public String visitInvocation(Invocation invocation) {
		FunctionInlineTransform transform = getInlineTransform(invocation);
		if (transform != null) {
			return transform.apply(formatArgs(invocation));
		}
		return invocation.getTarget().accept(this) + "(" + String.join(", ", formatArgs(invocation)) + ")";
	}

	protected List<String> formatArgs(Invocation invocation) {
		List<String> formattedArgs = new ArrayList<String>();
		for (Term argument : invocation.getArguments()) {
			formattedArgs.add(argument.accept(this));
		}
		return formattedArgs;
	}

	protected FunctionInlineTransform getInlineTransform(Invocation invocation) {
		if (!(invocation.getTarget() instanceof FunctionReference)) {
			return null;
		}
		FunctionReference reference = (FunctionReference) invocation.getTarget();
		return reference.getService().getFunction(reference.getFunctionName()).getInlineTransform();
	}

	protected String addCast(String reference, Type type) {
		return "((" + this.typeHelper.formatBoxed(type) + ") " + reference + ")";
	}

	protected String formatIsMissingTest(String reference, Type type, boolean isBoxed) {
		return "(" + reference + " == null)";
	}

	public String visitCollectionLiteral(CollectionLiteral collectionLiteral) {
		return unsupported(collectionLiteral);
	}

	public String visitIndexLookup(IndexLookup indexLookup) {
		return unsupported(indexLookup);
	}

	public String visitIsMissingTerm(IsMissingTerm isMissingTerm) {
		return unsupported(isMissingTerm);
	}

	public String visitThisReference(ThisReference thisReference) {
		return unsupported(thisReference);
	}

	public String visitPropertyReference(PropertyReference propertyReference) {
		return unsupported(propertyReference);
	}

	public String visitFunctionReference(FunctionReference functionReference) {
		return unsupported(functionReference);
	}

	public String visitMethodReference(MethodReference methodReference) {
		return unsupported(methodReference);
	}

	private String unsupported(Term term) {
		throw new UnsupportedOperationException(term.getClass().getSimpleName() + " is not written by this stand-in");
	}
}
