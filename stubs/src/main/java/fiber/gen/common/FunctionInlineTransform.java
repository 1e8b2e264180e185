// Stand-in for the host's code generator (not part of this project): Java written in place of a
// call, such as "($1 * $2)", with $1, $2, ... standing for the formatted arguments.
package fiber.gen.common;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionInlineTransform {
	private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");

	private final String pattern;

	public FunctionInlineTransform(String pattern) {
		this.pattern = pattern;
	}

	public String apply(List<String> arguments) {
		Matcher matcher = ARGUMENT.matcher(this.pattern);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String argument = arguments.get(Integer.parseInt(matcher.group(1)) - 1);
			matcher.appendReplacement(result, Matcher.quoteReplacement(argument));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
