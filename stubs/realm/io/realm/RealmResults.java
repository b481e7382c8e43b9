/* Stand-in for Realm Java (Realm can't run off Android): the objects a query found, in stored order. */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> found;

    /**
     * Not live, unlike Realm's.
     */
    RealmResults(List<E> found) {
        this.found = found;
    }

    @Override
    public E get(int index) {
        return found.get(index);
    }

    @Override
    public int size() {
        return found.size();
    }
}
