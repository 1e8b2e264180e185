// Stand-in for the host model compiler's API (not part of this project): a mask of a style.
package fiber.core.impl.style;

import fiber.core.api.style.Mask;
import fiber.core.api.term.Term;

public class MaskImpl implements Mask {
	public enum MaskDataType { DATE, TIME, DATETIME, NUMERIC, TEXT }

	private final MaskDataType maskDataType;
	private final Term picture;

	public MaskImpl(MaskDataType maskDataType, Term picture) {
		this.maskDataType = maskDataType;
		this.picture = picture;
	}

	public MaskDataType getMaskDataType() {
		return this.maskDataType;
	}

	public Term getPicture() {
		return this.picture;
	}
}
