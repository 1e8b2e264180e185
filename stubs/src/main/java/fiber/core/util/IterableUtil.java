// Stand-in for the host model compiler's utilities (not part of this project): filters and
// transforms through commons-collections.
package fiber.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

public class IterableUtil {
	public static <T> Iterable<T> filter(Iterable<T> iterable, Predicate<? super T> predicate) {
		return CollectionUtils.select(iterable, predicate, new ArrayList<T>());
	}

	public static <T> List<T> filterCollection(Collection<T> collection, Predicate<? super T> predicate) {
		return CollectionUtils.select(collection, predicate, new ArrayList<T>());
	}

	public static <I, O> Collection<O> transformCollection(Collection<I> collection,
			Transformer<? super I, ? extends O> transformer) {
		return CollectionUtils.collect(collection, transformer);
	}
}
