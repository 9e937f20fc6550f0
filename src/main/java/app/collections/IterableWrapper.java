package app.collections;

import java.util.Iterator;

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
        // Each call returns a new SequenceIterator over the same source.
        return new SequenceIterator(this.source);
    }
}
