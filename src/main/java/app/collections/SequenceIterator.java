package app.collections;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/**
 * Iterator over the elements of a sequence, as IterableWrapper hands it out.
 */
public final class SequenceIterator implements Iterator {

    public final Iterator iterator;

    public SequenceIterator(Sequence source) {
        this.iterator = source.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        return this.iterator.next();
    }
}
