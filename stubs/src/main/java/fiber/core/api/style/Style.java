// Stand-in for the host model compiler's API (not part of this project): the style of a property.
package fiber.core.api.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Style {
	private final List<Validation> validations = new ArrayList<Validation>();
	private final HashMap<String, Message> messageAspects = new HashMap<String, Message>();
	private final HashMap<String, Mask> masks = new HashMap<String, Mask>();

	public List<Validation> getValidations() {
		return this.validations;
	}

	/** Message aspects by name, such as "error". */
	public HashMap<String, Message> getMessageAspects() {
		return this.messageAspects;
	}

	public Message getMessageAspect(String name) {
		return this.messageAspects.get(name);
	}

	/** Masks by type: "display-mask" or "edit-mask". */
	public HashMap<String, Mask> getMasks() {
		return this.masks;
	}

	public Mask getMaskByType(String maskType) {
		return this.masks.get(maskType);
	}

	public Mask getDisplayMask() {
		return getMaskByType("display-mask");
	}
}
