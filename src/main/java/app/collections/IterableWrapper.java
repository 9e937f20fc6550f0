package app.collections;

import java.util.Iterator;

import n2.b_2;
import kotlin.sequences.Sequence;

/**
 * Iterable view over a source.
 *
 */
public final class IterableWrapper implements Iterable {

    public final Sequence source;

    public IterableWrapper(Sequence source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        // Each call returns a new b_2 over the same source.
        return new b_2(this.source);
    }
}
