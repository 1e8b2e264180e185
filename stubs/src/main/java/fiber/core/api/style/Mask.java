// Stand-in for the host model compiler's API (not part of this project): a display or edit mask.
package fiber.core.api.style;

import fiber.core.api.term.Term;
import fiber.core.impl.style.MaskImpl;

public interface Mask {
	MaskImpl.MaskDataType getMaskDataType();
	/** The term that gives the picture, such as "date{MM/DD/YYYY}". */
	Term getPicture();
}
