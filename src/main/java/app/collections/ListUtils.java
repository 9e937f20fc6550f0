package app.collections;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

/**
 * Utils for lists.
 *
 */
public abstract class ListUtils extends IterableBase {

    /**
     * Collects the elements of a sequence into a list.
     *
     * @param sequence the sequence
     * @return the list
     */
    public static List toList(Sequence sequence) {
        Iterator iter = sequence.iterator();
        if (!iter.hasNext()) {
            // Empty input returns the shared CollectionsKt.emptyList() rather than a new list.
            return CollectionsKt.emptyList();
        }

        Object first = iter.next();
        if (!iter.hasNext()) {
            // A single element gives an immutable singleton list; only two or more elements give a
            // mutable ArrayList.
            List single = Collections.singletonList(first);
            Intrinsics.checkNotNullExpressionValue(single, "singletonList(...)");
            return single;
        }

        List list = new ArrayList();
        list.add(first);
        while (iter.hasNext()) {
            list.add(iter.next());
        }

        return list;
    }

}
