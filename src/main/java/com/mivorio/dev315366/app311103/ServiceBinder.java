/*
 * Binder handing back a weakly held service object; getService returns null once it is garbage
 * collected.
 */
package com.mivorio.dev315366.app311103;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class ServiceBinder extends Binder {
    private WeakReference target;

    public ServiceBinder(final Object service) {
        this.target = new WeakReference(service);
    }

    public final Object getService() {
        return this.target.get();
    }
}
