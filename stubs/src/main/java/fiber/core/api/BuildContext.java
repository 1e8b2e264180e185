// Stand-in for the host model compiler's API (not part of this project): records problems.
package fiber.core.api;

import java.util.ArrayList;
import java.util.List;

public class BuildContext {
	private final List<String> messages = new ArrayList<String>();

	public void error(String message) {
		this.messages.add("error: " + message);
	}

	public void warn(String message) {
		this.messages.add("warn: " + message);
	}

	public void info(String message) {
		this.messages.add("info: " + message);
	}

	/** Every problem recorded so far, each prefixed with its level. */
	public List<String> getMessages() {
		return this.messages;
	}
}
