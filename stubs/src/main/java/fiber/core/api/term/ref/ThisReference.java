// Stand-in for the host model compiler's API (not part of this project): the object itself.
package fiber.core.api.term.ref;

import fiber.core.api.entity.Entity;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;

public class ThisReference extends Term {
	public ThisReference(Entity entity) {
		super(entity);
	}

	public <R> R accept(TermVisitor<R> visitor) {
		return visitor.visitThisReference(this);
	}
}
