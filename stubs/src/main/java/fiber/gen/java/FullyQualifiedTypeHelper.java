// Stand-in for the host's code generator (not part of this project): writes every class by its
// fully qualified name, so generated code needs no imports.
package fiber.gen.java;

import fiber.core.api.Model;

public class FullyQualifiedTypeHelper extends JavaTypeHelper {
	public FullyQualifiedTypeHelper(Model model) {
	}

	@Override
	public String addImport(String className, boolean isStatic) {
		return className;
	}
}
