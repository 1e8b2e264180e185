/*
 * Turns a model into one ConcreteEntityUtility per entity in two passes over the same traversal.
 * The first pass, with no class loader, formats every expression into the source of a small class
 * and makes the register calls with null evaluators; compile then builds all sources in one javac
 * run into an in-memory loader; the second pass repeats the traversal, this time loading each
 * class and registering an instance bound to its entity's utility. The passes stay in step only
 * because the traversal order and the running class counter are the same in both, which is why
 * classCount is reset at the start of each pass.
 */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Message;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.gen.java.FullyQualifiedTypeHelper;
import fiber.gen.java.JavaTypeHelper;
import fiber.runtime.entity.style.PropertyEvaluatableMessage;
import fiber.runtime.entity.style.PropertyEvaluatableStyle;
import fiber.runtime.entity.style.PropertyEvaluatableValidation;
import fiber.runtime.gen.CacheBuildingTermFormatter;
import fiber.runtime.gen.EntityUtilityTermFormatter;
import fiber.runtime.property.PropertyUtility;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Creates the EntityUtility of every entity of a model. Each expression of the model (derived
 * properties, constraints, guards, and the validations, messages and masks of styles) becomes one
 * PropertyEvaluatable class, written by an EntityUtilityTermFormatter. All classes of a model are
 * compiled together in memory with the JDK's compiler, so the runtime's classes must be on
 * java.class.path.
 */
public class EntityUtilityFactory {

	private final Model model;
	private final BuildContext buildContext;
	/**
	 * Formats every expression; it owns a CacheBuildingTermFormatter that formats real values back
	 * through this formatter, so the two call each other.
	 */
	private final EntityUtilityTermFormatter formatter;
	/** Sources by class name, written on the first pass over the model. */
	private final LinkedHashMap<String, String> sources = new LinkedHashMap<String, String>();
	/** Null on the first pass; the compiled classes on the second. */
	private ClassLoader classLoader;
	/**
	 * Running number appended to each class name; reset per pass so that the nth expression gets
	 * the same name in both passes.
	 */
	private int classCount;

	private EntityUtilityFactory(Model model, BuildContext buildContext) {
		this.model = model;
		this.buildContext = buildContext;
		// The generated classes import only fiber.runtime.entity.*, so any other type the
		// formatters write must be reachable through that import or by its full name.
		JavaTypeHelper typeHelper = new FullyQualifiedTypeHelper(model);
		this.formatter = new EntityUtilityTermFormatter(typeHelper, model, buildContext);
		this.formatter.setCacheBuildingTermFormatter(
				new CacheBuildingTermFormatter(typeHelper, model, buildContext, this.formatter));
	}

	/**
	 * Returns the utilities by entity name. A compile failure is recorded on buildContext and
	 * thrown as EntityUtilityException with the sources.
	 */
	public static Map<String, EntityUtility> createEntityUtilities(Model model, BuildContext buildContext) {
		// One PropertyUtility is shared by all utilities of the model.
		PropertyUtility propertyUtil = new PropertyUtility();
		// LinkedHashMap keeps the model's entity order, which is also the order of the returned
		// map.
		HashMap<String, ConcreteEntityUtility> utilities = new LinkedHashMap<String, ConcreteEntityUtility>();
		for (Entity entity : model.getEntities()) {
			ConcreteEntityUtility utility = new ConcreteEntityUtility();
			utility.initialize(model, entity);
			utility.setBuildContext(buildContext);
			utility.setPropertyUtil(propertyUtil);
			utilities.put(entity.getName(), utility);
		}
		// Every utility is linked to every utility, itself included, so an expression can reach
		// the utility of any entity by name.
		for (ConcreteEntityUtility utility : utilities.values()) {
			for (Map.Entry<String, ConcreteEntityUtility> associated : utilities.entrySet()) {
				utility.registerAssociatedUtility(associated.getKey(), associated.getValue());
			}
		}
		EntityUtilityFactory factory = new EntityUtilityFactory(model, buildContext);
		// The first pass writes the sources, the second registers the compiled evaluators; both
		// visit the expressions in the same order, so the class names match.
		factory.registerEvaluators(utilities);
		// compile runs only after the first pass has filled sources; setting classLoader switches
		// evaluator from writing sources to loading classes.
		factory.classLoader = factory.compile();
		factory.registerEvaluators(utilities);
		// The copy keeps the entity order and exposes the utilities through the EntityUtility
		// interface.
		return new LinkedHashMap<String, EntityUtility>(utilities);
	}

	/**
	 * For each property in model order: its derived expression, its guard, then for a style its
	 * validations with their messages, its message aspects and its display and edit mask pictures.
	 * Any change to this order must apply to both passes, or classes would be paired with the
	 * wrong expressions.
	 */
	private void registerEvaluators(HashMap<String, ConcreteEntityUtility> utilities) {
		this.classCount = 0;
		for (Entity entity : this.model.getEntities()) {
			ConcreteEntityUtility utility = utilities.get(entity.getName());
			for (Property property : entity.getProperties()) {
				String name = property.getName();
				// The derived expression becomes the property's value evaluator.
				if (property.isDerived()) {
					utility.registerEvaluator(name, evaluator(utility, entity, name,
							((DerivedProperty) property).getExpression()));
				}
				// The guard becomes the availability evaluator; EvaluationTest shows it deciding
				// isPropertyAvailable.
				if (property.hasGuard()) {
					utility.registerAvailabilityEvaluator(name, evaluator(utility, entity, name, property.getGuard()));
				}
				Style style = property.getStyle();
				if (style != null) {
					List<PropertyEvaluatableValidation> validations = new ArrayList<PropertyEvaluatableValidation>();
					for (Validation validation : style.getValidations()) {
						validations.add(new PropertyEvaluatableValidation(
								evaluator(utility, entity, name, validation.getExpression()),
								message(utility, entity, name, validation)));
					}
					// Message aspects are kept under their names, such as error in OrderExample.
					HashMap<String, PropertyEvaluatableMessage> messages = new HashMap<String, PropertyEvaluatableMessage>();
					for (Map.Entry<String, Message> aspect : style.getMessageAspects().entrySet()) {
						messages.put(aspect.getKey(), message(utility, entity, name, aspect.getValue()));
					}
					// Only the mask types display-mask and edit-mask are compiled; a missing one
					// gives a null evaluator.
					utility.registerStyleEvaluator(name, new PropertyEvaluatableStyle(validations, messages,
							mask(utility, entity, name, style.getMaskByType("display-mask")),
							mask(utility, entity, name, style.getMaskByType("edit-mask"))));
				}
			}
		}
	}

	private PropertyEvaluatableMessage message(ConcreteEntityUtility utility, Entity entity, String name,
			Message message) {
		// Each of the four parts gets its own class; a null part produces no class and a null
		// evaluator.
		return new PropertyEvaluatableMessage(evaluator(utility, entity, name, message.getBundle()),
				evaluator(utility, entity, name, message.getKey()),
				evaluator(utility, entity, name, message.getTokens()),
				evaluator(utility, entity, name, message.getText()));
	}

	private PropertyEvaluatable mask(ConcreteEntityUtility utility, Entity entity, String name, Mask mask) {
		return (mask == null) ? null : evaluator(utility, entity, name, mask.getPicture());
	}

	/**
	 * On the first pass this writes the class for term and returns null; on the second it returns
	 * an instance of the compiled class, made with the entity's utility.
	 */
	private PropertyEvaluatable evaluator(ConcreteEntityUtility utility, Entity entity, String name, Term term) {
		// A null term takes no class number in either pass, so skipping it keeps the names
		// aligned.
		if (term == null) {
			return null;
		}
		// For example, if the first expression of the model is the derived property discount of
		// Customer, it becomes Customer_discount_0; a derived value, guard and mask of one
		// property get different numbers, so they never share a class. Entity and property names
		// must therefore be legal in a Java identifier.
		String className = entity.getName() + "_" + name + "_" + this.classCount++;
		if (this.classLoader == null) {
			// The class has a constructor taking the utility and an evaluate whose names
			// entityUtility, inValueObject, outValueObject and populatedProperties are the ones
			// the formatted term refers to, so they cannot change apart from RuntimeTemplateUtil
			// and CacheBuildingTermFormatter.
			this.sources.put(className, "import fiber.runtime.entity.*;\n"
					+ "public class " + className + " implements PropertyEvaluatable {\n"
					+ "    private final ConcreteEntityUtility entityUtility;\n"
					+ "    public " + className + "(ConcreteEntityUtility entityUtility) { this.entityUtility = entityUtility; }\n"
					+ "    public Object evaluate(Object inValueObject, Object outValueObject, "
					+ "java.util.HashSet<String> populatedProperties) {\n"
					+ "        return " + term.accept(this.formatter) + ";\n"
					+ "    }\n}\n");
			// On the first pass the register calls therefore receive null.
			return null;
		}
		try {
			// loadClass asks the parent loader first and then the in-memory classes; the
			// constructor must take exactly ConcreteEntityUtility, as the source above declares,
			// and any reflective failure is reported as EntityUtilityException naming the class.
			return (PropertyEvaluatable) this.classLoader.loadClass(className)
					.getConstructor(ConcreteEntityUtility.class).newInstance(utility);
		} catch (ReflectiveOperationException e) {
			throw new EntityUtilityException("Cannot create evaluator " + className + ": " + e);
		}
	}

	/**
	 * Compiles every source in memory and returns a class loader that defines the classes.
	 */
	private ClassLoader compile() {
		// Filled by the compiler as it writes each class, keyed by the class name it reports,
		// including any nested classes.
		final HashMap<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
		List<JavaFileObject> units = new ArrayList<JavaFileObject>();
		for (final Map.Entry<String, String> source : this.sources.entrySet()) {
			// Each source is served from its string; the URI path must end in .java for an object
			// of kind SOURCE.
			units.add(new SimpleJavaFileObject(URI.create("string:///" + source.getKey() + ".java"),
					JavaFileObject.Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(boolean ignoreEncodingErrors) {
					return source.getValue();
				}
			});
		}
		// getSystemJavaCompiler returns null when the runtime has no compiler, so a JDK is
		// required.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		// Class output is captured in the classes map instead of being written to disk; everything
		// else still goes through the standard file manager.
		JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
				compiler.getStandardFileManager(diagnostics, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, final String className,
					JavaFileObject.Kind kind, FileObject sibling) {
				return new SimpleJavaFileObject(URI.create("bytes:///" + className + ".class"), kind) {
					@Override
					public OutputStream openOutputStream() {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						classes.put(className, bytes);
						return bytes;
					}
				};
			}
		};
		// The generated sources use fiber.runtime.entity types, so the compiler is given the
		// application's class path.
		List<String> options = Arrays.asList("-classpath", System.getProperty("java.class.path"));
		// With no expressions in the model javac is not run at all, and the loader below simply
		// finds no classes.
		if (!units.isEmpty() && !compiler.getTask(null, fileManager, diagnostics, options, null, units).call()) {
			// The message lists every diagnostic and every source, so the failing generated code
			// can be read from the exception as well as from buildContext.
			String problem = "Evaluators of the model failed to compile: " + diagnostics.getDiagnostics()
					+ "\n" + this.sources.values();
			this.buildContext.error(problem);
			throw new EntityUtilityException(problem);
		}
		// The parent is the runtime's own loader, so generated classes resolve
		// ConcreteEntityUtility and PropertyEvaluatable there; findClass is reached only for names
		// the parent cannot load.
		return new ClassLoader(ConcreteEntityUtility.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream bytes = classes.get(name);
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				// Each class is defined once, since later loadClass calls for the same name return
				// the already loaded class.
				return defineClass(name, bytes.toByteArray(), 0, bytes.size());
			}
		};
	}
}
