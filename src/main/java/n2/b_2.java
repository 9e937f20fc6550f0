package n2;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/**
 * Iterator over the elements of a sequence, as IterableWrapper hands it out.
 */
public final class b_2 implements Iterator {

    public final Iterator iterator;

    public b_2(Sequence source) {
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
