// Stand-in for the app-measurement client's object wrapper: a local binder that carries a plain
// object (here the activity) through a transaction inside the process.
package binder;

import android.os.Binder;

public final class ObjectHandle extends Binder {

    public final Object value;

    public ObjectHandle(Object value) {
        this.value = value;
    }
}
