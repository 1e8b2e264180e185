// Stand-in for the host model compiler's API (not part of this project): a visitor of terms.
package fiber.core.api.term;

import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

public interface TermVisitor<R> {
	R visitLiteral(Literal literal);
	R visitCollectionLiteral(CollectionLiteral collectionLiteral);
	R visitCoercion(Coercion coercion);
	R visitIndexLookup(IndexLookup indexLookup);
	R visitIsMissingTerm(IsMissingTerm isMissingTerm);
	R visitInvocation(Invocation invocation);
	R visitThisReference(ThisReference thisReference);
	R visitPropertyReference(PropertyReference propertyReference);
	R visitFunctionReference(FunctionReference functionReference);
	R visitMethodReference(MethodReference methodReference);
}
