package app.collections;

import V1.p_2;

import h2.g_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.collections.b_2;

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
    public static List toList(b_2 sequence) {
        Iterator iter = sequence.iterator();
        if (!iter.hasNext()) {
            // Empty input returns the shared p_2.i rather than a new list.
            return p_2.i;
        }

        Object obj = iter.next();
        if (!iter.hasNext()) {
            // A single element gives an immutable singleton list; only two or more elements give a
            // mutable ArrayList.
            List single = Collections.singletonList(obj);
            g_2.d(single, "singletonList(...)");
            return single;
        }

        List list = new ArrayList();
        list.add(obj);
        while (iter.hasNext()) {
            list.add(iter.next());
        }

        return list;
    }

}
