package id.pritafen.sulingsunda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
